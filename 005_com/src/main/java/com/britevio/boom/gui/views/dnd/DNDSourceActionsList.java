/*
 * Allows dragging from an action tree only when every selected item is a leaf whose parent group
 * has a rights value of exactly 3. The selection is stored in LocalSelectionTransfer at drag
 * start, given out as the drag data, and cleared when the drag ends.
 */
package com.britevio.boom.gui.views.dnd;

import com.britevio.boom.engine.Repository;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.Iterator;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;

/**
 * Drag source of the action tree: actions (leaves) of groups the user may write can be dragged
 * into another action group.
 */
public class DNDSourceActionsList implements DragSourceListener
{
	private TreeViewer m_tree = null;

	public DNDSourceActionsList(TreeViewer tv)
	{
		m_tree = tv;
	}

	public void dragStart(DragSourceEvent event)
	{
		IStructuredSelection sel = (IStructuredSelection)m_tree.getSelection();
		// An empty selection refuses the drag. The loop stops at the first item that fails, so a
		// single leaf under another group leaves doit false.
		event.doit = !sel.isEmpty();
		for (Iterator<?> it = sel.iterator(); event.doit && it.hasNext();)
		{
			Object o = it.next();
			event.doit = o instanceof GroupTreeObjectLast && Repository.getInstance().getRights(((GroupTreeObjectLast)o).getParent().getName()) == 3;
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
