/*
 * Deletes selected users after a confirmation dialog. The constructor switches to the plural text
 * for more than one user and disables the action without the user-management owner right or
 * without a viewer or list. run() stops with a message if any selected login is the admin.
 * Otherwise it shows a dialog listing the users and deletes the whole list through the user
 * manager, reporting failure.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.authentication.UserManager;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.shared.User;
import com.britevio.shared.UserRight;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;

public class DeleteUserAction extends Action {

    private TreeViewer m_treeViewer = null;
    /**
     * Replaced by the constructor argument, so it may become null, which disables the action.
     */
    private List<User> m_users = new ArrayList<User>();

    public DeleteUserAction(TreeViewer treeViewer, List<User> users) {
        super("DeleteUser");
        this.setText("Delete User");
        this.setId("DeleteUser");

        ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
        this.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
        this.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));

        m_treeViewer = treeViewer;
        m_users = users;
        if (m_users != null) {
            if (m_users.size() > 1) {
                this.setText("Delete Users");
            }
        }
        if ((Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT) < UserRight.OWNER) ||
            (m_treeViewer == null) || (m_users == null)) {
           this.setEnabled(false);
        }
    }

    public void run() {
        if (! this.isEnabled())
            return;

        ArrayList<String> names = new ArrayList<String>();
        ArrayList<User> users = new ArrayList<User>();

        // The admin check runs before any dialog. One admin login in the selection cancels the
        // whole deletion, and no user is deleted.
        for (int i=0; i<m_users.size(); i++) {
            User user = m_users.get(i);
            String loginName = user.m_loginName;
            if (loginName.equals(UserManager.ADMIN)) {
                MessageDialog.openInformation(m_treeViewer.getControl().getShell(), "Error", "The Admin User cannot be deleted!");
                return;
            }
            users.add(user);
            names.add(loginName);
        }

        String title = "  Delete User";
        String header = "Do you want do delete the following User:";
        String footer = "1 User to delete!";
        String noElementsText = "No Users to delete!";

        // The texts default to singular. For example, four users give "4 Users to delete!".
        if (names.size() > 1) {
            title = "  Delete Users";
            header = "Do you want do delete the following Users:";
            footer = names.size()+" Users to delete!";
        }
        // The temporary shell is disposed in finally, even if opening the dialog throws.
        Shell parentShell = new Shell(Display.getCurrent().getActiveShell());
        ShowMessageDialog md = new ShowMessageDialog(parentShell,
                                                     title, header, footer, true, "Delete", users, noElementsText);
        md.setBlockOnOpen(true);
        try {
            md.open();
        } finally {
            parentShell.dispose();
        }

        if (md.getReturnCode() == Window.OK) {
            if (m_users != null) {
                // Deletes the same users listed in the dialog. The single boolean covers the whole
                // list, so the error message cannot name which user failed.
                boolean isSuccess = Repository.getInstance().getUserManager().deleteUsers(m_users);
                if (!isSuccess) {
                    MessageDialog.openInformation(m_treeViewer.getControl().getShell(), "Error", "Error deleting users!");
                }
            }
        }
    }
}
