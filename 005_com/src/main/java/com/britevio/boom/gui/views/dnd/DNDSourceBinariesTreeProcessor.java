package com.britevio.boom.gui.views.dnd;

import com.britevio.boom.engine.Repository;
import com.britevio.shared.utils.GroupTreeObject;

import java.util.Iterator;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;

/**
 * Drag source of the binaries tree: packages and package folders (not the top-level nodes) can
 * be dragged onto the assignment tree to link them.
 */
public class DNDSourceBinariesTreeProcessor implements DragSourceListener
{
	private TreeViewer m_tree = null;

	public DNDSourceBinariesTreeProcessor(TreeViewer tv)
	{
		m_tree = tv;
	}

	public void dragStart(DragSourceEvent event)
	{
		IStructuredSelection sel = (IStructuredSelection)m_tree.getSelection();
		// binaries module (1006) read rights
		event.doit = !sel.isEmpty() && Repository.getInstance().getRights(1006) >= 2;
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
