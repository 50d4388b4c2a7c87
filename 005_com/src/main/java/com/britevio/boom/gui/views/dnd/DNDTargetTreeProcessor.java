/*
 * Handles drops onto the policy tree by moving the dragged items under a folder, first on the
 * server and then in the in-memory tree. The dragged items are read from this viewer's own
 * selection. SWT calls the listener methods in order: dragEnter captures the selected
 * GroupTreeObjects into m_elements, dragOver decides over and over whether the hovered item may
 * take them, dropAccept removes the elements that may not go there, and drop moves what is left.
 * m_elements is the state these calls share, so each stage works on what the one before left. A
 * drop is refused without policy rights of level 3 or more, over no item or a leaf, on a name and
 * type clash, or when a folder would go into itself or below itself.
 */
package com.britevio.boom.gui.views.dnd;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClientBatch;
import com.britevio.boom.gui.dialogs.ProgressDialog;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.views.AssignmentListView;
import com.britevio.boom.gui.views.actions.UpdateServer;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;

public class DNDTargetTreeProcessor implements DropTargetListener
{
	// tree viewer
	private TreeViewer m_tree = null;
	//selected elements
	private ArrayList<GroupTreeObject> m_elements = new ArrayList<GroupTreeObject>();

	/**
	 * Constructor
	 * @param tv - drop target tree viewer
	 */
	public DNDTargetTreeProcessor(TreeViewer tv)
	{
		m_tree  = tv;
	}

	/**
	 * Drop target listener Event
	 * @param event
	 */
	public void dragEnter(DropTargetEvent event)
	{
		// get source selection
		TreeSelection sel = (TreeSelection)m_tree.getSelection();
		Iterator it = sel.iterator();
		// A new list on each drag entry, so nothing stays from an earlier drag; selected objects
		// that are not GroupTreeObjects are left out.
		m_elements = new ArrayList<GroupTreeObject>();
		while(it.hasNext())
		{
			Object te = it.next();
			if(te instanceof GroupTreeObject)
			{
				m_elements.add((GroupTreeObject)te);
			}
		}
	}

	/**
	 * Drop target listener Event
	 * @param event
	 */
	public void dragLeave(DropTargetEvent event) {}

	/**
	 * Drop target listener Event
	 * @param event
	 */
	public void dragOperationChanged(DropTargetEvent event) {}

	/**
	 * Drop target listener Event
	 * @param event
	 */
	public void dragOver(DropTargetEvent event)
	{
		// Hovering near the edge scrolls the tree and hovering over a collapsed node expands it,
		// so deeper folders can be reached during the drag.
		event.feedback = DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND;

		// policy module (1001) requires at least right level 3
		int right = Repository.getInstance().getRights(UserRight.RIGHT_POLICIES);
        if(right<3)
        {
        	RTLogger.print(5, "no rights to paste element into Policy Tree ");
        	event.detail = DND.DROP_NONE;
        	return;
        }

        // item is null when the pointer is over blank space, which never accepts a drop.
        if(event.item != null)
		{
			Object target = event.item.getData();

			// valid target
			if(target instanceof GroupTreeObject && !(target instanceof GroupTreeObjectLast))
			{
				event.detail = DND.DROP_MOVE;

				// check for policy with same name and type - forbidden
				GroupTreeObject targetGTO = (GroupTreeObject)target;
				Object o;
				Iterator<GroupTreeObject> it = m_elements.iterator();
				// While hovering, one offending element refuses the whole drop; dropAccept later
				// filters element by element instead.
				while(it.hasNext())
				{
					o = it.next();
					if(o instanceof GroupTreeObjectLast)
					{
						GroupTreeObjectLast sourceGTOL = (GroupTreeObjectLast)o;
						GroupTreeObject elem = targetGTO.getChild(sourceGTOL.getName(), sourceGTOL.getType());

						if(elem!=null)
						{
							RTLogger.print(1, "policies with the same name/type detected: " + sourceGTOL.getPath() + ", " + elem.getPath());
							event.detail = DND.DROP_NONE;
							return;
						}
					}
					else
					{
						GroupTreeObject sourceGTO = (GroupTreeObject)o;
						// The trailing slash stops sibling names from matching as prefixes: moving
						// /p/a onto /p/a/b compares "/p/a/b/" with "/p/a/" and is refused, and
						// moving it onto itself is refused too, while /p/ab gives "/p/ab/" and
						// passes.
						String source_path = sourceGTO.getPath()+"/";
						String target_path = targetGTO.getPath()+"/";
						
						if(targetGTO.getChild(sourceGTO.getName(), sourceGTO.getType())!=null || target_path.startsWith(source_path))
						{
							event.detail = DND.DROP_NONE;
							return;
						}
					}
					
					// Runs for leaves and folders alike, once per element, always against the same
					// target.
					if(!PolicyManager.getInstance().isPermittedPolicyModify(targetGTO))
					{
						event.detail = DND.DROP_NONE;
						return;
					}
				}
			}
			else
			{
				event.detail = DND.DROP_NONE;
				return;
			}
		}
		else
		{
			event.detail = DND.DROP_NONE;
		}
	}

