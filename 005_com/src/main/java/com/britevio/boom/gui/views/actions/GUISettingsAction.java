/*
 * JFace action labelled GUI Settings that opens the settings dialog on top of the active shell.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.settings.UISettingsDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;

public class GUISettingsAction extends Action {
    public GUISettingsAction() {
        super("guisettings");
        setText("GUI Settings");
        setId("guisettings");
        
        setImageDescriptor(BMUI.IMAGE_DESCR_GUI_SETTINGS);
    }
    
    @Override
	public void run() {
        UISettingsDialog guiSettingsDialog = new UISettingsDialog(Display.getCurrent().getActiveShell());
        // Blocking open means run() returns only after the dialog is closed.
        guiSettingsDialog.setBlockOnOpen(true);
        guiSettingsDialog.open();
    }
}
