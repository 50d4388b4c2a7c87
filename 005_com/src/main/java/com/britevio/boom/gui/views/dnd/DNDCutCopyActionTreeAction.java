/*
 * Builds a Copy or Cut menu action for an action tree and decides, when it is constructed, whether
 * the action is usable. It checks the user's rights, the arguments, the requested type and the
 * current tree selection, and collects the qualifying leaf nodes. run() puts only the type string
 * on the system clipboard and hands the collected nodes to the DNDShare singleton. For a cut,
 * run() also swaps each collected node's icon and refreshes the viewer. The selection is read only
 * in the constructor, so a new instance is needed whenever the selection changes.
 */
package com.britevio.boom.gui.views.dnd;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchWindow;

public class DNDCutCopyActionTreeAction extends Action
{
	private TreeViewer               m_tv              = null;
	private String                   m_dndType         = null;
	/**
	 * Filled only in the constructor and only with GroupTreeObjectLast nodes, which is what lets
	 * run() cast each entry back to that type.
	 */
	private ArrayList<GroupTreeObject>   m_actionList      = new ArrayList<GroupTreeObject>(); 
	private DNDTreeIconManager       m_treeIconManager = null;
	private Clipboard                m_clipboard       = null;
	
	public DNDCutCopyActionTreeAction(TreeViewer tv, String dndType, Clipboard clipboard)
	{
		super("DNDCutCopyAction");
		
		// Each early return leaves the remaining fields null and the action disabled; run() relies
		// on isEnabled() to keep away from them.
		if (Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS) < UserRight.OWNER)
		{
			setEnabled(false);
			return;
		}
		
		if (tv == null || dndType == null || clipboard == null)
		{
			setEnabled(false);
			return;
		}
		
		m_tv              = tv;
		m_dndType         = dndType;
		m_clipboard       = clipboard;
		m_treeIconManager = new DNDTreeIconManager();
		
		IWorkbenchWindow window       = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow();
		ISharedImages    sharedImages = window.getWorkbench().getSharedImages();
		
		// Any type other than these two action constants disables the action, so no text, id or
		// image is set for it.
		if (m_dndType.equals(DNDShare.DND_COPY_ACTION)) 
		{
			setText("Copy");
			setId("dndcopyaction");
			setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
            setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
		}
		else if (m_dndType.equals(DNDShare.DND_CUT_ACTION))
		{
			setText("Cut");
			setId("dndcutaction");
			setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_CUT));
	        setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_CUT_DISABLED));
		}
		else
		{
			setEnabled(false);
			return;
		}
		
		IStructuredSelection ssel = (IStructuredSelection)m_tv.getSelection();
		if (ssel == null || ssel.isEmpty())
		{
			setEnabled(false);
			return;
		}
		
		m_actionList.ensureCapacity(ssel.size());
		Object            o  = null;
		GroupTreeObjectLast   gtol = null;
		Iterator          it = ssel.iterator();
		
		// Example: a selection of a folder, an unsubmitted action and an action whose parent group
		// the user owns yields a one-element list, since only the last passes the leaf,
		// unsubmitted and owner checks.
		while (it.hasNext())
		{
			o = it.next();
			if (!(o instanceof GroupTreeObjectLast)) continue;
			gtol = (GroupTreeObjectLast)o;
			
			// skip unsubmitted actions
			if (gtol instanceof GroupTreeObjectUnsubmitted) continue;
			
			// if no right to modify the groups of this action you cannot cut or copy
			if (Repository.getInstance().getRights(gtol.getParent().getName()) != UserRight.OWNER) continue;
			
			m_actionList.add(gtol);
		}
		
		if (m_actionList.size() == 0)
		{
			setEnabled(false);
			return;
		}
	}
	
	@Override
	public void run()
	{
		// Guards against the disabled states left by the constructor, where m_clipboard, m_tv or
		// m_treeIconManager may still be null.
		if (isEnabled() == false) return;
		
		try
		{
			// Only the type string goes to the clipboard; if this fails the error is logged and
			// the shared list and icons below are still updated.
			m_clipboard.clearContents();
			m_clipboard.setContents(new Object[]{m_dndType},new Transfer[]{TextTransfer.getInstance()});
			RTLogger.print(5,m_dndType + ": actions has been added to the system clipboard");
			
		}
		catch (Exception e)
		{
			RTLogger.print(5,m_dndType + " error: cannot add actions to the system clipboard",e);
		}
		
		// Runs before the cut icons below are set, so what it restores cannot override the new
		// ones.
		m_treeIconManager.restoreActionTreeIcons(m_tv,m_dndType);
		
		// Clearing first makes the set below replace any previously shared action nodes instead of
		// adding to them.
		DNDShare.getInstance().clearDNDActionTreeObjects();
		DNDShare.getInstance().setDNDActionTreeObjects(m_actionList); 
		
		if (m_dndType.equals(DNDShare.DND_CUT_ACTION))
		{
			GroupTreeObjectLast   gtol = null; 
			com.britevio.shared.Action action;
			
			for (int i=0;i<m_actionList.size();i++)
			{
				gtol   = (GroupTreeObjectLast)m_actionList.get(i);
				// The cast assumes every collected leaf wraps a com.britevio.shared.Action.
				action = (com.britevio.shared.Action)gtol.getTreeObject().getObject();
				// Server actions get their own cut icon; all other actions get the plain one.
				if (action.m_serverAction == true)
				{
					gtol.setIcon("IMAGE_ACTION_SERVER_CUT");
				}
				else
				{
					gtol.setIcon("IMAGE_ACTION_CUT");
				}
			}
			if (m_actionList.size() > 0)
			{
				m_tv.refresh();
			}
		}
	}
}
