/*
 * Opens the view with the given id in the window's active page under the secondary id "MsgView2"
 * and activates it. An opening failure is reported in an error dialog, and with a null window run
 * does nothing.
 */
package com.britevio.boom.gui.views;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

public class OpenViewAction extends Action {
	private final IWorkbenchWindow window;
	private String viewId;
	
	public OpenViewAction(IWorkbenchWindow window, String viewId) {
		this.window = window;
		this.viewId = viewId;
		setText("Open new MessageView");
	}

	public void run() {
		if (window != null) {
			try {
				// A fixed secondary id means repeated runs show the same second instance rather
				// than a new one each time.
				IViewPart pa = window.getActivePage().showView(viewId,"MsgView2",IWorkbenchPage.VIEW_ACTIVATE);
				window.getActivePage().activate(pa);
			} catch (PartInitException e) {
				MessageDialog.openError(window.getShell(), "Error",
						"Error opening view:" + e.getMessage());
			}
		}
	}
}
