/*
 * Opens the policy object testing dialog for one selected policy that is not a monitor ("mon")
 * policy, taken from a tree or table viewer. Each constructor disables the action when the viewer
 * is missing, the rights for code 1001 are at or below DISABLED, the selection is not exactly one
 * item, or the policy type is "mon". Otherwise it records the policy name, type and the whole
 * selection. run selects that policy in the policy tree through SelectPolicyInTreeAction, then
 * passes the stored selection to PolicyObjectTestingDialog. Without a name, type or selection it
 * does nothing.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.PolicyObjectTestingDialog;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObjectLast;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens Policy Object Testing dialog for the selected object
 */
public class PolicyObjectTestingAction extends Action {

    private GroupTreeObjectLast m_selPol = null;
    private TreeViewer m_treeViewer = null;
    private TableViewer m_tableViewer = null;
    /**
     * Set by the constructors; run needs both name and type non-null before it acts.
     */
    String polName = null;
    String polType = null;
    
    private Shell m_shell = null;
    /**
     * The selection as it was when the action was built; it is what the dialog receives.
     */
    private StructuredSelection m_ssel = null;
    public boolean m_isSNMP = false;
    
    public PolicyObjectTestingAction(TreeViewer treeViewer) {
        super("PolicyObjectTestingAction");
        setText("SNMP-Policy All Conditions Testing (Object)");
        setId("objecttesting");
        setImageDescriptor(BMUI.IMAGE_DESCR_MSG);

        m_treeViewer = treeViewer;
        
        // check if we have tree viewer data and user rights
        if(m_treeViewer == null || Repository.getInstance().getRights(    // do not enable
                1001) <= UserRight.DISABLED) {

            setEnabled(false);
            return;
        }
        // Stored before the size check, so a disabled action still keeps the selection.
        m_ssel = (StructuredSelection)treeViewer.getSelection();
        
        // check if we have selected policies
        StructuredSelection sel = (StructuredSelection)treeViewer.getSelection();
        // Zero or several selected items disable the action.
        if(sel.size() != 1) {
            setEnabled(false);
            return;
        }
        Object selected = sel.getFirstElement();
        if(selected instanceof GroupTreeObjectLast) {
        	GroupTreeObjectLast gtol = (GroupTreeObjectLast)selected;
        	String type = gtol.getTreeObject().getType();
        	// Only "mon" leaves are rejected; a selection that is not a leaf node leaves the
        	// action enabled, but with no name, so run does nothing.
        	if(type.equals("mon")) {
        		setEnabled(false);
        		return;
        	} else {
        		m_selPol = gtol;
        		polName = m_selPol.getName();
        		polType = m_selPol.getType();
        	}
        }
    }

    public PolicyObjectTestingAction(TableViewer tableViewer) {
        super("PolicyObjectTestingAction");
        setText("SNMP-Policy All Conditions Testing (Object)");
        setId("objecttesting");
        setImageDescriptor(BMUI.IMAGE_DESCR_MSG);

        m_tableViewer = tableViewer;
        
        // check if we have table viewer data and user rights
        if(m_tableViewer == null || Repository.getInstance().getRights(    // do not enable
                1001) <= UserRight.DISABLED) {

            setEnabled(false);
            return;
        }
        m_ssel = (StructuredSelection)tableViewer.getSelection();
        
        // check if we have selected policies
        StructuredSelection sel = (StructuredSelection)tableViewer.getSelection();
        if(sel.size() != 1) {
            setEnabled(false);
            return;
        }
        Object selected = sel.getFirstElement();
        String[] element = null;
        // A row that is not a String[] returns without disabling; run then finds polName null and
        // does nothing.
        if(selected instanceof String[]) {
        	element = (String[])selected;
        } else {
        	return;
        }
        
        // Index 0 is the type and 1 the name; with a one-element row polType is set, polName stays
        // null and the index exception is caught.
        try {
    		polType = element[0];
    		polName = element[1];
        }
        catch(Exception e) {
        }
        // Comparing from the literal keeps a null type from throwing here.
        if("mon".equals(polType)) {
        	setEnabled(false);
        	return;
        }
    }

    public void run() {

        if(polName != null && polType != null && m_ssel != null) {

   		// The policy is selected in the tree before the dialog is built and opened.
   		SelectPolicyInTreeAction selectAction = new SelectPolicyInTreeAction(polName, polType);
   		
   		selectAction.run();

        	if (m_shell == null)
                m_shell = Display.getCurrent().getActiveShell();
        	
        	PolicyObjectTestingDialog dialog = new PolicyObjectTestingDialog(m_ssel);
 	    dialog.open();
        } else {
        	return; // do nothing
        }
    }

}
