package com.britevio.boom.gui.views.dnd;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;

import java.util.Iterator;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;

/**
 * Drag source of the assignment tree: links and folders inside assignment groups the user may
 * modify can be dragged to another place of the tree (move).
 */
public class DNDSourceAssignTreeProcessor implements DragSourceListener
{
	private TreeViewer m_tree = null;

	public DNDSourceAssignTreeProcessor(TreeViewer tv)
	{
		m_tree = tv;
	}

	public void dragStart(DragSourceEvent event)
	{
		IStructuredSelection sel = (IStructuredSelection)m_tree.getSelection();
		event.doit = !sel.isEmpty() && Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) >= UserRight.OWNER;
		for (Iterator<?> it = sel.iterator(); event.doit && it.hasNext();)
		{
			Object o = it.next();
			if (!(o instanceof GroupTreeObject))
			{
				event.doit = false;
				break;
			}
			// the element must lie inside an assignment group (not be one)
			GroupTreeObject gto = (GroupTreeObject)o;
			GroupTreeObject pga = gto.getParent() == null ? null : gto.getParent().findFirstParent(BMUI.type_assignment_pol);
			event.doit = pga != null && PolicyManager.getInstance().isPermittedPGAModify(pga);
		}
		if (event.doit)
			LocalSelectionTransfer.getTransfer().setSelection(sel);
	}

	public void dragSetData(DragSourceEvent event)
	{
		event.data = LocalSelectionTransfer.getTransfer().getSelection();
	}

	public void dragFinished(DragSourceEvent event)
	{
		LocalSelectionTransfer.getTransfer().setSelection(null);
	}
}
