package com.britevio.boom.authentication;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.shared.User;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Opens the profile (password, name, contact data) of the logged-in user for editing; the dialog
 * saves the changes on the server.
 */
public class EditUserProfilAction extends Action {

	private String m_loginName;

	/**
	 * @param loginName the login name of the user whose profile is edited
	 */
	public EditUserProfilAction(String loginName) {
		super("User Preferences...");
		setId("EditUserProfil");
		setImageDescriptor(BMUI.IMAGE_DESCR_USER_ON);
		m_loginName = loginName;
	}

	public void run() {
		UserManager um = Repository.getInstance().getUserManager();
		User user = um.getUserByLoginName(m_loginName);
		if (user == null) {
			// the user list is not loaded yet
			um.fetchUsers();
			user = um.getUserByLoginName(m_loginName);
		}
		if (user == null) {
			MessageDialog.openError(Display.getCurrent().getActiveShell(), "User Preferences", "The profile of user " + m_loginName + " could not be loaded.");
			return;
		}
		UserSelfEdit dialog = new UserSelfEdit(Display.getCurrent().getActiveShell(), user);
		dialog.setBlockOnOpen(true);
		dialog.open();
	}
}
