/*
 * Menu action that takes a policy name and type from one of several sources and, when run, brings
 * the policy list view to the front and selects that policy in the policy tree. The sources are
 * explicit strings, a policy tree node, the selection of a tree or table viewer, or an assignment.
 * Each constructor sets the same id and label. It disables the action when its source is missing
 * or the user's policy rights are at or below DISABLED, and leaves it disabled if no name and type
 * could be resolved. run only reads the two fields captured at construction, so the selection is a
 * snapshot taken when the action is built.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.policies.PolicyTreeProvider;
import com.britevio.boom.gui.views.PolicyListView;
import com.britevio.shared.Assignment;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObjectLast;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * Selects a policy in the policy tree and activates the policy list view.
 */
public class SelectPolicyInTreeAction extends Action {
	
	/**
	 * Policy name and type resolved at construction; they stay null when the source yields no
	 * policy, and run then does nothing.
	 */
	private String m_name = null;
	private String m_type = null;
	
	public SelectPolicyInTreeAction(String name, String type) {
		super("selectpolicyintree"); //$NON-NLS-1$
		setId("selectpolicyintree"); //$NON-NLS-1$
		setText("Select Policy in Tree"); //$NON-NLS-1$
		// Rights are checked only here, so a change of rights after the action is built is not
		// reflected until a new action is created.
		if(name==null || name.length()==0 || type==null || type.length()==0 
				|| Repository.getInstance().getRights(UserRight.RIGHT_POLICIES)<=UserRight.DISABLED){
			setEnabled(false);
			return;
		}

		m_name = name;
		m_type = type;
		if(m_name == null || m_type == null)
			setEnabled(false);
	}

	
	public SelectPolicyInTreeAction(GroupTreeObjectLast gtol) {
		super("selectpolicyintree"); //$NON-NLS-1$
		setId("selectpolicyintree"); //$NON-NLS-1$
		setText("Select Policy in Tree"); //$NON-NLS-1$
		if(gtol==null 
				|| Repository.getInstance().getRights(UserRight.RIGHT_POLICIES)<=UserRight.DISABLED){
			setEnabled(false);
			return;
		}	
		m_name = gtol.getName();
		m_type = gtol.getType();
		
		if(m_name == null || m_type == null)
			setEnabled(false);
	}
	
	
	public SelectPolicyInTreeAction(TreeViewer treeViewer) {
		super("selectpolicyintree"); //$NON-NLS-1$
		setId("selectpolicyintree"); //$NON-NLS-1$
		setText("Select Policy in Tree"); //$NON-NLS-1$
		if(treeViewer==null
				|| Repository.getInstance().getRights(UserRight.RIGHT_POLICIES)<=UserRight.DISABLED){
			setEnabled(false);
			return;
		}
		
		// Only a single selected GroupTreeObjectLast is used; multiple selections or other element
		// types leave the fields null and the action disabled.
		StructuredSelection sel = (StructuredSelection) treeViewer.getSelection();
		if(!sel.isEmpty() && sel.size()==1){
			Object selected = sel.getFirstElement();
			if(selected!=null && (selected instanceof GroupTreeObjectLast)){
				GroupTreeObjectLast gtol = (GroupTreeObjectLast)selected;
				m_name = gtol.getName();
				m_type = gtol.getType();
			}
		}
		if(m_name == null || m_type == null)
			setEnabled(false);
	}
	

	public SelectPolicyInTreeAction(TableViewer tableViewer) {
		super("selectpolicyintree"); //$NON-NLS-1$
		setId("selectpolicyintree"); //$NON-NLS-1$
		setText("Select Policy in Tree"); //$NON-NLS-1$
		if(tableViewer==null
				|| Repository.getInstance().getRights(UserRight.RIGHT_POLICIES)<=UserRight.DISABLED){
			setEnabled(false);
			return;
		}
		
		// Table rows come either as String arrays, where index 0 is the type and index 1 the name,
		// or as Assignment objects.
		StructuredSelection sel = (StructuredSelection) tableViewer.getSelection();
		if(!sel.isEmpty() && sel.size()==1){
			Object selected = sel.getFirstElement();
			if(selected!=null && (selected instanceof String[])){
				String[] item = (String[])selected;
				m_name = item[1];
				m_type = item[0];
				
			}else if(selected!=null && (selected instanceof Assignment)){
				Assignment asn = (Assignment)selected;
				if(asn!=null){
					String type = asn.getType();
					// Only assignments of type mon or msg are resolved: the policy tree is
					// searched by the assignment's name and type, and the found node supplies both
					// values, so a policy missing from the tree disables the action.
					if(type != null && (type.equals("mon") || type.equals("msg"))){
						GroupTreeObjectLast gtol = PolicyManager.getInstance().getPolicyTree().findElement(asn.getName(), type);
						if(gtol!=null){
							m_name = gtol.getName();
							m_type = gtol.getType();
						}
					}
				}
			}
		}
		if(m_name == null || m_type == null)
			setEnabled(false);
	}
	

	public SelectPolicyInTreeAction(Assignment asn) {
		super("selectpolicyintree"); //$NON-NLS-1$
		setId("selectpolicyintree"); //$NON-NLS-1$
		setText("Select Policy in Tree"); //$NON-NLS-1$
		if(asn==null
				|| Repository.getInstance().getRights(UserRight.RIGHT_POLICIES)<=UserRight.DISABLED){
			setEnabled(false);
			return;
		}
		
		String type = asn.getType();
		// Same lookup as the table case: other types, or a policy not found in the tree, leave the
		// action disabled.
		if(type != null && (type.equals("mon") || type.equals("msg"))){
		GroupTreeObjectLast gtol = PolicyManager.getInstance().getPolicyTree().findElement(asn.getName(), type);
		if(gtol!=null){
			m_name = gtol.getName();
			m_type = gtol.getType();
		}
		}
		if(m_name == null || m_type == null)
			setEnabled(false);
	}
	

	public void run() {
		// Returns quietly in the disabled cases, since run can still be called directly.
		if(m_name == null || m_name.length()==0 || m_type == null || m_type.length()==0)
			return;

		try { 
  			// The view is activated before the tree selection is set so the selection shows in the
  			// visible list view; any failure in either step is caught and the action ends without
  			// a message.
  			Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(PolicyListView.getInstance());
			PolicyTreeProvider.getInstance().setTreeSelection(m_name, m_type);
		} catch (Throwable e) {
		}

	}

}
