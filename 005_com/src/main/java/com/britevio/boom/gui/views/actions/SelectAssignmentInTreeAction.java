/*
 * Selects an assignment in the assignment tree by name. The name comes either from the single
 * selected group node of a tree viewer or from a given string. Without assignment rights, a viewer
 * or a name, the action is disabled. Run passes the name together with the fixed "pga" argument to
 * AssignmentTreeProvider.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.policies.AssignmentTreeProvider;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.TreeObject;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

public class SelectAssignmentInTreeAction extends Action {
	private String m_name = null;
	
	public SelectAssignmentInTreeAction(TreeViewer treeViewer) {
		super ("selectassignmentintree");
		setId("selectassignmentintree");
		setText("Select Assignment in Tree");

		if (treeViewer == null 
				|| Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) <= UserRight.DISABLED) {
			setEnabled(false);
			return;
		}

		// The cast assumes the viewer's selection is a StructuredSelection.
		StructuredSelection sel = (StructuredSelection) treeViewer.getSelection();
		// Exactly one element is required; a multi-selection leaves the name null and disables the
		// action.
		if (!sel.isEmpty() && sel.size() == 1) {
			Object selected = sel.getFirstElement();
			// Only group nodes qualify, and GroupTreeObjectLast leaves are excluded even though
			// they pass the GroupTreeObject test.
			if (selected != null 
					&& selected instanceof GroupTreeObject 
					&& !(selected instanceof GroupTreeObjectLast)) {
				GroupTreeObject gto = (GroupTreeObject) selected;
					
				if (gto != null) {
					// The name falls back in three steps: toString of the wrapped object, then
					// getComparableName through a TreeObject cast, then the node's own name; any
					// exception moves to the next step.
					try {
						m_name = gto.getTreeObject().getObject().toString();
					} catch (Exception e) {
						try {
							m_name = ((TreeObject) gto.getTreeObject()).getComparableName();
						} catch (Exception ee) {
							m_name = gto.getName();
						}
					}
					
				}
			}
		}

		// Covers every path that left the name null or produced "".
		if (m_name == null || m_name.length() == 0) {
			setEnabled(false);
		}
	}
	
	public SelectAssignmentInTreeAction(String asnName) {
		super ("selectassignmentintree");
		setId("selectassignmentintree");
		setText("Select Assignment in Tree");

		if (asnName == null || asnName.length() == 0 
				|| Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) <= UserRight.DISABLED) {
			setEnabled(false);
			return;
		}
		
		// Kept as given; run looks it up in the assignment tree.
		m_name = asnName;
	}
	
	@Override
    public void run() {
		AssignmentTreeProvider.getInstance().setTreeSelection(m_name, "pga");
	}

}
