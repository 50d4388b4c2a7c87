/*
 * An SWT listener that opens an IntervalDescriptionDialog on the active shell for any event it
 * receives. showDialog is static, so other code can open the same dialog without an event.
 */
package com.britevio.boom.gui.utils;

import com.britevio.boom.gui.dialogs.IntervalDescriptionDialog;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class OfIntervalHelpListener2 implements Listener {
	
	//////////////////////////////////////////////////////////////////////////////
	@Override
	public void handleEvent(Event event) {
		showDialog();
	}
	
	//////////////////////////////////////////////////////////////////////////////
	public static void showDialog() {
		// Display.getCurrent() is non-null only on the UI thread.
		IntervalDescriptionDialog dialog = new IntervalDescriptionDialog(Display.getCurrent().getActiveShell());
		dialog.open();
	}
	
}
