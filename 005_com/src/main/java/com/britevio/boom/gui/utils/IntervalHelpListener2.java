/*
 * An SWT listener that opens an IntervalDescriptionDialog2 on the active shell for any event it
 * receives. showDialog is static, so other code can open the same dialog without an event.
 */
package com.britevio.boom.gui.utils;

import com.britevio.boom.gui.dialogs.IntervalDescriptionDialog2;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class IntervalHelpListener2 implements Listener {
	
	//////////////////////////////////////////////////////////////////////////////
	@Override
	public void handleEvent(Event event) {
		showDialog();
	}
	
	//////////////////////////////////////////////////////////////////////////////
	public static void showDialog() {
		// Display.getCurrent() is non-null only on the UI thread.
		IntervalDescriptionDialog2 dialog = new IntervalDescriptionDialog2(Display.getCurrent().getActiveShell());
		dialog.open();
	}
	
}
