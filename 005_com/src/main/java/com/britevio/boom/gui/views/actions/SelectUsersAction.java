/*
 * Action that opens a blocking user tree dialog for the given user roles and keeps the
 * comma-separated selection, which the caller reads with getSelectedUsers after run returns.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.gui.dialogs.UserTreeDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;

public class SelectUsersAction extends Action 
{	
	private String m_users = null;
	private String[] m_userRoles = null;
	private Shell m_parentShell = null;
	public SelectUsersAction(Shell parentShell, String userRoles)
	{
		super("SelectUserRoles"); //$NON-NLS-1$
		setId("selectuserroles"); //$NON-NLS-1$
		setText("Select UserRole"); //$NON-NLS-1$
		m_parentShell = parentShell;
		// Roles are split on commas, so "a,b" gives two roles; a null string throws here.
		m_userRoles = userRoles.split(",");
	}
	
	public SelectUsersAction(Shell parentShell, String[] userRoles)
	{
		super("SelectUserRoles"); //$NON-NLS-1$
		setId("selectuserroles"); //$NON-NLS-1$
		setText("Select UserRole"); //$NON-NLS-1$
		m_parentShell = parentShell;
		m_userRoles = userRoles;
	}

	public void run() {
		if(!isEnabled()){
			return;
		}

		final UserTreeDialog utd = new UserTreeDialog(m_parentShell, m_userRoles);
		utd.setBlockOnOpen(true);
		try{
			utd.open();
			// Only OK updates m_users; cancel or a runtime failure keeps the previous value, which
			// is null if the dialog was never confirmed.
			if(utd.getReturnCode()==UserTreeDialog.OK)
				m_users = utd.getSelectionSeparatedByComma();
			else if(utd.getReturnCode()==UserTreeDialog.CANCEL)
				;
		}catch(RuntimeException re){ 
		}

	}

	public String getSelectedUsers(){
		return m_users;
	}
}
