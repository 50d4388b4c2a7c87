/*
 * Copies a group node in a policy, assignment or action tree under a new name. The constructor
 * disables the action when the user lacks owner rights for the tree's type. run asks for a name
 * and reopens the prompt when the parent already has a child with that name and type. For
 * assignment trees it then sends the copy to the server through UpdateServer. On success it
 * refreshes the tree and expands the parent; on failure it shows the server's result text.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.shared.UserRight;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.GroupTreeObject;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.ISharedImages;

public class CopyGroupTreeObjectAction extends Action
{
  private GroupTreeObject m_gto = null;
  TreeViewer m_treeViewer = null;

  private String m_treeType = null;

  public CopyGroupTreeObjectAction(TreeViewer treeViewer, GroupTreeObject gto, String treeType)
  {
    super("CopyGroup");

    setId("copy_GroupTreeObject");
    setText("Copy Group");

    ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
    setImageDescriptor(sharedImages.getImageDescriptor("IMG_TOOL_COPY"));
    setDisabledImageDescriptor(sharedImages.getImageDescriptor("IMG_TOOL_COPY_DISABLED"));

    this.m_gto = gto;
    this.m_treeViewer = treeViewer;
    this.m_treeType = treeType;

    // treeType must not be null. Policy trees and the policy renaming dialog both check policy
    // rights, and any other tree type leaves the action enabled.
    if ((this.m_treeType.equals(BMUI.type_tree_policy)) || (this.m_treeType.equals(BMUI.type_tree_policy_renaming_dialog))) {
      if (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) < UserRight.OWNER) {
        setEnabled(false);
      }
    } else if (this.m_treeType.equals(BMUI.type_tree_assignment)) {
      if (Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) < UserRight.OWNER) {
        setEnabled(false);
      }
    }
    else if ((this.m_treeType.equals(BMUI.type_tree_action)) && 
      (Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS) < UserRight.OWNER))
      setEnabled(false);
  }

  public void run()
  {
    InputDialog id = new InputDialog(this.m_treeViewer.getControl().getShell(), "Copy Tree Group", "Please enter a Group Name", "", null);

    id.setBlockOnOpen(true);
    int res = id.open();
    // 0 is the JFace OK code. Cancel or close skips the copy.
    if (res == 0) {
      // Lookup uses the entered name and the group's own type. After the error, run calls itself
      // and repeats until the name is unique or the user cancels.
      if (this.m_gto.getParent().getChild(id.getValue(), this.m_gto.getType()) != null)
      {
        MessageDialog.openError(this.m_treeViewer.getControl().getShell(), "Error", "A Group with this name already exists!\nPlease enter a different name.");

        run();
      } else {
        boolean isSuccess = false;

        String treePath = this.m_gto.getPath();

        UpdateServer usrv = new UpdateServer();

        if ((this.m_treeType.equals(BMUI.type_tree_policy)) || (this.m_treeType.equals(BMUI.type_tree_policy_renaming_dialog)))
        {
        }
        else if (this.m_treeType.equals(BMUI.type_tree_assignment)) {
          // Top-level nodes and nodes of type type_assignment_pol are not sent, so isSuccess stays
          // false and the error branch below runs.
          if ((!this.m_gto.getType().equals(BMUI.type_toplevel)) && (!this.m_gto.getType().equals(BMUI.type_assignment_pol))) {
            isSuccess = usrv.syncAsnWithServer(treePath, id.getValue(), 
              CMDS.ACTION_COPY, this.m_gto.getType());
          }
        }
        else if (this.m_treeType.equals(BMUI.type_tree_action)) {
        }
        // Expanding the parent makes the new copy, a sibling of the original, visible.
        if (isSuccess) {
          this.m_treeViewer.refresh();
          this.m_treeViewer.setExpandedState(this.m_gto.getParent(), true);
        }
        else {
          MessageDialog.openError(this.m_treeViewer.getControl().getShell(), "Error", usrv.m_resultString);
        }
      }
    }
  }
}
