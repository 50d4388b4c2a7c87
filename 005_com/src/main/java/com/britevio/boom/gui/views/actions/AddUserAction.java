/*
 * Opens the user details dialog to create a new user inside the selected group of the
 * user-management tree, then makes sure that group node is expanded.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.authentication.UserDetailsDialog;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.shared.User;
import com.britevio.shared.UserRight;
import com.britevio.shared.UserRole;
import com.britevio.shared.utils.GroupTreeObject;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;

public class AddUserAction extends Action {

	private List<UserRole> m_userRoleList = null;//user def
	private TreeViewer m_treeViewer = null;
	private Shell m_parentShell = null;
	GroupTreeObject m_gto = null;

	public AddUserAction(TreeViewer treeViewer, Shell parentShell, GroupTreeObject gto, List<UserRole> list) {
		super("AddUser");

		setText("Add User");
		setId("Add_User");
		setImageDescriptor(BMUI.IMAGE_DESCR_USER_OFF);
		
		m_treeViewer = treeViewer;
		m_parentShell = parentShell;
		m_gto = gto;
		m_userRoleList = list;
		
		// The action needs OWNER user-management rights and a non-null value for every constructor
		// argument; otherwise it stays disabled.
		if(Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT) < UserRight.OWNER || m_treeViewer == null || m_parentShell == null || m_gto == null || m_userRoleList == null){
			setEnabled(false);
		}
	}

	public void run() {
		// Repeats the constructor's check, so a direct call to run on a disabled action does
		// nothing.
		if(!isEnabled()) return;

		User user = User.createNewUser();
		UserDetailsDialog udd = new UserDetailsDialog(m_parentShell, user, m_treeViewer, m_gto.getName().trim(), m_userRoleList, true);
		udd.open();

		// This runs after open returns, so the group ends up expanded even if it was collapsed
		// before.
		if(!m_treeViewer.getExpandedState(m_gto)) m_treeViewer.setExpandedState(m_gto, true);
	}
}
