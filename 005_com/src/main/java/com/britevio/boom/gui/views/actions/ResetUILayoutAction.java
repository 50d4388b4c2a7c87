/*
 * Resets the workbench layout after the user confirms, then restarts the client. Confirmation sets
 * the shutdown flag and resets the active perspective. It then checks unsaved tab items, resets
 * the stored UI settings and restarts the workbench.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.gui.ApplicationActionBarAdvisor;
import com.britevio.boom.gui.settings.UISettings;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class ResetUILayoutAction extends Action 
{
	public ResetUILayoutAction() 
	{
		super("ResetUILayout");
		setId("ResetUILayout");
		setText("Reset UI Layout");
	}
	

	public void run()
	{
		String[] buttons = { "Reset Layout", IDialogConstants.CANCEL_LABEL }; 
		MessageDialog d = new MessageDialog(Display.getCurrent().getActiveShell(), 
											"  Reset UI Layout", 
											null, 
											"Do you want to reset the UI layout to default settings?\n\nThis will automatically restart the BOOM Client!",
											MessageDialog.QUESTION,
											buttons,
											0
									        );
		
		int res = d.open();
			
		// 0 is the index of "Reset Layout"; cancel or closing the dialog returns another value.
		if (res == 0)
		{
			UISettings.getInstance().setShutdown(true);
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().resetPerspective();
			ApplicationActionBarAdvisor.checkUnsavedCTabItems();
			
			UISettings.getInstance().reset();
			
			// Restart comes last, after the perspective and settings have been reset.
			PlatformUI.getWorkbench().restart();
		}
	}
}
