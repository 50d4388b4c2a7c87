/*
 * Accepts drops on a tree viewer of roles and users. getTargetRole maps the node under the pointer
 * to a UserRole, and dragOver offers a move only where such a role exists and the user has OWNER
 * rights on user management. drop reads the dragged selection from the LocalSelectionTransfer that
 * the drag source filled, gives each user the role, and saves all changed users in one call before
 * refreshing.
 */
package com.britevio.boom.authentication;

import com.britevio.boom.engine.Repository;
import com.britevio.log.RTLogger;
import com.britevio.shared.User;
import com.britevio.shared.UserRight;
import com.britevio.shared.UserRole;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;

/**
 * Drop target of the user tree: users dropped on a role (or on a user of that role) get that
 * role; the change is saved on the server and the tree rebuilt.
 */
public class DNDTargetTreeProcessor extends DropTargetAdapter {

	private TreeViewer m_tree = null;

	public DNDTargetTreeProcessor(TreeViewer tv) {
		m_tree = tv;
	}

	/**
	 * The role node under the drop position, or null.
	 */
	private UserRole getTargetRole(DropTargetEvent event) {
		if (event.item == null)
			return null;
		Object o = event.item.getData();
		if (o instanceof GroupTreeObjectLast)
			o = ((GroupTreeObjectLast) o).getParent();
		if (!(o instanceof GroupTreeObject))
			return null;
		return Repository.getInstance().getUserManager().getRoleByName(((GroupTreeObject) o).getName());
	}

	public void dragOver(DropTargetEvent event) {
		event.feedback = DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND | DND.FEEDBACK_SELECT;
		event.detail = getTargetRole(event) != null && Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT) >= UserRight.OWNER ? DND.DROP_MOVE : DND.DROP_NONE;
	}

	public void drop(DropTargetEvent event) {
		UserRole role = getTargetRole(event);
		// Also returns when the transfer holds no structured selection, for instance after
		// dragFinished has set it to null.
		if (role == null || !(LocalSelectionTransfer.getTransfer().getSelection() instanceof IStructuredSelection))
			return;
		List<User> changed = new ArrayList<User>();
		Iterator<?> it = ((IStructuredSelection) LocalSelectionTransfer.getTransfer().getSelection()).iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (!(o instanceof GroupTreeObjectLast) || !(((GroupTreeObjectLast) o).getTreeObject() instanceof UserTreeObject))
				continue;
			User user = ((UserTreeObject) ((GroupTreeObjectLast) o).getTreeObject()).getUserObject();
			// Users already in the target role are skipped, so dropping users on their own role
			// changes and saves nothing.
			if (role.getName().equals(user.m_roleName))
				continue;
			RTLogger.print(5, "DND user " + user.m_loginName + " to role " + role.getName());
			user.m_roleID = role.getID();
			user.m_roleName = role.getName();
			changed.add(user);
		}
		// The list is saved and the tree refreshed only when it is non-empty, so a drop that
		// changes nothing makes no server call.
		if (changed.size() > 0) {
			UserManager um = Repository.getInstance().getUserManager();
			um.saveUsers(changed);
			um.refresh();
		}
	}
}
