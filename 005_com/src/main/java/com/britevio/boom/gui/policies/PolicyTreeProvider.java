/*
 * Keeps one shared instance and a static root of the policy tree, and selects policies in the
 * policy list view by name and type. createPolicyTree must run before either setTreeSelection,
 * since both look up elements under the stored root. When at least one element is found, the tree
 * viewer selects it, is refreshed, and its view is activated in the workbench.
 */
package com.britevio.boom.gui.policies;

import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.views.PolicyListView;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;

import org.eclipse.jface.viewers.StructuredSelection;

public class PolicyTreeProvider {

	private static PolicyTreeProvider m_instance = null;
	private static GroupTreeObject m_root = null;
	
	/**
	 * Only getInstance calls this, and it also records itself as the shared instance.
	 */
	private PolicyTreeProvider() {
		m_instance = this;
	}

	public static PolicyTreeProvider getInstance() {
		if (m_instance == null) {
			m_instance = new PolicyTreeProvider();
		}
		return m_instance;
	}

	public GroupTreeObject createPolicyTree()
	{
		// Replaces the shared root with the tree currently held by PolicyManager.
		m_root = PolicyManager.getInstance().getPolicyTree();
		return m_root;
	}

	public GroupTreeObject getRoot() {
		return m_root;
	}
	
	public void setTreeSelection(String name, String type)
	{
		GroupTreeObjectLast gtol = m_root.findElement(name, type);
		if (gtol != null)
		{
			PolicyListView.getInstance().getTreeViewer().setSelection(new StructuredSelection(gtol));
			PolicyListView.getInstance().getTreeViewer().refresh();
			Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(PolicyListView.getInstance());
		}
	}
	
	/**
	 * Each list item is a String[] with the type at 0 and the name at 1, the same layout as the
	 * search table rows; items not found in the tree are skipped.
	 */
	public void setTreeSelection(ArrayList pList)
	{
		ArrayList gtolList = new ArrayList();
		for(int i = 0; i < pList.size(); i++){
			String[] item = (String[])pList.get(i);
			String name = item[1];
			String type = item[0];
			GroupTreeObjectLast gtol = m_root.findElement(name, type);
			if(gtol != null){
				gtolList.add(gtol);
			}
		}
		
		if(gtolList.size() > 0){
			PolicyListView.getInstance().getTreeViewer().setSelection(new StructuredSelection(gtolList));
			PolicyListView.getInstance().getTreeViewer().refresh();
			Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(PolicyListView.getInstance());
		}
	}
}
