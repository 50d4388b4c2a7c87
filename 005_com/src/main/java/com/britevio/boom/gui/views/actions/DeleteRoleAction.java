/*
 * Deletes a single user role shown in a tree after a confirmation question. The constructor
 * disables the action without the user-management owner right or without a viewer or node. run()
 * refuses the administrator role and any role that still holds elements; otherwise it asks the
 * user and deletes the role looked up by name through the user manager.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.authentication.UserManager;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.shared.UserRight;
import com.britevio.shared.UserRole;
import com.britevio.shared.utils.GroupTreeObject;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.ISharedImages;

public class DeleteRoleAction extends Action {

    private TreeViewer m_treeViewer = null;
    /**
     * Tree node of the role to delete; its name identifies the role.
     */
    GroupTreeObject m_gto = null;

    public DeleteRoleAction(TreeViewer treeViewer, GroupTreeObject gto) {
        super("DeleteUserRole");
        this.setText("Delete User Role");
        this.setId("DeleteUserRole");

        ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
        this.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
        this.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));

        m_treeViewer = treeViewer;
        m_gto= gto;
        if ((Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT) < UserRight.OWNER) ||
            (m_treeViewer == null) || (m_gto == null)) {
           this.setEnabled(false);
        }
    }

    public void run() {
        if (! this.isEnabled())
            return;

        // The name is trimmed before the comparison, so surrounding spaces still match the
        // administrator role.
        if (m_gto.getName().trim().equals(UserManager.ADMINISTRATOR)) {
            MessageDialog.openInformation(m_treeViewer.getControl().getShell(), "  Error", "The Admin Role cannot be deleted!");
        } else {
            if (m_gto.hasElements()) {
                MessageDialog.openInformation(m_treeViewer.getControl().getShell(), "  Error", "Only empty User Roles can be deleted!");
            } else {
                boolean b = MessageDialog.openQuestion(m_treeViewer.getControl().getShell(), "  Delete User Role", "Do you want to delete the User Role?   ");
                if (b) {
                    // The role is looked up by the node's untrimmed name.
                    UserRole role = Repository.getInstance().getUserManager().getRoleByName(m_gto.getName());
                    Repository.getInstance().getUserManager().deleteRole(role);
                }
            }
        }
    }
}
