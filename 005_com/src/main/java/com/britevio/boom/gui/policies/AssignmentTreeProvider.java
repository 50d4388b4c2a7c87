/*
 * Holds one shared provider that fetches the assignment tree root from PolicyManager and later
 * selects a matching node in the AssignmentListView tree. createAssignmentTree must run before
 * setTreeSelection, because the selection search starts from the root it stores.
 */
package com.britevio.boom.gui.policies;

import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.views.AssignmentListView;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import org.eclipse.jface.viewers.StructuredSelection;

public class AssignmentTreeProvider {
	private static AssignmentTreeProvider m_instance = null;
	/**
	 * Static, so the root is shared by every caller; it stays null until createAssignmentTree
	 * runs.
	 */
	private static GroupTreeObject m_root = null;
	
	/**
	 * Constructor.
	 */
	private AssignmentTreeProvider(){
		m_instance = this;
	}

	/**
	 * Singleton for AssignmentTreeProvider
	 * 
	 * @return AssignmentTreeProvider instance
	 */
	public static AssignmentTreeProvider getInstance() {
		// The unlocked check is the fast path; the second check inside the class lock stops a
		// thread that waited from building another instance.
		if (m_instance == null) {
			synchronized(AssignmentTreeProvider.class){
				if(m_instance == null){
					m_instance = new AssignmentTreeProvider();
				}
			}
		}
		return m_instance;
	}
	
	/**
	 * Method to create the assignment tree
	 * 
	 * @return root of the assignment tree
	 */
	public GroupTreeObject createAssignmentTree() {
		m_root = PolicyManager.getInstance().getAsnTree();
		return m_root;
	}
	
	/**
	 * Method to set AssignmentTreeView to the selected element
	 * 
	 * @param name
	 * @param type
	 */
	public void setTreeSelection(String name, String type){
		
		// Type "pga" is looked up as a group, and "mon", "msg" and "pkg" as leaf elements; any
		// other type, or no match, leaves the view untouched.
		if(type.equals("pga")){
			GroupTreeObject gto = m_root.findFirstGroup(name, type);
			if(gto != null){
				AssignmentListView.getInstance().getTreeViewer().setSelection(new StructuredSelection(gto));
				AssignmentListView.getInstance().getTreeViewer().refresh();
				Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(AssignmentListView.getInstance());
			}
		}else if(type.equals("mon") || type.equals("msg") || type.equals("pkg")){
			GroupTreeObjectLast gtol = m_root.findElement(name, type);
			if(gtol != null){
				AssignmentListView.getInstance().getTreeViewer().setSelection(new StructuredSelection(gtol));
				AssignmentListView.getInstance().getTreeViewer().refresh();
				Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(AssignmentListView.getInstance());
			}
		}
	}
}
