package com.britevio.boom.gui.views.dnd;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.gui.views.ActionView;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.Iterator;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;

/**
 * Drop target of the action tree: actions dropped on an action group (or on an action of it)
 * the user may write are moved into that group on the server; the tree follows the server's
 * update.
 */
public class DNDTargetActionsList extends DropTargetAdapter
{
	private TreeViewer m_tree = null;

	public DNDTargetActionsList(TreeViewer tv)
	{
		m_tree = tv;
	}

	/**
	 * The writable action group under the drop position, or null.
	 */
	private GroupTreeObject getTargetGroup(DropTargetEvent event)
	{
		if (event.item == null)
			return null;
		Object o = event.item.getData();
		if (o instanceof GroupTreeObjectLast)
			o = ((GroupTreeObjectLast)o).getParent();
		if (!(o instanceof GroupTreeObject) || ((GroupTreeObject)o).getParent() == null)
			return null;
		GroupTreeObject group = (GroupTreeObject)o;
		return Repository.getInstance().getRights(group.getName()) == UserRight.OWNER ? group : null;
	}

	public void dragOver(DropTargetEvent event)
	{
		event.feedback = DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND | DND.FEEDBACK_SELECT;
		event.detail = getTargetGroup(event) != null ? DND.DROP_MOVE : DND.DROP_NONE;
	}

	public void drop(DropTargetEvent event)
	{
		GroupTreeObject target = getTargetGroup(event);
		if (target == null || !(LocalSelectionTransfer.getTransfer().getSelection() instanceof IStructuredSelection))
			return;
		Iterator<?> it = ((IStructuredSelection)LocalSelectionTransfer.getTransfer().getSelection()).iterator();
		while (it.hasNext())
		{
			Object o = it.next();
			if (!(o instanceof GroupTreeObjectLast))
				continue;
			GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
			// an action already in the group, or one of that name there, stays where it is
			if (gtol.getParent() == target || target.findElement(gtol.getName(), gtol.getTreeObject().getType()) != null)
				continue;
			com.britevio.shared.Action action = (com.britevio.shared.Action)gtol.getTreeObject().getObject();
			ServerClient sc = ServerClient.moveAction(action.m_ID, target.getName());
			sc.runInUIThread(null);
			if (sc.isSuccess())
				ActionView.reOpenActionTab(action, target.getName());
			else
				RTLogger.print(5, "DND: error moving action " + action.m_label);
		}
		m_tree.refresh();
	}
}
