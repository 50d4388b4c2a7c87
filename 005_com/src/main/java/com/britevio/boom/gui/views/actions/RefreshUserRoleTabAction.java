/*
 * Toolbar action that reloads user-management data from the repository and then redraws the role
 * tab for the role currently selected in the user management view.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.authentication.UserManagementView;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.shared.UserRole;

import org.eclipse.jface.action.Action;

public class RefreshUserRoleTabAction extends Action {

    public RefreshUserRoleTabAction() {
        super("RefreshTree");
        setText("Refresh Tree");
        setId("Refresh_Tree");
        setImageDescriptor(BMUI.IMAGE_DESCR_REFRESH);
    }

    @Override
    public void run() {
        // The fetch runs before the redraw so the role tab is rebuilt after the reload.
        Repository.getInstance().fetchUserMgmtData();
        UserRole role = UserManagementView.getInstance().getSelectedRole();
        UserManagementView.getInstance().refreshRoleTab(role);
    }
}
