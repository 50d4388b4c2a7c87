/*
 * Shows a package in the binaries view. The package name comes from a string, a GroupTreeObject,
 * the single selected row of a table viewer, or the single selected leaf of a tree viewer. Each
 * constructor disables the action when binaries rights are missing or no name is found. Run looks
 * the name up in the repository's binary tree and, only when a group matches, activates
 * BinariesListView and sets the repository's binaries selection by that name.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.views.BinariesListView;
import com.britevio.shared.Assignment;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;

public class SelectBinaryInTreeAction extends Action {
	/**
	 * Package name; null or empty leaves the action disabled.
	 */
	private String m_name = null;

	public SelectBinaryInTreeAction(String name){
		super ("selectbinaryintree");
		setId("selectbinaryintree");
		setText("Select Package in Tree");
		if (name != null && name.length() != 0 
				&& Repository.getInstance().getRights(UserRight.RIGHT_BINARIES) > UserRight.DISABLED) {
			m_name = name;
		} 
		else {
			setEnabled(false);
		}
	}
	
	/**
	 * @param gtol GroupTreeObject to be selected in binaries tree
	 */
	public SelectBinaryInTreeAction(GroupTreeObject gtol){
		super ("selectbinaryintree");
		setId("selectbinaryintree");
		setText("Select Package in Tree");
		if (gtol != null 
				&&  Repository.getInstance().getRights(UserRight.RIGHT_BINARIES) > UserRight.DISABLED) {
			// The node's name is taken as is; a null or empty name disables.
			m_name = gtol.getName();
			if (m_name == null || m_name.length() == 0)
				setEnabled(false);
		} else 
			setEnabled(false);
	}
	
	public SelectBinaryInTreeAction(TableViewer tableViewer) {
		super ("selectbinaryintree");
		setId("selectbinaryintree");
		setText("Select Package in Tree");
		

		if (tableViewer == null 
				|| Repository.getInstance().getRights(UserRight.RIGHT_BINARIES) <= UserRight.DISABLED) {
			setEnabled(false);
			return;
		}

		// The cast assumes the table's selection is a StructuredSelection; only a single selected
		// row is used.
		StructuredSelection sel = (StructuredSelection) tableViewer.getSelection();
		if (!sel.isEmpty() && sel.size() == 1) {
			Object selected = sel.getFirstElement();
			// String[] rows carry the package name at index 1.
			if (selected != null && selected instanceof String[]) {
				String[] item = (String[]) selected;
				m_name = item[1];			
			}
			else if (selected != null && selected instanceof Assignment) {
				Assignment asn = (Assignment) selected;
				if (asn != null) {
					String type = asn.getType();
					if(type != null && type.equals("pkg")){
						m_name = asn.getName();
					}
					
				}			
			} 
		}


		if (m_name == null || m_name.length() == 0) {
			setEnabled(false);
		}
	}
	
	public SelectBinaryInTreeAction(TreeViewer treeViewer) {
		super ("selectbinaryintree");
		setId("selectbinaryintree");
		setText("Select Package in Tree");
		if (treeViewer == null 
				|| Repository.getInstance().getRights(UserRight.RIGHT_BINARIES) <= UserRight.DISABLED) {
			setEnabled(false);
			return;
		}

		StructuredSelection sel = (StructuredSelection) treeViewer.getSelection();
		if (!sel.isEmpty() && sel.size() == 1) {
			Object selected = sel.getFirstElement();
			// Only leaf nodes give a name; group nodes and multi-selections leave the action
			// disabled.
			if (selected != null && selected instanceof GroupTreeObjectLast) {
				GroupTreeObjectLast gtol = (GroupTreeObjectLast) selected;	
				m_name = gtol.getName();
			} 
		}

		if (m_name == null || m_name.length() == 0) {
			setEnabled(false);
		}
	}
	
    @Override
    public void run() {
    	// The lookup works as an existence check, so a name missing from the binary tree makes run
    	// do nothing.
    	GroupTreeObject root_binary = Repository.getInstance().getBinaryTree();
    	GroupTreeObject gto_binary = root_binary.findFirstGroupByName(m_name);
    	if(gto_binary != null){
    		// The view is activated before the selection is set on it; this needs an active
    		// workbench window and page.
    		Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(BinariesListView.getInstance());
    		Repository.getInstance().setBinariesTreeSelection(m_name);
    	}
    }

}
