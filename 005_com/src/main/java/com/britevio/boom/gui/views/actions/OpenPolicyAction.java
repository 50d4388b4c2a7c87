/*
 * Builds an action that opens monitor ("mon") and message ("msg") policies picked in a tree or
 * table viewer. Each constructor checks the user's rights for code 1001 and gathers the eligible
 * selected items into m_elements. It then sets the label and disables the action when nothing, or
 * more than MAX items, were gathered. run reads a viewer-type string stored as data on the viewer
 * and opens each element through PolicyView, optionally selecting the last one in the policy tree
 * with SelectPolicyInTreeAction. Elements are String[] rows for overview and search tables and
 * GroupTreeObjectLast nodes otherwise. run casts without checking, so a constructor and run must
 * agree on the element kind for each viewer type.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.views.ExportMPIView;
import com.britevio.boom.gui.views.PolicySearchTab;
import com.britevio.boom.gui.views.PolicyView;
import com.britevio.shared.Assignment;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.CTabItem;

public class OpenPolicyAction extends Action {
	/**
	 * Holds GroupTreeObjectLast nodes for tree and deployment-table selections, or raw String[]
	 * rows for overview and search tables; the viewer type decides which.
	 */
	private List<Object> m_elements = new ArrayList<Object>();
	private TreeViewer m_treeViewer = null;
    private TableViewer m_tableViewer = null;
	/**
	 * When true, run also selects the last opened policy in the policy tree.
	 */
	private boolean m_selectInTree = false; 

	/**
	 * Keys and values for viewer getData: tree viewers store their type under TREE_VIEWER_TYPE or
	 * VIEWER_TYPE, tables under VIEWER_TYPE, and the remaining constants are the type values
	 * compared against.
	 */
	private static String TREE_VIEWER_TYPE = "TREE_VIEWER_TYPE";
	private static String ASSIGNMENT_LIST = "ASSIGNMENT_LIST";
	private static String AGENT_TREE_VIEWER = "AGENT_TREE_VIEWER";
    private static String VIEWER_TYPE = "VIEWER_TYPE";
    private static String POLICY_OVERVIEW = "POLICY_OVERVIEW"; 
    private static String SINGLE_DEPLOYED_TABLE_VIEWER = "SINGLE_DEPLOYED_TABLE_VIEWER";
    private static String DEPLOYMENT_QUEUE_TABLE_VIEWER = "DEPLOYMENT_QUEUE_TABLE_VIEWER";
    private static String AGENT_TAB = "AGENT_TAB";
	/**
	 * Selections that yield more than 30 eligible items leave the action disabled.
	 */
	private int MAX = 30;
	public OpenPolicyAction(TreeViewer treeViewer, boolean selectInTree) {
        super("OpenPolicyAction");
        setText("Open Policy");
        setId("openpolicy");

        m_treeViewer = treeViewer;
        m_selectInTree = selectInTree;
        
        // check if we have tree viewer data and user rights
        if(m_treeViewer == null || Repository.getInstance().getRights(    // do not enable
                1001) <= UserRight.DISABLED) {

            // Without a viewer, or with rights at or below DISABLED, the action stays disabled and
            // m_elements stays empty.
            setEnabled(false);
            return;
        }
        
        // check if we have selected policies
        StructuredSelection sel = (StructuredSelection)treeViewer.getSelection();

        // Only leaf nodes whose tree object type is "mon" or "msg" are kept; group nodes and other
        // types are skipped.
        for (Iterator it = sel.iterator(); it.hasNext();) {
        	Object selected = it.next();
        	if(selected instanceof GroupTreeObjectLast) {
        		GroupTreeObjectLast gtol = (GroupTreeObjectLast)selected;
        		String type = gtol.getTreeObject().getType();
        		if(type.equals("mon") || type.equals("msg")) {
        			m_elements.add(gtol);
        		}
        	}
        }
        // The label is set before the size check, so for zero elements setTitle leaves the "Open
        // Policy" text from above.
        setTitle();
	
        int size = m_elements.size();
        // Example: 31 eligible policies gives size 31 > 30, so the action is disabled; an empty
        // selection also disables it.
        if(size == 0 || size > MAX) {
            setEnabled(false);
            return;
        }
    }
    
    public OpenPolicyAction(TableViewer tableViewer, boolean selectInTree) {
        super("OpenPolicyAction");
        setText("Open Policy");
        setId("openpolicy");

        m_tableViewer = tableViewer;
        m_selectInTree = selectInTree;
        
        // check if we have table viewer data and user rights
        if(m_tableViewer == null || Repository.getInstance().getRights(    // do not enable
                1001) <= UserRight.DISABLED) {
            setEnabled(false);
            return;
        }

        // The table's VIEWER_TYPE data decides how rows are read; a table without it gets a
        // disabled action.
        String tableType = (String)m_tableViewer.getData(VIEWER_TYPE);
        if(tableType == null) {
        	setEnabled(false);
        	return;
        }

        // check if we have selected policies
        if(tableType.equals(SINGLE_DEPLOYED_TABLE_VIEWER)
        		|| tableType.equals(DEPLOYMENT_QUEUE_TABLE_VIEWER)) {
            // Deployment tables hold Assignment rows; each mon or msg assignment is looked up in
            // the PolicyManager tree by name and type, and assignments with no matching node are
            // dropped.
            StructuredSelection sel = (StructuredSelection)m_tableViewer.getSelection();

            for (Iterator it = sel.iterator(); it.hasNext();) {
            	Object selected = it.next();
            	if(selected instanceof Assignment) {
            		Assignment asn = (Assignment)selected;
            		String type = asn.getType();
            		if(type.equals("mon") || type.equals("msg")) {
                		GroupTreeObjectLast gtol = PolicyManager.getInstance().
                			getPolicyTree().findElement(asn.getName(), type);
                		if(gtol != null) {
                			m_elements.add(gtol);
                		}
            		}
            	}
            }
        }
        else if(tableType.equals(POLICY_OVERVIEW)) {
            // Overview rows are stored as String[] arrays as they are; run reads index 0 as type,
            // 1 as name and 6 as path.
            StructuredSelection sel = (StructuredSelection)m_tableViewer.getSelection();
            for (Iterator it = sel.iterator(); it.hasNext();) {
            	Object selected = it.next();
            	if(selected instanceof String[]) {
            		m_elements.add((String[])selected);
            	}
            }
        }
        else if(tableType.equals(PolicySearchTab.POLICY_SEARCH)) {
            // Search rows are also kept as String[]; a table type matching none of these branches
            // gathers nothing and ends disabled.
            StructuredSelection sel = (StructuredSelection)m_tableViewer.getSelection();
            for (Iterator it = sel.iterator(); it.hasNext();) {
            	Object selected = it.next();
            	if(selected instanceof String[]) {
            		m_elements.add((String[])selected);
            	}
            }
        }
        setTitle();
	
        int size = m_elements.size();
        if(size == 0 || size > MAX) {
            setEnabled(false);
            return;
        }
    }

    /**
     * Chooses the singular or plural label by element count and appends "(read-only)" when
     * isReadOnly is true; with zero elements the text is left unchanged.
     */
    private void setTitle() {
    	int size = m_elements.size();
    	if(size == 1) {
	        if(isReadOnly()) {
	            setText("Open Policy (read-only)");
	        } else {
	            setText("Open Policy");
	        }
    	}
    	else if(size > 1) {
	        if(isReadOnly()) {
	            setText("Open Policies (read-only)");
	        } else {
	            setText("Open Policies");
	        }
    	}
    }
    
    /**
     * Read-only when rights for 1001 are below OWNER, so a user above DISABLED but below OWNER
     * still gets an enabled action with the read-only label.
     */
    private boolean isReadOnly() {
        if(Repository.getInstance().getRights(    // read-only
                1001) < UserRight.OWNER) {
            return true;
        }
        return false;
    }
	   
    public void run() {
        String viewerType = null;

        // Loop bound: with 5 elements max becomes 5; with 40 it stays 30, so at most 30 policies
        // are opened.
        int max = 30;
        if(m_elements.size() < max) {
        	max = m_elements.size();
       	}
        
    	// For tree viewers TREE_VIEWER_TYPE wins when both keys are set; VIEWER_TYPE is read only
    	// when it is absent.
    	if(m_treeViewer != null) {
    		viewerType = (String)m_treeViewer.getData(TREE_VIEWER_TYPE);
    		if(viewerType == null) {
    			viewerType = (String)m_treeViewer.getData(VIEWER_TYPE);
    		}
    	}
    	else if(m_tableViewer != null) {
            viewerType = (String)m_tableViewer.getData(VIEWER_TYPE);
    	}

        // With no viewer type stored, nothing is opened.
        if(viewerType == null) {
        	return;
        }
        
        // Every overview row is opened with its path, but only the last row's name and type are
        // used for tree selection.
        if(viewerType.equals(POLICY_OVERVIEW)) {
        	String polName = null;
        	String polType = null;
        	String path = null;
            for(int i = 0; i < max; i++) {
            	String[] item = (String[])m_elements.get(i);       
            	polName = item[1];
           		polType = item[0];
           		path = item[6];
      			PolicyView.displayPolicy(polName, polType, path, null);
      			}
            if(polName != null && polType != null && m_selectInTree) {
           		SelectPolicyInTreeAction selectAction = new SelectPolicyInTreeAction(polName, polType);
           		selectAction.run();
            }
        	return;
        }
        // Search rows are opened by name and type without a path.
        if(viewerType.equals(PolicySearchTab.POLICY_SEARCH)) {
        	String polName = null;
        	String polType = null;
            for(int i = 0; i < max; i++) {
            	String[] item = (String[])m_elements.get(i);       
            	polName = item[1];
           		polType = item[0];
      			PolicyView.displayPolicy(polName, polType, null, null);
      			}
            if(polName != null && polType != null && m_selectInTree) {
           		SelectPolicyInTreeAction selectAction = new SelectPolicyInTreeAction(polName, polType);
           		selectAction.run();
            }
        	return;
        }

        // These keep the last processed element after the loop so it can be selected in the tree
        // below.
        GroupTreeObjectLast gtol = null;
        String name = null;
        String type = null;
        CTabItem cTabItem = null;
        
        for(int i = 0; i < max; i++) {
        	gtol = (GroupTreeObjectLast)m_elements.get(i);       
            // In an agent tab the policy name comes from the tree object's toString and the policy
            // is opened by name and type; the view is activated only when a tab item came back.
            if(viewerType.equals(AGENT_TAB)) {   
                name = gtol.getTreeObject().getObject().toString();
                type = gtol.getType();
                
            	cTabItem = PolicyView.displayPolicy(name, type, null, null);
            	if(cTabItem != null) {
            		PolicyView.activate();
            	}

            } else {
                // Any other viewer type passes the node and the source tree viewer to PolicyView
                // and always activates the view.
                PolicyView.displayPolicy(gtol, m_treeViewer);
                PolicyView.activate();
            }
        }
        if(viewerType == null || !m_selectInTree) {
        	return;
        }

        // For these viewer types the last opened node is selected in the tree; types other than
        // these and AGENT_TAB open policies without tree selection.
        if(viewerType.equals(ASSIGNMENT_LIST)
        || viewerType.equals(AGENT_TREE_VIEWER)
        || viewerType.equals(SINGLE_DEPLOYED_TABLE_VIEWER)
        || viewerType.equals(DEPLOYMENT_QUEUE_TABLE_VIEWER)
        || viewerType.equals(ExportMPIView.POLICY)
        || viewerType.equals(ExportMPIView.POLICY_4EXPORT)) {

           if(gtol != null) {
           		SelectPolicyInTreeAction selectAction = new SelectPolicyInTreeAction(gtol);
           		selectAction.run();
           }
        } else if(viewerType.equals(AGENT_TAB)) {
        	// The agent tab selects by the last name and type, since its nodes were opened by name
        	// and type rather than as nodes.
        	if(name != null && type != null) {
        		SelectPolicyInTreeAction selectAction = new SelectPolicyInTreeAction(name, type);
           		selectAction.run();
        	}
        }
    }

}
