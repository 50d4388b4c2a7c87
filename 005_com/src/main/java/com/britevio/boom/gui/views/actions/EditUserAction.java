/*
 * Menu action that opens the user details dialog for the user held by a selected tree leaf. The
 * constructor decides enablement from the current user-management right and its inputs, and run
 * opens the dialog only while the action is still enabled.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.authentication.UserDetailsDialog;
import com.britevio.boom.authentication.UserTreeObject;
import com.britevio.boom.engine.Repository;
import com.britevio.shared.User;
import com.britevio.shared.UserRight;
import com.britevio.shared.UserRole;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;

public class EditUserAction extends Action {
	
	//--- Members -----------------------------------------------------------------------------

	private User m_user = null;
	private TreeViewer m_treeViewer = null;
	private Shell m_parentShell = null;
	private List<UserRole> m_userRoleList = null;

	//--- Constructors -------------------------------------------------------------------------
	
	public EditUserAction(TreeViewer treeViewer, Shell parentShell, GroupTreeObjectLast gtoLast,
							List<UserRole> userRoleList) {
		super("EditUser");
		
		setText("Edit User");
		setId("EditUser");

		m_treeViewer = treeViewer;
		m_parentShell = parentShell;
		m_userRoleList = userRoleList;

		// Anything below OWNER on the user-management right, or a missing viewer, shell or role
		// list, disables the action before the selected leaf is looked at.
		if( (Repository.getInstance()).getRights(UserRight.RIGHT_USERMGMT) < UserRight.OWNER ||
				m_treeViewer == null || m_parentShell == null || m_userRoleList == null)
			setEnabled(false);
		else {
			Object o = gtoLast.getTreeObject().getObject();
			// Only a UserTreeObject leaf supplies the user, and a leaf whose user object is null
			// disables the action.
			if( o instanceof UserTreeObject) {
				m_user = ((UserTreeObject)o).getUserObject();
				if( m_user == null)
					setEnabled(false);
			}
		}
	}
	
	//--- Callbacks ----------------------------------------------------------------------------
	
	@Override
	public void run() {

		// Returns at once when construction left the action disabled, so the dialog is never
		// opened for a missing user or shell.
		if( !isEnabled()) return;
		
		// Show UserDetailsDialog
		UserDetailsDialog udd = new UserDetailsDialog(
				m_parentShell, m_user, m_treeViewer, null, m_userRoleList, false);
		udd.open();
		
		return;
	}
}
