/*
 * Starts drags from a tree viewer of user leaves: dragStart checks the selection and the rights
 * and stores the selection in the shared LocalSelectionTransfer, dragSetData hands it to SWT, and
 * dragFinished clears it.
 */
package com.britevio.boom.authentication;

import com.britevio.boom.engine.Repository;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.Iterator;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;

/**
 * Drag source of the user tree: users (leaves) can be dragged, onto another role, by a user with
 * write rights on the user management.
 */
public class DNDSourceTreeProcessor implements DragSourceListener {

	private TreeViewer m_tree = null;

	public DNDSourceTreeProcessor(TreeViewer tv) {
		m_tree = tv;
	}

	public void dragStart(DragSourceEvent event) {
		IStructuredSelection sel = (IStructuredSelection) m_tree.getSelection();
		// Needs a non-empty selection and user-management rights of at least OWNER; when this is
		// false, the loop below never runs.
		event.doit = !sel.isEmpty() && Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT) >= UserRight.OWNER;
		for (Iterator<?> it = sel.iterator(); event.doit && it.hasNext();) {
			Object o = it.next();
			// Any node that is not a user leaf sets doit to false and ends the loop, so a mixed
			// selection is refused as a whole.
			event.doit = o instanceof GroupTreeObjectLast && ((GroupTreeObjectLast) o).getTreeObject() instanceof UserTreeObject;
		}
		if (event.doit)
			LocalSelectionTransfer.getTransfer().setSelection(sel);
	}

	public void dragSetData(DragSourceEvent event) {
		event.data = LocalSelectionTransfer.getTransfer().getSelection();
	}

	public void dragFinished(DragSourceEvent event) {
		LocalSelectionTransfer.getTransfer().setSelection(null);
	}
}
