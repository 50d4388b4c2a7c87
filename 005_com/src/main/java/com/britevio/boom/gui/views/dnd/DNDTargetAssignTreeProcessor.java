/*
 * Collects the dragged elements and where they come from when a drag enters, checks every hover
 * and the drop against the folder under the cursor, and on drop sends one server request per
 * element over a single batch socket. m_elements and m_fromThisTree are set by dragEnter and read
 * by dragOver and drop, so a drag must enter before either of them gives a valid answer.
 */
package com.britevio.boom.gui.views.dnd;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClientBatch;
import com.britevio.boom.gui.dialogs.ProgressDialog;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.views.actions.UpdateServer;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;

/**
 * Drop target of the assignment tree. Elements of this tree are moved into the folder under the
 * drop position; policies and packages dragged from their trees are linked there (the server
 * sends the new assignments back). The folder must be an assignment group, or lie in one, that
 * the user may modify.
 */
public class DNDTargetAssignTreeProcessor extends DropTargetAdapter
{
	private TreeViewer m_tree = null;
	/**
	 * Only the GroupTreeObject entries of the local selection are kept; while it is empty,
	 * getTarget refuses every position.
	 */
	private List<GroupTreeObject> m_elements = new ArrayList<GroupTreeObject>();
	/**
	 * True as soon as any dragged element has this tree's input as its root; it then makes the
	 * whole drop a move, otherwise a link.
	 */
	private boolean m_fromThisTree = false;

	public DNDTargetAssignTreeProcessor(TreeViewer tv)
	{
		m_tree = tv;
	}

	public void dragEnter(DropTargetEvent event)
	{
		// Reset before the selection check, so a drag without a structured selection does not
		// reuse the elements of an earlier drag.
		m_elements = new ArrayList<GroupTreeObject>();
		m_fromThisTree = false;
		if (!(LocalSelectionTransfer.getTransfer().getSelection() instanceof IStructuredSelection))
			return;
		Iterator<?> it = ((IStructuredSelection)LocalSelectionTransfer.getTransfer().getSelection()).iterator();
		Object root = m_tree.getInput();
		while (it.hasNext())
		{
			Object o = it.next();
			if (o instanceof GroupTreeObject)
			{
				m_elements.add((GroupTreeObject)o);
				// getRoot follows parent links up to the top node, and the |= keeps the flag set
				// once one element matched.
				m_fromThisTree |= getRoot((GroupTreeObject)o) == root;
			}
		}
	}

	private static GroupTreeObject getRoot(GroupTreeObject gto)
	{
		while (gto.getParent() != null)
			gto = gto.getParent();
		return gto;
	}

	/**
	 * The folder under the drop position, if a drop there is allowed, else null.
	 */
	private GroupTreeObject getTarget(DropTargetEvent event)
	{
		// Users with assignment rights below OWNER can drop nowhere.
		if (event.item == null || m_elements.isEmpty() || Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) < UserRight.OWNER)
			return null;
		Object o = event.item.getData();
		if (o instanceof GroupTreeObjectLast)
			o = ((GroupTreeObjectLast)o).getParent();
		if (!(o instanceof GroupTreeObject))
			return null;
		GroupTreeObject target = (GroupTreeObject)o;
		GroupTreeObject pga = target.findFirstParent(BMUI.type_assignment_pol);
		if (pga == null || !PolicyManager.getInstance().isPermittedPGAModify(pga))
			return null;
		for (GroupTreeObject gto : m_elements)
		{
			// The trailing slashes compare whole path segments: moving /a/b onto /a/b or /a/b/x is
			// refused, because a folder cannot go into itself or its own subtree, but /a/bc is
			// allowed.
			if (m_fromThisTree && (target.getPath() + "/").startsWith(gto.getPath() + "/"))
				return null;
		}
		return target;
	}

	public void dragOver(DropTargetEvent event)
	{
		event.feedback = DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND | DND.FEEDBACK_SELECT;
		if (getTarget(event) == null)
			event.detail = DND.DROP_NONE;
		else
			event.detail = m_fromThisTree ? DND.DROP_MOVE : DND.DROP_LINK;
	}

	public void drop(DropTargetEvent event)
	{
		GroupTreeObject target = getTarget(event);
		if (target == null)
			return;
		RTLogger.print(5, "DND drop target Assignment Tree " + target.getPath());
		String action = m_fromThisTree ? CMDS.ACTION_MOVE : CMDS.ACTION_ADDLINK;
		// The progress maximum is the element count; every element advances it by one, even when
		// it is skipped.
		ProgressDialog pd = new ProgressDialog(m_fromThisTree ? "  Move Assignments" : "  Add Links", "", 0, m_elements.size());
		pd.setBlockOnOpen(false);
		pd.open();
		int pdNumber = 0;
		ServerClientBatch scBatch = new ServerClientBatch("BATCH");
		scBatch.openSocket();
		try
		{
			UpdateServer usrv = new UpdateServer();
			for (GroupTreeObject gto : m_elements)
			{
				pd.setProgress("   " + gto.getName(), ++pdNumber);
				// An element already in the target, or clashing with a child of the same name and
				// type, is skipped without a server call.
				if (gto.getParent() == target || target.getChild(gto.getName(), gto.getType()) != null)
					continue;
				if (!usrv.syncAsnWithServer(scBatch, gto.getPath(), target.getPath(), action, gto.getType()))
				{
					// The error is shown and the loop goes on, leaving this element unchanged in
					// the tree.
					MessageDialog.openError(m_tree.getControl().getShell(), "Error", usrv.m_resultString);
					continue;
				}
				if (m_fromThisTree)
				{
					// Only moves are mirrored locally; the node is detached before it is added so
					// it has a single parent.
					gto.getParent().removeElement(gto);
					target.addElement(gto);
				}
			}
		}
		finally
		{
			// Close failures are swallowed so the dialog still closes and the refresh below still
			// runs.
			try {scBatch.close();} catch (Throwable e) {}
			try {pd.close();} catch (Throwable e) {}
		}
		m_tree.refresh();
		m_tree.setExpandedState(target, true);
	}
}
