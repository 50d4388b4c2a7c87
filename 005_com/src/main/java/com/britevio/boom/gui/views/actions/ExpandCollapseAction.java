/*
 * Tree action that expands or collapses a JFace TreeViewer, either entirely or below given nodes.
 * The first constructor picks label, id and icon from one of the four action constants and works
 * on the current selection. The second constructor takes an explicit node list and depth. run
 * turns redraw off, applies expandCollapse to each target, refreshes the viewer and restores
 * redraw.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.shared.utils.GroupTreeObject;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

public class ExpandCollapseAction extends Action {

	//--- Constants -------------------

	public static final String EXPAND_ALL 			= "ExpandAll";
	public static final String EXPAND_SUB_TREE 		= "ExpandSubTree";
	public static final String COLLAPSE_ALL 		= "CollapseAll";
	public static final String COLLAPSE_SUB_TREE 	= "CollagpseSubTree";
	
	//--- Members ---------------------
	
	public static boolean doExpand 			= false;
	
	public TreeViewer m_treeViewer 			= null;
	public String m_action 					= null;
	public List<GroupTreeObject> m_elements	= null;
	/**
	 * Depth passed to expandToLevel and collapseToLevel. The default -1 is JFace's ALL_LEVELS, so
	 * the selection-based constructor acts on the whole subtree.
	 */
	public int m_level						= -1;
	
	//--- Constructor ---------------------
	
	public ExpandCollapseAction(TreeViewer tv, String action) {
		super(action);
		
		if( tv == null || action == null) 
			setEnabled(false);
		else {
			m_treeViewer = tv;
			m_action = action;
			// Action names are matched ignoring case, and an unknown name leaves the action
			// disabled.
			if(action.equalsIgnoreCase(EXPAND_ALL)) {
				setText("Expand All");
				setId("ExpandAll");
				setImageDescriptor(BMUI.IMAGE_DESCR_EXPAND_ALL_PLUS_ICON);
			} else if(action.equalsIgnoreCase(EXPAND_SUB_TREE)) {
				setText("Expand Subtree");
				setId("ExpandSubtree");
				setImageDescriptor(BMUI.IMAGE_DESCR_EXPAND_PLUS_ICON);
				if(m_treeViewer.getSelection().isEmpty() == true)
					setEnabled(false);
			} else if(action.equalsIgnoreCase(COLLAPSE_ALL)) {
				setText("Collapse All");
				setId("CollapseAll");
				setImageDescriptor(BMUI.IMAGE_DESCR_COLLAPSE_ALL_MINUS_ICON);
			} else if(action.equalsIgnoreCase(COLLAPSE_SUB_TREE)) {
				setText("Collapse Subtree");
				setId("CollapseSubtree");
				setImageDescriptor(BMUI.IMAGE_DESCR_COLLAPSE_MINUS_ICON);
				if(m_treeViewer.getSelection().isEmpty() == true)
					setEnabled(false);
			} else
				setEnabled(false);
			
			// A tree with no top item has no rows, so every variant is disabled.
			if(m_treeViewer.getTree().getTopItem() == null)
				setEnabled(false);
		}
	}
	
	public ExpandCollapseAction(TreeViewer tv, String action, List<GroupTreeObject> elements, int level) {
		super(action);
		
		// Only the element list decides enablement here; a null viewer or action makes run return
		// without doing anything.
		if( elements == null || elements.size() == 0) 
			setEnabled(false);
		else {
			m_treeViewer = tv;
			m_action = action;
			m_elements = elements;
			m_level = level;
		}
	}
	
	//--- Callbacks -----------------------
	
	@Override
	public void run() {

		if(m_treeViewer == null || m_action == null)
			return;
		
		try {
			// Redraw is switched off so the many per-node expansions paint once, after the
			// refresh.
			m_treeViewer.getTree().setRedraw(false);
			if(m_elements != null) {
				for(int i = 0; i < m_elements.size(); i++) {
					GroupTreeObject gto = m_elements.get(i);
					expandCollapse(gto);
				}
			} else {
				// Selection mode acts only on the first selected element.
				Object sel = ((IStructuredSelection)m_treeViewer.getSelection()).getFirstElement();
				expandCollapse(sel);
			}
			
			m_treeViewer.refresh();
		} finally {
			// Errors while restoring redraw are dropped so they cannot replace an exception thrown
			// inside the try block.
			try {
				m_treeViewer.getTree().setRedraw(true);
			} catch (Throwable e1) {
			}
		}

		return;
	}

	public void expandCollapse(Object object) {
		
		// The ALL variants ignore the object and act on the whole tree. The SUB_TREE variants use
		// the object and m_level, then scroll so the selection stays visible.
		if(m_action.equalsIgnoreCase(EXPAND_ALL))
			m_treeViewer.expandAll();
		else if(m_action.equalsIgnoreCase(EXPAND_SUB_TREE)) {
			m_treeViewer.expandToLevel(object, m_level);
			// scroll vertically only if necessary
			m_treeViewer.getTree().showSelection();
		} else if(m_action.equalsIgnoreCase(COLLAPSE_ALL))
			m_treeViewer.collapseAll();
		else if(m_action.equalsIgnoreCase(COLLAPSE_SUB_TREE)) {
			m_treeViewer.collapseToLevel(object, m_level);
			m_treeViewer.getTree().showSelection();
		}
	}	
}
