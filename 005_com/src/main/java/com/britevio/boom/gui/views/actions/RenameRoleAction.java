/*
 * Renames a user role. The action is enabled only with owner rights on user management, a non-null
 * role node whose name is not the administrator role, and a viewer. run prompts with the role's
 * current name and ignores blank input. A name that already exists produces an information
 * message. Otherwise the role is looked up by its old name, given the new name and saved through
 * the user manager.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.authentication.UserManager;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.shared.UserRight;
import com.britevio.shared.UserRole;
import com.britevio.shared.utils.GroupTreeObject;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class RenameRoleAction extends Action
{
	private TreeViewer 		 m_treeViewer 		= null;
	
	/**
	 * Tree node whose name identifies the role to rename.
	 */
	GroupTreeObject   m_gto				= null;
	
	
	public RenameRoleAction(TreeViewer treeViewer, Shell parentShell, GroupTreeObject gto) 
	{
		super("RenameUserRole");
		setText("Rename User Role");
		setId("RenameUserRole");
		
		m_treeViewer 	= treeViewer;
		m_gto 			= gto;
		
		if (Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT) < UserRight.OWNER || m_gto == null || m_gto.getName().equals(UserManager.ADMINISTRATOR) ||
			m_treeViewer == null)
		{
			setEnabled (false);
		}
	}


	public void run()
	{
		if (!this.isEnabled()){ return; }

		// No validator is passed, so any text is accepted; blank input is filtered after trimming.
		InputDialog id = new InputDialog(m_treeViewer.getControl().getShell(), "  Rename User Role", "Group Name", m_gto.getName(), null);
		
		Window.setDefaultImage(BMUI.IMAGE_PRODUCT);
		id.setBlockOnOpen(true);
		int res = id.open();
		
		if (res == IDialogConstants.OK_ID)
		{
			String name = id.getValue().trim();
			if (name.length() == 0) { return; }
			boolean exist = Repository.getInstance().getUserManager().roleExist(name);
			if (exist)
			{
				// An existing name ends the action here; the dialog is not reopened.
				MessageDialog.openInformation(m_treeViewer.getControl().getShell(), "Information", "Role does already exist. Please choose a different name!");
			}
			else
			{
				// The role is found by the node's current name; the tree node itself is not
				// renamed by this method.
				UserRole role = Repository.getInstance().getUserManager().getRoleByName(m_gto.getName());
				role.setName(name);
				
				Repository.getInstance().getUserManager().saveRole(role);
			}
		}
	}
}
