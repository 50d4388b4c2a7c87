/*
 * Sorts the rows of JFace tables that hold either Assignment or DeploymentStatus objects, using
 * the column label and direction set by the constructor or setConfig. compare() sends each pair to
 * a type-specific method that gives an ascending result from that column's key. It then negates
 * the result when the direction is SWT.DOWN. Most keys are strings built from the row's fields,
 * sometimes joined with repository lookups, and compared ignoring case. Time columns compare
 * numerically, giving -1, 0 or 1.
 */
package com.britevio.boom.engine;

import com.britevio.boom.gui.views.AssignmentsSummaryView;
import com.britevio.shared.Assignment;
import com.britevio.shared.DeploymentStatus;
import com.britevio.shared.utils.GroupTreeObject;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;


/**
 * TableSorter
 *
 *  sorts the rows of assignment and deployment status tables
 */
public class TableSorter extends ViewerSorter {

    /**
     * Stores the current column that we are sorting on
     */
    private String column = null;

    /**
     * Stores whether we are sorting ascending or descending
     */
    private int dir = SWT.DOWN;

    /**
     * Creates a sorter for the given column and direction
     */
    public TableSorter(String column, int dir) {
        // The label is matched against the fixed names in compareAssignment and
        // compareDeploymentStatus. A label that matches none of them makes every pair compare as
        // 0, so the rows keep their current order.
        this.column = column;
        this.dir = dir;
    }

    /**
     * Add a new column and direction to the class
     *
     * @param column the column label
     * @param dir the direction (SWT.UP or SWT.DOWN)
     */
    public void setConfig(String column, int dir) {
    	// Lets one sorter be reused when another column header is chosen. The new column and
    	// direction only take effect the next time the viewer sorts.
    	this.column = column;
    	this.dir = dir;
    }
    
