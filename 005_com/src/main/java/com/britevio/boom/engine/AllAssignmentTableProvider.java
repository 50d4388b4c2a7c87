/*
 * Supplies the rows and cell labels for an assignments table in one of two layouts, chosen at
 * construction: single-deployed binaries and policies, or the deployment queue. getElements
 * rebuilds the shared m_elements list from the Repository on every call. The public labelProvider
 * field turns each row into cell text and an image by calling getColumnText and getColumnImage,
 * which use the same column numbering. The m_singleDeployed flag picks both the row source and the
 * column layout, so the viewer's columns must be created in the matching order. AssignmentFilter
 * also calls getAllRelatedAsnGroups so that its filter text equals the displayed group names.
 */
package com.britevio.boom.engine;

import com.britevio.boom.gui.views.AgentOverviewTableProvider;
import com.britevio.boom.gui.views.AssignmentsSummaryView;
import com.britevio.shared.Assignment;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class AllAssignmentTableProvider implements IStructuredContentProvider {
	
  /**
   * Rows handed to the viewer. Each getElements call clears and refills it, so the list filled by
   * the constructor lasts only until the first refresh.
   */
  private List<Assignment> m_elements=null;
  /**
   * True selects single-deployed binaries and policies in the single layout; false selects the
   * deployment queue layout.
   */
  private boolean m_singleDeployed=false;
  /**
   * One formatter serves every date column, so all shown times share the yyyy-MM-dd HH:mm:ss form.
   */
  private SimpleDateFormat m_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  
  public AllAssignmentTableProvider(boolean singleDeployed) {
    m_singleDeployed=singleDeployed;
    m_elements = new ArrayList<Assignment>();
    if (m_singleDeployed) { // single deployed assignments 
    	List<Assignment> binaryList = Repository.getInstance().getAllAssignments().getSingleAssignedBinaries();
    	List<Assignment> policyList = Repository.getInstance().getAllAssignments().getSingleAssignedPolicies();
    	// Null or empty lists are skipped, and binaries always come before policies.
    	if (binaryList!=null && binaryList.size()>0) m_elements.addAll(binaryList);
    	if (policyList!=null && policyList.size()>0) m_elements.addAll(policyList);
    	
    }
    else { // deployment queue 
    	GAssignments ga=Repository.getInstance().getAllAssignments();
    	// The constructor takes every pending assignment, running ones included; getElements
    	// filters them out on the next refresh.
    	m_elements.addAll(ga.getPendingAssignments());
    }
  }

  public Object[] getElements(Object inputElement) {
	    // Clearing first stops rows from being duplicated across repeated refreshes.
	    m_elements.clear();
	    if (!m_singleDeployed) { // Deployment Queue
	    	List<Assignment> pendingAssignments = Repository.getInstance().getAllAssignments().getPendingAssignments();
	    
	    	for (Assignment asn : pendingAssignments) {
	    		// display only Assignments that are not running. 
	    		if (!GAssignments.isAssignmentRunning(asn)) {		
	    			m_elements.add(asn);
	    		}
	    	}
	    }
	    else { // SingleDeployed Assignments 
	    	List<Assignment> binaryList = Repository.getInstance().getAllAssignments().getSingleAssignedBinaries();
	    	List<Assignment> policyList = Repository.getInstance().getAllAssignments().getSingleAssignedPolicies();
	    	if (binaryList!=null && binaryList.size()>0) m_elements.addAll(binaryList);
	    	if (policyList!=null && policyList.size()>0) m_elements.addAll(policyList);
	    }
    return m_elements.toArray();
  }
  
  public void dispose() {
  }

  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
  }
  
  /**
   * Shows an HTML tooltip per row and delegates cell text and image to the outer methods, so both
   * follow the same column layout.
   */
  public CellLabelProvider labelProvider = new CellLabelProvider() { 
	  
	  @Override
	  public String getToolTipText(Object element) { 
	      StringBuffer htmlStr = new StringBuffer(); 
	      htmlStr.append("<html>") 
	        .append("<head><style type=\"text/css\">") 
	        .append("body { margin-left:5px; margin-right:5px; margin-top:5px; margin-bottom:5px }") 
	        .append("</style></head>") 
	        .append("<body bgcolor='#FFFFE1'>"); 
	      if (element instanceof Assignment) { 
	    	  Assignment asn = (Assignment)element; 
	    	  // an OID of length 32 denotes a node group, otherwise show the assignment name 
	    	  String oid = asn.getOID();
	    	  // A 32-character OID is looked up in the agent tree and shown as its path without
	    	  // the leading /root/, so /root/eu/web becomes eu/web. If no group is found, the
	    	  // tooltip body stays empty.
	    	  if (oid!=null && oid.length()==32) {
		    	  GroupTreeObject nodeGroup = Repository.getInstance().getAgentTree().findByOID(oid);
		    	  if (nodeGroup!=null) {
		    		 String path=nodeGroup.getPath().replaceFirst("^/root/", ""); 
		    		 htmlStr.append("<table border='0' cellspacing='0' cellpadding='0'>")
		    		 		.append("<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>Name:</font></td>")
		    		 		.append("<td nowrap ><font face='Arial' size='1' color='#000000'>")
		    		 		.append("NodeGroup:<br><b>").append(path).append("</b>").append("</font></td></tr>")
		    		 		.append("</table>"); 
		    	  }
	    		  
	    	  }
	    	  else {
	    		  // Any other OID, including null, shows the trimmed comparable name instead.
	    		  htmlStr.append("<p><font face='Arial' size='1' color='#000000'>") 
	    		  .append(asn.getComparableName().trim()).append("</font></p>");
	    	  }
	        htmlStr.append("</body></html>"); 
	      } 
	      return htmlStr.toString(); 
	    } 

	    @Override 
	    public Point getToolTipShift(Object object) { 
	      return new Point(3, 3); 
	    } 

	    @Override 
	    public int getToolTipDisplayDelayTime(Object object) { 
	      return 50; // msec 
	    } 

	    @Override 
	    public int getToolTipTimeDisplayed(Object object) { 
	      // About 2.8 hours, which keeps the tooltip up for as long as the pointer rests on the
	      // cell.
	      return 9999999; // msec 
	    } 
	  
    @Override
    public void update(ViewerCell cell) {
      Assignment asn=null;
      int columnIndex=cell.getColumnIndex();
      // Cells whose element is not an Assignment are left with whatever text and image they had.
      if (cell.getElement() instanceof Assignment) {
    	  asn = (Assignment) cell.getElement();
        String result = getColumnText(asn,columnIndex);
        Image image = getColumnImage(asn,columnIndex);
        cell.setText(result);
        cell.setImage(image);
      }
     
    }
  };

  public Image getColumnImage(Assignment asn,int columnIndex) {
	// The type icon sits in column 0 of the single layout and column 1 of the queue layout;
	// getColumnText returns empty text for both. A policy with a 32-character OID gets the folder
	// icon and other policies the assignment icon. Unknown types fall through to null.
	if ((m_singleDeployed && columnIndex==0) || (!m_singleDeployed && columnIndex==1)) {
		if (asn.getType().equals(BMUI.type_assignment_bin)) return BMUI.IMAGE_PKG;	
		else if (asn.getType().equals(BMUI.type_mon)) return BMUI.IMAGE_MON;	
		else if (asn.getType().equals(BMUI.type_msg)) return BMUI.IMAGE_MSG;	
		else if (asn.getType().equals(BMUI.type_assignment_pol)) {	
			if (asn.getOID()!=null && asn.getOID().length()==32)		
			return BMUI.IMAGE_FOLDER;
			else return BMUI.IMAGE_ASN;	
		}
	}
  	// display the agent status icon 
	if ((m_singleDeployed && columnIndex==2) || (!m_singleDeployed && columnIndex==3))  {
		// The status icon shares the column that shows the (X) disabled marker, column 2 in the
		// single layout or column 3 in the queue. No agent card means no icon.
		AgentCard ac = 	Repository.getInstance().getAgentCard(asn.getAgentID());
		if (ac!=null)
			return AgentOverviewTableProvider.getStatusIcon(ac.getIconnameForAgent());
	}
    return null;
  }

  public String getColumnText(Assignment asn,
              int columnIndex) {
	  // Single layout: type icon, name, disabled marker, agent, user, F-time, U-time, lock. Queue
	  // layout: groups, type icon, name, disabled marker, agent or node group, action, user, time.
	  if (m_singleDeployed) {
		  switch (columnIndex) {
		  case 0: 
			  return "";
		  case 1: // name
			  return asn.getName();
		  case 2: // (X) or not
			  AgentCard ac = Repository.getInstance().getAgentCard(asn.getAgentID());
			  if (ac!=null) {
				  boolean isDisabled= ac.isDisabled();
				  // (X) marks a disabled agent; an unknown agent gets empty text, as does an
				  // enabled one.
				  if (isDisabled) return "(X)";
				  else return "";
			  }
			  return "";
		  case 3: // agent name
			  String str=asn.getAgentID();
			  AgentCard ac1 = Repository.getInstance().getAgentCard(asn.getAgentID());
			  if (ac1!=null) {
				  // Shows the agent card's text with the disabled prefix removed, or the raw agent
				  // ID when no card is found.
				  str = ac1.toString().replace(AgentCard.DISABLED_PREFIX, "");
			  }
			  return str;
		  case 4: // user
			  return asn.getUser().intern();
		  case 5:
			  return m_sdf.format(new Date(asn.getFtime()));
		  case 6: // U-time
			  // A U-time of 0 means it is not set, and the cell is left empty.
			  if (asn.getUtime()==0) return "";
			  else return m_sdf.format(new Date(asn.getUtime()));
		  case 7: // display locked
			  // Any positive lock value reads as locked; zero or a negative value reads as
			  // unlocked.
			  if (asn.getLock()>0) return "locked";
			  else return "unlocked";
		  default: 
			  return "";
		  }
	  } else {
		  switch (columnIndex) {
		  case 0: // related assignment groups
			  // A comma-separated list of the assignment groups that hold this assignment.
			  return getAllRelatedAsnGroups(asn);
		  case 1: // type
			  return "";
		  case 2: // name
			  return asn.getName();
		  case 3: // (X) or not
			  AgentCard ac = Repository.getInstance().getAgentCard(asn.getAgentID());
			  if (ac!=null) {
				  boolean isDisabled= ac.isDisabled();
				  if (isDisabled) return "(X)";
				  else return "";
			  }
			  return "";
		  case 4: // agent name or node group path
			  String oid = asn.getAgentID();
			  // A 32-character agent ID is treated as a node group and shown as its full tree
			  // path, with /root/ kept, unlike in the tooltip. If the group is not found, the raw
			  // ID is shown.
			  if (oid!=null && oid.length()==32) {
				  GroupTreeObject nodeGroup = Repository.getInstance().getAgentTree().findByOID(oid);
				  if (nodeGroup!=null)
					  oid = nodeGroup.getPath();
				  return oid;
			  } else {
				  String str=asn.getAgentID();
				  AgentCard ac1 = Repository.getInstance().getAgentCard(asn.getAgentID());
				  if (ac1!=null) {
					  str = ac1.toString().replace(AgentCard.DISABLED_PREFIX, "");
				  }
				  return str;
			  }
		  case 5: // action
			  String a = "";
			  // Lock codes map to actions: 1 deploy, 2 redeploy, 3 undeploy, 4 cancel. Any other
			  // value gives empty text.
			  switch (asn.getLock()) {
			  case 1: a = AssignmentsSummaryView.DEPLOY; break;
			  case 2: a = AssignmentsSummaryView.REDEPLOY;	break;
			  case 3: a = AssignmentsSummaryView.UNDEPLOY; break;
			  case 4: a = AssignmentsSummaryView.CANCEL_DEPLOYMENT; break;
			  default: a = "";
			  }
			  return a;
		  case 6: // user
			  return asn.getUser().intern();
		  case 7: // U-time, or F-time if not set
			  // When U-time is 0 the F-time is shown, so this column is never blank.
			  if (asn.getUtime()!=0) return m_sdf.format(new Date(asn.getUtime()));
			  return m_sdf.format(new Date(asn.getFtime()));
		  default: 
			  return "";
		  }
	  }
  }
  
  
  /**
   * Collects the names of policy-typed groups under the assignment's agent or node group that hold
   * an element with the assignment's name and type. A 36-character ID is found by name under the
   * all-agents root; a 32-character ID is found by OID under the node-groups root. A null ID or
   * any other length gives "". For example, groups A and B both holding it give "A, B".
   */
  public String getAllRelatedAsnGroups(Assignment asn) {
	  List<String> collectedAsnGroups = new ArrayList<String>();
	  GroupTreeObject root = Repository.getInstance().getAllAssignments().getAllAgentsRoot();
	  String agentOrNodeGroupID=asn.getAgentID(); // agentID or OID
	  if (agentOrNodeGroupID ==null) return "";
	  // get all assignmentgroups for an agent 
	  if (agentOrNodeGroupID.length()==36) {
		  GroupTreeObject agentGTO = root.findSubGroupByName(agentOrNodeGroupID);
		  if (agentGTO!=null) {		// search elements to find subnode   
			  List<GroupTreeObject> asnGroupList=agentGTO.getElements();
			  for (int ii=0;ii<asnGroupList.size();ii++) {
		    	  if (asnGroupList.get(ii) instanceof GroupTreeObject) {
		    		  GroupTreeObject asnGrp = asnGroupList.get(ii);
		    		  // Only groups whose tree object has the policy assignment type are searched.
		    		  if (asnGrp.getTreeObject().getType().equals(BMUI.type_assignment_pol)) { // search for correct type 
		    			  GroupTreeObjectLast gtol = asnGrp.findElement(asn.getName(), asn.getType());
		    			  if (gtol!=null)
		    				  collectedAsnGroups.add(asnGrp.getName());
		    		  }
		    	  }
			  }
		  }
	  }
	  else if (agentOrNodeGroupID.length()==32) {
		  GroupTreeObject nodeGroupGTO = Repository.getInstance().getAllAssignments().getAllNodeGroupsRoot().findByOID(agentOrNodeGroupID);
		  if (nodeGroupGTO!=null) {		// search elements to find subnode   
			  List<GroupTreeObject> asnGroupList=nodeGroupGTO.getElements();
			  for (int ii=0;ii<asnGroupList.size();ii++) {
		    	  if (asnGroupList.get(ii) instanceof GroupTreeObject) {
		    		  GroupTreeObject asnGrp = asnGroupList.get(ii);
		    		  if (asnGrp.getTreeObject().getType().equals(BMUI.type_assignment_pol)) { // search for correct type 
		    			  GroupTreeObjectLast gtol = asnGrp.findElement(asn.getName(), asn.getType());
		    			  if (gtol!=null)
		    				  collectedAsnGroups.add(asnGrp.getName());
		    		  }
		    	  }
			  }
		  }
	  }
	// join the group names for display in the column 
	  StringBuffer asnStr = new StringBuffer();
	  // A separator goes before every name except the first, so one group gives just its name and
	  // none gives "".
	  for (int i=0;i<collectedAsnGroups.size();i++) {
		  if (i==0)
			  asnStr.append(collectedAsnGroups.get(i));
		  else 
			  asnStr.append(", ").append(collectedAsnGroups.get(i));
	  }
	  return asnStr.toString();
  }
  
  public void addListener(ILabelProviderListener listener) {  	
  }

  public boolean isLabelProperty(Object element, String property) {
    return false;
  }

  public void removeListener(ILabelProviderListener listener) {  	
  }

}