	/**
	 * Drop target listener Event
	 * @param event
	 */
	public void drop(DropTargetEvent event)
	{
		RTLogger.print(5, "DND drop target Policy Tree " + event.item);
			
		// Relies on dragOver having allowed a move only over an item that holds a non-leaf
		// GroupTreeObject.
		Object data = event.item.getData();
		GroupTreeObject target = (GroupTreeObject)data;
		ProgressDialog pd = new ProgressDialog("  Move Policies","",0, m_elements.size());
		// Non-blocking, so open returns at once and the loop below runs while the dialog counts
		// from 0 up to the element count.
		pd.setBlockOnOpen(false);
		pd.open();
		int pdNumber = 0;

		// One batch connection carries every move of this drop; the finally block closes it
		// whether or not a move throws.
		ServerClientBatch scBatch = new ServerClientBatch("BATCH");
		scBatch.openSocket();

		try
		{
			UpdateServer usrv = new UpdateServer();
			Object o; 
			GroupTreeObject parentOld, gto;
			GroupTreeObjectLast gtl;
			boolean isSuccess = true;
			Iterator<GroupTreeObject> it = m_elements.iterator();
			while(it.hasNext())
			{
				o = it.next();
				if(o instanceof GroupTreeObjectLast)
				{
					gtl = (GroupTreeObjectLast)o;

					// The counter rises for every element, including skipped unsubmitted ones and
					// failed moves.
					pd.setProgress("   Move " + gtl.getName(),++pdNumber);
	
					//unsubmitted children are not sent to the server
					if(gtl instanceof GroupTreeObjectUnsubmitted)
					{
						// Such leaves are not moved in the tree either; they stay under their old
						// parent.
						continue;
					}

					//move on server
					isSuccess = usrv.syncWithServer(scBatch, gtl.getPath(), target.getPath(), CMDS.ACTION_MOVE, gtl.getType());
					// The tree model changes only after the server reports success, so a failed
					// move leaves that element where it was; the error is shown and the loop goes
					// on to the next element.
					if(isSuccess)
					{
			 			//move on gui
			 			parentOld = gtl.getParent();
						target.addElement(gtl);
						parentOld.removeElement(gtl);
		 			}
					else
					{
						MessageDialog.openError(m_tree.getControl().getShell(), "Error", usrv.m_resultString);
						continue;
					}
				}
				else if (o instanceof GroupTreeObject)
				{
					gto = (GroupTreeObject)o;

					pd.setProgress("   Move " + gto.getName(),++pdNumber);

					//move on server
					isSuccess = usrv.syncWithServer(scBatch, gto.getPath(), target.getPath(), CMDS.ACTION_MOVE, gto.getType());
					if(isSuccess)
					{
						//move on gui
						parentOld = gto.getParent();
						target.addElement(gto);
						parentOld.removeElement(gto);
					}
					else
					{
						MessageDialog.openError(m_tree.getControl().getShell(), "Error", usrv.m_resultString);
						continue;
					}
				}
			}
		}
		finally
		{
			// Errors while closing are swallowed, so the dialog still closes and the views below
			// are still refreshed.
			try{scBatch.close();}catch(Throwable e){}

			try{pd.close();}catch(Throwable e){}
		}

		//refresh display
		m_tree.refresh();
        AssignmentListView.getInstance().getTreeViewer().refresh();
		// Expands the target so the moved items are visible.
		m_tree.setExpandedState(target, true);
	}

	/**
	 * Drop target listener Event
	 * @param event
	 */
	public void dropAccept(DropTargetEvent event)
	{
		RTLogger.print(5, "DND dropAccept target Policy Tree " + event.item);
		Object data = event.item.getData();
		GroupTreeObject targetGTO = (GroupTreeObject)data;
		Object o;
		Iterator<GroupTreeObject> it = m_elements.iterator();
		// Unlike dragOver, offending elements are removed one at a time, so a valid remainder
		// still moves; here the permission check applies only to folders.
		while(it.hasNext())
		{
			o = it.next();
			if(o instanceof GroupTreeObjectLast)
			{
				GroupTreeObjectLast sourceGTOL = (GroupTreeObjectLast)o;
				if(targetGTO.getChild(sourceGTOL.getName(), sourceGTOL.getType())!=null)
				{
					// Removing through the iterator avoids a ConcurrentModificationException while
					// the shared list is being filtered.
					it.remove();
					continue;
				}
			}
			else if(o instanceof GroupTreeObject)
			{
				GroupTreeObject sourceGTO = (GroupTreeObject)o;
				String source_path = sourceGTO.getPath()+"/";
				String target_path = targetGTO.getPath()+"/";
				if(targetGTO.getChild(sourceGTO.getName(), sourceGTO.getType())!=null || target_path.startsWith(source_path))
				{
					it.remove();
					continue;
				}
				if(!PolicyManager.getInstance().isPermittedPolicyModify(targetGTO))
				{
					it.remove();
				}
			}
		}
		// With nothing left, DROP_NONE cancels the drop, so drop is not called.
		if(m_elements.size() == 0)
		{
			event.detail = DND.DROP_NONE;
		}
	}	
}