    /**
     * Sorts the values in the table
     *
     * @param viewer the table viewer
     * @param e1 the first element
     * @param e2 the second element
     * @return negative if e1 sorts before e2, positive if after, 0 if equal
     */
    public int compare(Viewer viewer, Object e1, Object e2) {
    	// If the two elements are not both Assignment or both DeploymentStatus, returnValue stays
    	// 0 and the pair ranks as equal.
    	int returnValue = 0;
    	if(e1 instanceof Assignment && e2 instanceof Assignment){
    		returnValue = compareAssignment((Assignment)e1, (Assignment)e2);
    	} else if(e1 instanceof DeploymentStatus && e2 instanceof DeploymentStatus){
    		returnValue = compareDeploymentStatus((DeploymentStatus)e1, (DeploymentStatus)e2);
    	}
    	// SWT.DOWN reverses the order
    	if (dir == SWT.DOWN)
            return -returnValue;
        else
            return returnValue;

    }
    /**
     * Returns the ascending order for the current column, and compare() flips it for SWT.DOWN. For
     * example, with "Name", the keys "abc/X" and "ABD/X" compare negative, so compare() returns a
     * positive value when the direction is DOWN.
     */
    public int compareAssignment(Assignment e1Assign, Assignment e2Assign){
    	int returnValue = 0;
    	String e1Str = "";
        String e2Str = "";
    	if (column == "Type") {
            // Type and name are joined with no separator, so the name only breaks ties between
            // equal types.
            e1Str = e1Assign.getType() + e1Assign.getName();
            e2Str = e2Assign.getType() + e2Assign.getName();
            returnValue = e1Str.compareToIgnoreCase(e2Str);
        } else if (column == "Name") {
            // First by Name
            e1Str = e1Assign.getName() + "/" + e1Assign.getType();
            e2Str = e2Assign.getName() + "/" + e2Assign.getType();
            returnValue = e1Str.compareToIgnoreCase(e2Str);
        } else if (column == "Status") {
            
            // Each assignment's agent card is looked up in the repository. A missing card gives
            // "", which sorts before any icon name.
            AgentCard ac1 = Repository.getInstance().getAgentCard(e1Assign.getAgentID());
            AgentCard ac2 = Repository.getInstance().getAgentCard(e2Assign.getAgentID());
            // Sort by the icon used on the status
            e1Str = ac1 == null ? "" : ac1.getIconnameForAgent() + ac1.isDisabled();
            e2Str = ac2 == null ? "" : ac2.getIconnameForAgent() + ac2.isDisabled();
            returnValue = e1Str.compareToIgnoreCase(e2Str);
        } else if (column == "Agent") {

            // This key of agent ID plus name is only the fallback. When a card is found, it is
            // replaced by the card's string form, then the type, then the name.
            e1Str = e1Assign.getAgentID() + e1Assign.getName();
            e2Str = e2Assign.getAgentID() + e2Assign.getName();

            AgentCard ac = Repository.getInstance().getAgentCard(e1Assign.getAgentID());
            if (ac != null) {
                e1Str = ac.toString() + "/" + e1Assign.getType() + "/" + e1Assign.getName();
            }
            ac = Repository.getInstance().getAgentCard(e2Assign.getAgentID());
            if (ac != null) {
                e2Str = ac.toString() + "/" + e2Assign.getType() + "/" + e2Assign.getName();
            }

            returnValue = e1Str.compareToIgnoreCase(e2Str);
        } else if (column == "User") {
            e1Str = e1Assign.getUser() + "/" + e1Assign.getName();
            e2Str = e2Assign.getUser() + "/" + e2Assign.getName();
            returnValue = e1Str.compareToIgnoreCase(e2Str);
        } else if (column == "Creation Time") {
            // The sign of the difference in creation times is mapped to -1, 0 or 1.
            long diff = e1Assign.getFtime() - e2Assign.getFtime();
            if (diff > 0) {
                returnValue = 1;
            } else if (diff < 0) {
                returnValue = -1;
            } else {
                returnValue = 0;
            }

        } else if (column == "Modification Time") {
            long diff = e1Assign.getUtime() - e2Assign.getUtime();
            if (diff > 0) {
                returnValue = 1;
            } else if (diff < 0) {
                returnValue = -1;
            } else {
                returnValue = 0;
            }
        } else if (column == "Assignment Groups") {

            // The group text for each row comes from the summary view's deployment queue table
            // provider.
            AllAssignmentTableProvider p = AssignmentsSummaryView.getInstance().getTableProvider_deploymentQueue();
            e1Str = p.getAllRelatedAsnGroups(e1Assign);
            e2Str = p.getAllRelatedAsnGroups(e2Assign);
            returnValue = e1Str.compareToIgnoreCase(e2Str);
        } else if (column == "Action") {

            // Lock values 1 to 3 map to the deploy, redeploy and undeploy labels, and any value
            // above 3 maps to cancel. A lock of 0 or below leaves "", which sorts first when
            // ascending.
            if (e1Assign.getLock() == 1) {
                e1Str = AssignmentsSummaryView.DEPLOY;
            } else if (e1Assign.getLock() == 2) {
                e1Str = AssignmentsSummaryView.REDEPLOY;
            } else if (e1Assign.getLock() == 3) {
                e1Str = AssignmentsSummaryView.UNDEPLOY;
            } else if (e1Assign.getLock() > 3) {
                e1Str = AssignmentsSummaryView.CANCEL_DEPLOYMENT;
            }

            if (e2Assign.getLock() == 1) {
                e2Str = AssignmentsSummaryView.DEPLOY;
            } else if (e2Assign.getLock() == 2) {
                e2Str = AssignmentsSummaryView.REDEPLOY;
            } else if (e2Assign.getLock() == 3) {
                e2Str = AssignmentsSummaryView.UNDEPLOY;
            } else if (e2Assign.getLock() > 3) {
                e2Str = AssignmentsSummaryView.CANCEL_DEPLOYMENT;
            }

            returnValue = e1Str.compareToIgnoreCase(e2Str);

        } else if (column == "Time") {
            // Uses the modification time, falling back to the creation time when it is 0. Example:
            // utime 0 with ftime 500 against utime 300 compares 500 with 300 and gives 1.
            long e1Time = e1Assign.getUtime();
            if (e1Time == 0) {
                e1Time = e1Assign.getFtime();
            }
            long e2Time = e2Assign.getUtime();
            if (e2Time == 0) {
                e2Time = e2Assign.getFtime();
            }
            long diff = e1Time - e2Time;
            if (diff > 0) {
                returnValue = 1;
            } else if (diff < 0) {
                returnValue = -1;
            } else {
                returnValue = 0;
            }
        }
    	return returnValue;
    }
  //DEPLOYMENT STATUS
    public int compareDeploymentStatus(DeploymentStatus e1DplStatus, DeploymentStatus e2DplStatus){
    	int returnValue = 0;
    	String e1Str = "";
        String e2Str = "";
        // The type comes first and the file list's string form breaks ties.
        if (column == "Type") {
            e1Str = e1DplStatus.getType() + e1DplStatus.getFileNames().toString();
            e2Str = e2DplStatus.getType() + e2DplStatus.getFileNames().toString();
            returnValue = e1Str.compareToIgnoreCase(e2Str);
        } else if (column == "Size"){
            // Compares by the number of file names, not their text.
            returnValue = Integer.compare(e1DplStatus.getFileNames().size(), e2DplStatus.getFileNames().size());
        } else if (column == "Name") {
            // By file names
            e1Str = e1DplStatus.getFileNames().toString();
            e2Str = e2DplStatus.getFileNames().toString();
            returnValue = e1Str.compareToIgnoreCase(e2Str);
        } else if (column == "Status") {
            // Sort by the deployment state text
            e1Str =  GAssignments.getDeploymentState(e1DplStatus.getState());
            e2Str =  GAssignments.getDeploymentState(e2DplStatus.getState());
            // State codes are ordered by the text returned for them, so this order is
            // alphabetical, not numeric.
            returnValue = e1Str.compareToIgnoreCase(e2Str);
        } else if (column == "Action") {
            // The check is case-sensitive. Only types starting with an uppercase "U" count as
            // undeploy, and every other type counts as deploy.
            e1Str =  e1DplStatus.getType().startsWith("U")? "Undeploy":"Deploy";
            e2Str =  e2DplStatus.getType().startsWith("U")? "Undeploy":"Deploy";
            returnValue = e1Str.compareToIgnoreCase(e2Str);
        } else if (column == "Agent") {

            // a 32 character id refers to an agent group
            String oid;
            oid = e1DplStatus.getAcid();
            // A 32-character id is resolved to its path in the agent tree. If no node matches, the
            // raw id itself becomes the key.
            if(oid != null && oid.length() == 32){
                GroupTreeObject nodeGroup = Repository.getInstance().getAgentTree().findByOID(oid);
                if (nodeGroup != null) {
                    oid =  nodeGroup.getPath();
                }
                e1Str = oid;
            } else {
                // Any other id, including null, is looked up as an agent card. The disabled prefix
                // is stripped so disabled agents sort by name among the others, and a null id with
                // no card becomes "".
                String str = e1DplStatus.getAcid();
                AgentCard ac = Repository.getInstance().getAgentCard(str);
                if (ac != null) {
                    str = ac.toString().replace(AgentCard.DISABLED_PREFIX, "");  // Remove telltale(X) showing it is not registered
                }
                e1Str = str == null ? "" : str;
            }
            
            oid = e2DplStatus.getAcid();
            if(oid != null && oid.length() == 32){
                GroupTreeObject nodeGroup = Repository.getInstance().getAgentTree().findByOID(oid);
                if (nodeGroup != null) {
                    oid =  nodeGroup.getPath();
                }
                e2Str = oid;
            } else {
                String str = e2DplStatus.getAcid();
                AgentCard ac = Repository.getInstance().getAgentCard(str);
                if (ac != null) {
                    str = ac.toString().replace(AgentCard.DISABLED_PREFIX, "");  // Remove telltale(X) showing it is not registered
                }
                e2Str = str == null ? "" : str;
            }
            returnValue = e1Str.compareToIgnoreCase(e2Str);

        } else if (column == "Start Time") {
            // The sign of the difference in start times is mapped to -1, 0 or 1.
            long diff = e1DplStatus.getInitTime() - e2DplStatus.getInitTime();
            if (diff > 0) {
                returnValue = 1;
            } else if (diff < 0) {
                returnValue = -1;
            } else {
                returnValue = 0;
            }
        } else if (column == "Expire Time") {
            // Expire times are ordered the same way as start times.
            long diff = e1DplStatus.getExpireTime() - e2DplStatus.getExpireTime();
            if (diff > 0) {
                returnValue = 1;
            } else if (diff < 0) {
                returnValue = -1;
            } else {
                returnValue = 0;
            }
        }
    	return returnValue;
    }
}
