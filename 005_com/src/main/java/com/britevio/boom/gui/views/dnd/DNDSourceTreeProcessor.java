package com.britevio.boom.gui.views.dnd;

import com.britevio.boom.engine.Repository;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;

import java.util.Iterator;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;

/**
 * Drag source of the policy tree: policies and policy folders (not the top-level nodes) can be
 * dragged, within the tree (move, needs policy write rights) or onto the assignment tree (link).
 */
public class DNDSourceTreeProcessor implements DragSourceListener
{
	private TreeViewer m_tree = null;
	private int m_module;

	public DNDSourceTreeProcessor(TreeViewer tv)
	{
		this(tv, 1001); // policy module
	}

	/** module: the module whose read rights allow the drag */
	protected DNDSourceTreeProcessor(TreeViewer tv, int module)
	{
		m_tree = tv;
		m_module = module;
	}

	public void dragStart(DragSourceEvent event)
	{
		IStructuredSelection sel = (IStructuredSelection)m_tree.getSelection();
		// read rights are enough to link, moving is checked by the target
		event.doit = !sel.isEmpty() && Repository.getInstance().getRights(m_module) >= UserRight.GUEST;
		for (Iterator<?> it = sel.iterator(); event.doit && it.hasNext();)
		{
			Object o = it.next();
			event.doit = o instanceof GroupTreeObject && ((GroupTreeObject)o).getParent() != null && ((GroupTreeObject)o).getParent().getParent() != null;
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
