package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.PolicySearchTextTestingDialog;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObjectLast;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens Policy Search Text Testing dialog for the selected object
 */
public class PolicySearchTextTestingAction extends Action {

    private GroupTreeObjectLast m_selPol = null;
    private TreeViewer m_treeViewer = null;
    private TableViewer m_tableViewer = null;
    String polName = null;
    String polType = null;
    
    private Shell m_shell = null;
    private StructuredSelection m_ssel = null;
    public boolean m_isSNMP = false;
    
    /**
     * Tree constructor: stores the selection, requires exactly one item, and records name and type
     * for a leaf node unless its type is "mon".
     */
    public PolicySearchTextTestingAction(TreeViewer treeViewer) {
        super("PolicySearchTextTestingAction");
        setText("Policy All Conditions Testing (Search Text)");
        setId("searchtexttesting");
        setImageDescriptor(BMUI.IMAGE_DESCR_MSG);

        m_treeViewer = treeViewer;
        
        // check if we have tree viewer data and user rights
        if(m_treeViewer == null || Repository.getInstance().getRights(    // do not enable
                1001) <= UserRight.DISABLED) {

            setEnabled(false);
            return;
        }
        // Kept before the size check, so the selection is stored even when the action ends
        // disabled.
        m_ssel = (StructuredSelection)treeViewer.getSelection();
        
        // check if we have selected policies
        StructuredSelection sel = (StructuredSelection)treeViewer.getSelection();
        // Anything but a single selected item disables the action.
        if(sel.size() != 1) {
            setEnabled(false);
            return;
        }
        Object selected = sel.getFirstElement();
        if(selected instanceof GroupTreeObjectLast) {
        	GroupTreeObjectLast gtol = (GroupTreeObjectLast)selected;
        	String type = gtol.getTreeObject().getType();
        	// Monitor policies are excluded; a selection that is not a leaf node keeps the action
        	// enabled with no name, so run returns without acting.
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

    /**
     * Table constructor: reads type and name from a single String[] row.
     */
    public PolicySearchTextTestingAction(TableViewer tableViewer) {
        super("PolicySearchTextTestingAction");
        setText("Policy All Conditions Testing (Search Text)");
        setId("searchtexttesting");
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
        // Rows that are not String[] return with the action still enabled and the name unset.
        if(selected instanceof String[]) {
        	element = (String[])selected;
        } else {
        	return;
        }
        
        // Index 0 holds the type and 1 the name; an index exception is caught and leaves the
        // unread fields null.
        try {
    		polType = element[0];
    		polName = element[1];
        }
        catch(Exception e) {
        }
        if(polType.equals("mon")) {
        	setEnabled(false);
        	return;
        }
    }

    /**
     * Acts only when name, type and the stored selection were all set by a constructor.
     */
    public void run() {

        if(polName != null && polType != null && m_ssel != null) {

   		// Selects the policy in the tree first, then opens the search text testing dialog on the
   		// selection stored at construction.
   		SelectPolicyInTreeAction selectAction = new SelectPolicyInTreeAction(polName, polType);
   		
   		selectAction.run();
		
        	if (m_shell == null)
                m_shell = Display.getCurrent().getActiveShell();
        	
        	PolicySearchTextTestingDialog dialog = new PolicySearchTextTestingDialog(m_ssel);
 	    dialog.open();
        } else {
        	return; // do nothing
        }
    }
}
