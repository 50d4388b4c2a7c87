/*
 * Selects a node group in the NodeListView tree by its path. The path comes from a string, a
 * GroupTreeObject, or the single selected non-leaf node of a tree viewer. Without node rights or a
 * path, the action is disabled. Run resolves the path against the viewer's current root input and,
 * if found, activates the view and passes the path on with a null second argument.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.views.NodeListView;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

public class SelectNodeGroupInTreeAction extends Action{
	/**
	 * Group path; null or empty means disabled.
	 */
	private String m_path = null;
	
	/**
	 * @param path of the node group to be selected in node groups tree
	 */
	public SelectNodeGroupInTreeAction(String path){
		super ("selectnodegroupintree");
		setId("selectnodegroupintree");
		setText("Select NodeGroup in Tree");
		if (path != null && path.length() != 0 
				&& Repository.getInstance().getRights(UserRight.RIGHT_NODES) > UserRight.DISABLED) {
			m_path = path;
		} 
		else {
			setEnabled(false);
		}
	}
	
	/**
	 * @param gto GroupTreeObject to be selected in node groups tree
	 */
	public SelectNodeGroupInTreeAction(GroupTreeObject gto){
		super ("selectnodegroupintree");
		setId("selectnodegroupintree");
		setText("Select NodeGroup in Tree");
		if (gto != null 
				&& Repository.getInstance().getRights(UserRight.RIGHT_NODES) > UserRight.DISABLED) {
			// The node's path is used, so a node without a path disables the action.
			m_path = gto.getPath();
			if (m_path == null || m_path.length() == 0)
				setEnabled(false);
		} else
			setEnabled(false);
	}
	
	public SelectNodeGroupInTreeAction(TreeViewer treeViewer) {
		super ("selectnodegroupintree");
		setId("selectnodegroupintree");
		setText("Select NodeGroup in Tree");
		if (treeViewer == null 
				|| Repository.getInstance().getRights(UserRight.RIGHT_NODES) <= UserRight.DISABLED) {
			setEnabled(false);
			return;
		}

		StructuredSelection sel = (StructuredSelection) treeViewer.getSelection();
		if (!sel.isEmpty() && sel.size() == 1) {
			Object selected = sel.getFirstElement();
			// Any element that is not a GroupTreeObjectLast leaf is cast to GroupTreeObject, so
			// the tree is assumed to hold only group objects.
			if (selected != null && !(selected instanceof GroupTreeObjectLast)) {
				GroupTreeObject gto = (GroupTreeObject) selected;	
				m_path = gto.getPath();
			} 
		}

		if (m_path == null || m_path.length() == 0) {
			setEnabled(false);
		}
	}
	
    @Override
    public void run() {
    	// Guards direct calls on a disabled instance, where the path is null or empty.
    	if(m_path != null && m_path.length() != 0){
    		// The root is the viewer's current input, so the search only sees the tree as it is
    		// displayed now.
    		GroupTreeObject root_node = (GroupTreeObject) NodeListView.getInstance().getTreeViewer().getInput();
    		GroupTreeObject ng = root_node.searchPath(m_path, "");
    		// An unknown path does nothing, and the view is not activated.
    		if(ng != null){
    			Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(NodeListView.getInstance());
    			NodeListView.setTreeSelectionAgentLink(m_path,null);
    		}
    	}
    }

}
