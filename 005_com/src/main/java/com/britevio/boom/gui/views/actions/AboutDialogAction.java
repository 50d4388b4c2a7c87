/*
 * Menu action that opens the about dialog over the currently active shell and blocks until that
 * dialog is closed.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.gui.dialogs.AboutDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;

public class AboutDialogAction extends Action {

    public AboutDialogAction() {
        super("AboutDialog");
        setText("About BOOM");
        setId("AboutDialog");
    }

    public void run() {
        // Display.getCurrent is null off the UI thread, so run must be invoked on the UI thread.
        AboutDialog dialog = new AboutDialog(Display.getCurrent().getActiveShell());
        dialog.setBlockOnOpen(true);
        dialog.open();
    }
}
