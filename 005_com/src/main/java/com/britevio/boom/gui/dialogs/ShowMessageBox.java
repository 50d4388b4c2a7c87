/*
 * Shows a modal SWT message box with a given title, message and style as soon as it is built,
 * either directly on the UI thread or later through a UIJob scheduled from any other thread.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.UIJob;
import com.britevio.boom.engine.UIJobManager;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ShowMessageBox {

	protected String m_title = "";
	protected String m_message = "";
	protected int    m_style = 0;
		
	public ShowMessageBox(String title, String message, int style) {

		if(title == null)
			title = "";
		// A null message shows nothing and leaves the fields at their defaults.
		if( message == null ) { return; }
		m_title = title;
		m_message = message;
		m_style = style;

		// Display.getCurrent is non-null only on a UI thread, so the box opens right away and the
		// constructor blocks until it is closed.
		if(Display.getCurrent() != null) {
			display();
		}
		else {
			UIJob uij = new UIJob("Dialog " + message) {

			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				ShowMessageBox.this.display();
				return null;
			}
		};

		UIJobManager.getInstance().schedule(uij);
		}
	}
	private void display() {
		
		Shell parent = null;
		try {
			parent = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		} catch (Throwable e) {
			// Falls back to the current display's active shell when the workbench window lookup
			// throws.
			parent = Display.getCurrent().getActiveShell();
		}

		// A temporary shell with fixed style bits parents the box and is disposed once open
		// returns.
		Shell dialog = new Shell(parent, 16861280);
		MessageBox messageBox = new MessageBox(dialog, m_style);
		messageBox.setText(m_title);
		messageBox.setMessage(m_message);
		messageBox.open();
		dialog.dispose();
	}
}
