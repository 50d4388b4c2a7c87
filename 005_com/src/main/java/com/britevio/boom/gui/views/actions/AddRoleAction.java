/*
 * Adds a new user role after asking for its name, disabled without owner rights on user management
 * or without a tree viewer. run() checks the trimmed name against the user manager and builds a
 * role with one right per known UItem, each at value 1, then saves it.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.shared.UItem;
import com.britevio.shared.UserRight;
import com.britevio.shared.UserRole;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;

public class AddRoleAction extends Action
{
	private TreeViewer m_treeViewer = null;

	public AddRoleAction(TreeViewer treeViewer)
	{
		super("AddUserRole"); //$NON-NLS-1$
		setText("Add User Role"); //$NON-NLS-1$
		setId("AddUserRole"); //$NON-NLS-1$

		setImageDescriptor(BMUI.IMAGE_DESCR_USERS);

		m_treeViewer = treeViewer;

		// check user rights
		if (Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT) < UserRight.OWNER
				|| m_treeViewer == null)
		{
			this.setEnabled(false);
		}
	}

	@Override
	public void run()
	{
		// Guards direct calls as well, since run() can be invoked even while the action is
		// disabled.
		if (!this.isEnabled())
		{
			return;
		}

		InputDialog id = new InputDialog(m_treeViewer.getControl().getShell(), "  New Role", //$NON-NLS-1$
		"Please enter a new user role name", "", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		id.setBlockOnOpen(true);

		int res = id.open();
		if (res == 0)
		{
			// The name is trimmed both for the existence check and for the new role, so " Ops "
			// and "Ops" count as the same name.
			boolean exist = Repository.getInstance().getUserManager().roleExist(id.getValue().trim());

			if (!exist)
			{
				List<UserRight> userRights = new ArrayList<UserRight>();
				List<UItem> items = Repository.getInstance().getUserManager().getUItems();

				UserRole newRole = UserRole.createNewRole();
				newRole.setName(id.getValue().trim());
				String newRoleID = newRole.getID();

				// One right per item; for example 3 UItems give 3 UserRight entries, all tied to
				// the new role's id.
				for (int i = 0; i < items.size(); i++)
				{
					UItem item = items.get(i);
					UserRight ur = new UserRight(newRoleID, item.id, 1);
					userRights.add(ur);
				}
				newRole.addRights(userRights);

				// Only saves through the user manager; the tree viewer is not refreshed here.
				Repository.getInstance().getUserManager().saveRole(newRole);

			} else
			{
				MessageDialog.openInformation(m_treeViewer.getControl().getShell(), "Information", //$NON-NLS-1$
						"Role does already exist. Please choose a different name!"); //$NON-NLS-1$

			}
		}
	}
}
