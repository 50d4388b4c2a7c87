/*
 * Enables or disables users from a user tree. One constructor takes a single tree node and toggles
 * that user's m_active between 1 and 0. The other takes a list of users and writes one given
 * status to all of them. Both disable the action without owner rights on user management or
 * without a viewer. run saves changes through the repository's UserManager.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.authentication.UserManager;
import com.britevio.boom.authentication.UserTreeObject;
import com.britevio.boom.engine.Repository;
import com.britevio.shared.User;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;

public class ChangeUserStatus extends Action
{
  private TreeViewer m_treeViewer = null;
  private User m_user = null;
  private List<User> m_users = null;

  /**
   * Target status for list mode. 0 gets the "Disable" label, and any other value gets "Enable" and
   * is written to each user as given.
   */
  private int m_status = 0;
  private GroupTreeObjectLast m_gtoLast = null;

  public ChangeUserStatus(TreeViewer treeViewer, GroupTreeObjectLast gtoLast)
  {
    super("ChangeUserStatus");

    setId("ChangeUserStatus");

    this.m_treeViewer = treeViewer;
    this.m_gtoLast = gtoLast;

    if (gtoLast != null) {
      Object o = gtoLast.getTreeObject().getObject();
      if (o instanceof UserTreeObject) {
        this.m_user = ((UserTreeObject)o).getUserObject();
        if (this.m_user != null) {
          // The label follows the current state: 1 offers "Disable", any other value offers
          // "Enable".
          if (this.m_user.m_active == 1)
            setText("Disable User");
          else {
            setText("Enable User");
          }
        }
      }
    }

    // Single-node mode also needs a node. If the node holds no UserTreeObject, m_user stays null
    // and run saves nothing.
    if ((Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT) < UserRight.OWNER) || (treeViewer == null) || (gtoLast == null))
      setEnabled(false);
  }

  public ChangeUserStatus(TreeViewer treeViewer, List<User> users, int status)
  {
    super("ChangeUsersStatus");

    setId("ChangeUsersStatus");

    this.m_treeViewer = treeViewer;
    this.m_status = status;

    this.m_users = users;

    if (this.m_status == 0) {
      setText("Disable Users");
    } else {
      setText("Enable Users");
    }

    if ((Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT) < UserRight.OWNER) || (treeViewer == null)) {
      setEnabled(false);
    }
  }

  public void run()
  {
    if (!isEnabled())
    {
      return;
    }

    // This guard runs only when a tree node was given. It compares the node's trimmed name with
    // UserManager.ADMIN.
    if ((this.m_gtoLast != null) && (this.m_gtoLast.getName().trim().equals(UserManager.ADMIN)))
    {
      MessageDialog.openInformation(this.m_treeViewer.getControl().getShell(), "Error", "The Admin cannot be disabled!");
      return;
    }

    // The list takes precedence. Users are changed in place, then saved in one call.
    if (this.m_users != null) {
      for (int i = 0; i < this.m_users.size(); i++) {
        User u = this.m_users.get(i);
        u.m_active = this.m_status;
      }

      Repository.getInstance().getUserManager().saveUsers(this.m_users);
    } else if (this.m_user != null) {
      // Toggle rule: 1 becomes 0, and any other value becomes 1.
      if (this.m_user.m_active == 1)
        this.m_user.m_active = 0;
      else {
        this.m_user.m_active = 1;
      }

      Repository.getInstance().getUserManager().saveUser(this.m_user);
    }
  }
}
