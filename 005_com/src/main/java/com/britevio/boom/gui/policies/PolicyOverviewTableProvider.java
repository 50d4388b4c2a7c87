package com.britevio.boom.gui.policies;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.GAssignments;
import com.britevio.boom.engine.JobManager;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.engine.UIJobManager;
import com.britevio.boom.gui.views.AssignmentListView;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.ctrl.sc.in.ScGetPoliciesDetails;
import com.britevio.log.RTLogger;
import com.britevio.shared.Assignment;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * This class implements the provider for the Policy Overview table.
 * It is responsible for the following functions:
 * <UL>
 *  <LI> returning the elements which have to be displayed in the table
 * 	<LI> request data for the table from the server   
 * 	<LI> process the response from the server
 * 	<LI> update the data of the table
 * 	</UL>
 * </BR>
 * <B> Notes: </B> <UL>
 * <LI> this provider will request the parameters of all the policies
 * 		from the server </LI>
 * </UL>
 * 
 * @see TableViewer
 * @see IStructuredContentProvider
 */
public class PolicyOverviewTableProvider extends ViewerSorter 
									implements IElementComparer, Comparator, 
									IStructuredContentProvider, ICmdPostProcess
{


	/** Holds the TableViewer which uses the provider */
	private TableViewer 			m_tableViewer = null;
	/** Holds the data about the elements to be displayed */
	private ArrayList<String[]> 	m_elements = null;
	/** Holds the locked pending assignments ("name|agentID") */
	private ArrayList<String>		m_pendingASN = null;
	/** Holds the policy details received from the server */
	private Map<String, String[]>	m_policyDetails = null;
	/** Counts how many policies displayed */
	private int						m_policyCount = 0;
	/** Counts how many msg displayed */
	private int						m_msgCount = 0;
	/** Counts how many mon displayed */
	private int						m_monCount = 0;
	/**
	 * Holds the sort column, which should be one of the COL_ constants (see compare), and the sort
	 * direction.
	 */
	private String column = null;
	private int dir = SWT.DOWN;
	
	public final static String REFRESH = "REFRESH";
	public final static String COL_POLICY_TYPE = "Policy Type";
	public final static String COL_POLICY_NAME = "Name";
	public final static String COL_VERSION = "Version";
	public final static String COL_GROUP = "Group";
	public final static String COL_APPLICATION = "Application";
	public final static String COL_TYPE = "Call Type";
	public final static String COL_PATH = "Path";
	public final static String COL_RELATED_ASN = "Related Assignments";
	public final static String COL_RELATED_AGENTS = "Related Agents";
	
	private boolean m_hasAsnRights = true;
	private boolean m_hasAgentRights = true;
	
	/**
	 * This is shared by all instances and read on every cell update, so changing it affects every
	 * Policy Overview table.
	 */
	public static int MAX_LINES = 3;
	
	private static final String MORE 	= "...";

	
	/**
	 * Creates a new <code>PolicyOverviewTableProvider</code>.
	 *  
	 * @param tableViewer The viewer which uses this provider
	 */
	
	public PolicyOverviewTableProvider(TableViewer tableViewer, boolean hasAsnRights, 
			boolean hasAgentRights)
	{
		// The default sort is by name, ascending.
		column = COL_POLICY_NAME;
		dir = SWT.UP;
		m_tableViewer = tableViewer;
		m_hasAsnRights = hasAsnRights;
		m_hasAgentRights = hasAgentRights;
		m_elements = new ArrayList();
	}
	
	public void setConfig(String column, int direction)
	{
		this.column = column;
		dir = direction;
	}
	
	
	/**
	 * Request policy details from the server
	 * This method requests the following details:
	 * <UL>
	 * <LI> Version
	 * <LI> Group
	 * <LI> Application
	 * <LI> Call Type
	 * </UL> 
	 */
	public void getPolicyDetailsFromServer()
	{
		// The rows and counters are cleared before the request is scheduled. Until the response
		// arrives, the table and getPolicyCount/getMsgCount/getMonCount show an empty state.
		m_elements = new ArrayList();
		m_pendingASN = getPendingAssingments();
		m_policyCount = 0;
		m_msgCount = 0;
		m_monCount = 0;
		try
		{   
			ScGetPoliciesDetails sc = new ScGetPoliciesDetails(Repository.getInstance());
			sc.addCmdPostProcess(this);
			JobManager.getInstance().schedule(sc, 0);
		} catch (RuntimeException e) 
		{		
			RTLogger.print(5, "Error getting policy details from server", e);
		}
	}
	
	
	/** 
	 * This callback is responsible for processing the server responses 
	 */
	public void postProcess(ServerClient sc)
	{
		if (sc instanceof ScGetPoliciesDetails)
			processResponse((ScGetPoliciesDetails)sc);
	}
	
	
	/**
	 * Processes the response from the server and creates the data for
	 * the Policy Overview table: policy name, its type, version, 
	 * group etc.
	 * Then it refreshes the table viewer to display the new items.
	 * 
	 *  @param sc The response from the server
	 */
	private void processResponse(ScGetPoliciesDetails sc)
	{
		if (sc.isSuccess())
		{
			// Get from the server command the policy details 
			// like Version, Group, etc.
			m_policyDetails = sc.getResultObject();
			// nothing to display without details
			if (m_policyDetails.size() == 0)
				return;

			// Get all elements of the policy tree
			List<GroupTreeObject> list = PolicyManager.getInstance().
				getPolicyTree().getAllElements();
			// create a new array list for policy information
			final ArrayList<String[]> elements = new ArrayList<String[]>(list.size());
			int policyCount = 0, msgCount = 0, monCount = 0;
			for (int i = 0; i < list.size(); i++)
			{
				Object o = list.get(i);
				// Only submitted leaf objects, meaning policy names, become rows. Group nodes and
				// unsubmitted policies are skipped.
				if (!(o instanceof GroupTreeObjectUnsubmitted) && o instanceof GroupTreeObjectLast)
				{
					// o is a last element; process only the last elements 
					// (i.e. policy names)
					try {
						GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
						String polType = gtol.getTreeObject().getType();
						// check if user has permission to perform actions on this policy
						if (!PolicyManager.getInstance().isPermittedPolicyModify(gtol) ||
								!PolicyManager.getInstance().isPermittedPolicyRead(gtol))
						{
							// A row whose user lacks modify or read permission gets a "-" suffix
							// on its type. That row then equals neither BMUI.type_mon nor
							// BMUI.type_msg, so it is not counted in m_monCount or m_msgCount. It
							// also gets its own IMAGE_MAP key and no "Monitor"/"Indication"
							// tooltip label, and the suffixed type is what getRelatedAgentString
							// receives.
							polType += "-";
						}
						String name  = gtol.getName();
						String parentPath = gtol.getParentPath();
						
						// get details from m_policyDetails
						String[] arr = m_policyDetails.get(name);
						String version = "";
						String group = "";
						String app = "";
						String type = "";
						// Fields are copied by position: 0 version, 1 group, 2 application, 3 call
						// type. A shorter array leaves the rest as "", and extra entries are
						// ignored. If the name has no details, arr is null, and the catch below
						// logs the policy and skips the row.
						for (int count = 0; count < arr.length; count++)
						{
							switch (count)
							{
							// get version
							case 0:	version = arr[count];
									break;
							// get group
							case 1:	group = arr[count];
									break;
							//get application
							case 2: app = arr[count];
									break;
							//get call type
							case 3:	type = arr[count];
									break;
							default: 
								break;
							}
						}
						
						String relatedAsn = "";
						if (m_hasAsnRights)
							relatedAsn = getRelatedAsnString(name);
						// Without agent rights the column shows "...". Without assignment rights
						// it stays empty.
						String relatedAgents = "...";
						if (m_hasAgentRights)
							relatedAgents = getRelatedAgentString(name, polType);
						// Row layout read by update, the tooltip and compare: 0 type, 1 name, 2
						// version, 3 group, 4 application, 5 call type, 6 tree path, 7 related
						// assignments, 8 related agents. The last two are pipe-joined.
						String[] props = {polType, name, version, group, app, type, 
								parentPath, relatedAsn, relatedAgents};
						elements.add(props);
						
						// m_policyCount counts every row. Only exact mon and msg types are split
						// out, so the two sub-counts can sum to less than it.
						if (polType.equals(BMUI.type_mon))
							monCount += 1;
						else
							if (polType.equals(BMUI.type_msg))
								msgCount += 1;
						policyCount += 1;
					} 
					catch (Throwable e)
					{
						RTLogger.print(2, 
								"Error processing GTOL: "+o+". " +
								"Policy can be already deleted from server, " +
								"but remains in policyGroup.xml file");
					} 
				}
				
			}
			// refresh the viewer to display new data
			// in the UI thread
			final int[] counts = {policyCount, msgCount, monCount};
			UIJob job = new UIJob("Refresh Policy Overview") {
				// postProcess runs from the job, so the viewer refresh has to be moved to the UI
				// thread. Errors from the refresh are dropped.
				public IStatus runInUIThread(IProgressMonitor monitor) 
				{
					m_elements = elements;
					m_policyCount = counts[0];
					m_msgCount = counts[1];
					m_monCount = counts[2];
					try {
						m_tableViewer.refresh();
					} catch (Throwable t) {
						//hide exception
					}
					return null;
				}
			};
			UIJobManager.getInstance().schedule(job);
		}
	}
	

	
	/**        
	 * Returns the elements to display in the table
	 * 
	 * @return The elements to be displayed in a String array.
	 */
	public Object[] getElements(Object inputElement)
	{	
		if (inputElement != null && inputElement instanceof String
			&& ((String)inputElement).equals(REFRESH))				
		{
			// The request runs asynchronously, so this call returns the just-emptied list. The
			// rows appear only when processResponse schedules a viewer refresh.
			getPolicyDetailsFromServer();
		}
		return m_elements.toArray();
	}
	
	
	public void dispose()
	{
	}
	
	
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
	}
	
	
	/**
	 * This Label Provider manages the displayed
	 * in the Policy Overview table
	 */
	public CellLabelProvider labelProvider = new CellLabelProvider()
	{
	   	//	TOOLTIPS
		public String getToolTipText(Object element) 
		{
		    String htmlStr = null;
		    if (element instanceof String[])
		    {
				String[] item = (String[])element;
				String polType = item[0];
				if (polType.equals(BMUI.type_mon))
					polType = "Monitor";
				else
					if (polType.equals(BMUI.type_msg))
						polType = "Indication";
				String polName = item[1];
				String version = item[2];  
				String group   = item[3];  
				String application = item[4]; 
				String callType =  item[5]; 
				String parentPath = item[6];
				// "/root/Policies/" is 15 characters long, so "/root/Policies/A/B" is shown as
				// "A/B". Other paths are shown unchanged.
				if (parentPath.startsWith("/root/Policies/"))
						parentPath = parentPath.substring(15);
				
				String relAgents = "";
				String relAssign = "";
				
				// create the string for related assignments and agents
				// get all related Assignments/Agents from the related TV elements
				for (int i = 0; i < m_elements.size(); i++)
				{
					String[] elem = m_elements.get(i);
					// The tooltip looks up the related lists by policy name. If names repeat, the
					// last matching row wins. Pipes become <br> so each entry gets its own line.
					if (elem[1].equals(polName))
					{
						relAssign = elem[7].replace("|","<br>");
						relAgents = elem[8].replace("|","<br>");
					}
				}

			    htmlStr = "<html><body bgcolor='#FFFFE1'>";
			    htmlStr += "<table border='0' cellspacing='0' cellpadding='0'>";
			    // name
			    htmlStr += "<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>" + "Name:"
				           + "</font></td>";
			    htmlStr += "<td nowrap ><font face='Arial' size='1' color='#000000'><b>" + polName
				      + "</b></font></td></tr>";
				// type
			    htmlStr += "<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>" + "Type:"
				        + "</font></td>";
			    htmlStr += "<td nowrap ><font face='Arial' size='1' color='#000000'><b>" + polType
				      + "</b></font></td></tr>";
			    // version
			    htmlStr += "<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>" + "Version:"
				        + "</font></td>";
			    htmlStr += "<td nowrap ><font face='Arial' size='1' color='#000000'><b>" + version
				      + "</b></font></td></tr>";
			    //group
				htmlStr += "<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>" + "Group:"
				        + "</font></td>";
				htmlStr += "<td nowrap ><font face='Arial' size='1' color='#000000'>" + group
			          + "</font></td></tr>";
				//application
				htmlStr += "<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>" + "Application:&nbsp;&nbsp;"
				        + "</font></td>";
				htmlStr += "<td nowrap ><font face='Arial' size='1' color='#000000'>" + application
			          + "</font></td></tr>";
				//call type
				htmlStr += "<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>" + "CallType:"
				        + "</font></td>";
				htmlStr += "<td nowrap ><font face='Arial' size='1' color='#000000'>" + callType
			          + "</font></td></tr>";
				// parent path
				htmlStr += "<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>" + "Tree Path:"
				        + "</font></td>";
				htmlStr += "<td nowrap ><font face='Arial' size='1' color='#000000'>" + parentPath
			          + "</font></td></tr>";
				// related assignments
				htmlStr += "<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>" + "Rel. Assign:&nbsp;&nbsp;"
			        + "</font></td>";
				htmlStr += "<td nowrap ><font face='Arial' size='1' color='#000000'>" + relAssign
		          + "</font></td></tr>";
				// realted agents
				htmlStr += "<tr valign='top'><td nowrap ><font face='Arial' size='1' color='#000000'>" + "Rel. Agents:"
			        + "</font></td>";
				htmlStr += "<td nowrap ><font face='Arial' size='1' color='#000000'>" + relAgents
		          + "</font></td></tr>";
				
			    htmlStr += "</table>";
			    htmlStr += "</body></html>";

				

				return htmlStr;
		    }
		    // Non-row elements get null, which means no tooltip.
		    return htmlStr;
		}
		
		public Point getToolTipShift(Object object) {
			return new Point(3, 3);
		}

	
		// Tooltip timings are in milliseconds: 50 ms before showing, and 9999999 ms (about 2.8
		// hours) displayed.
		public int getToolTipDisplayDelayTime(Object object) {
			return 50;
		}

	
		public int getToolTipTimeDisplayed(Object object) {
			return 9999999;
		}
		
		public void update(ViewerCell cell)
		{
			// The type column shows only an image. The other columns show only text, and this
			// empty default is used if the index matches no case.
			String result = "";
			Image image = null;
			String[] item = null;
			int columnIndex =  cell.getColumnIndex();

			if (!(cell.getElement() instanceof String[]))
				return;
			item = (String[])cell.getElement();

			switch (columnIndex)
			{
			// policy type
			case 0: 
			{
				String type = item[0];
				image = BMUI.IMAGE_MAP.get(type);
				break;
			}
			// policy name
			case 1: 
				result = item[1];
				break;
			// version
			case 2:	
				result = item[2];
				break;
			// group
			case 3:	
				result = item[3];
				break;
			//application
			case 4: 
				result = item[4];
				break;
			//call type
			case 5: 
				result = item[5];
				break;
			// parent path
			case 6:
			{
				result = item[6];
				if (result.startsWith("/root/Policies/"))
					result = result.substring(15);
				break;
			}
			case 7:
			{
				String[] strList = {};
				// The value is chosen by the header text, not the index, so columns 7 and 8 each
				// show whichever related list their header names.
				String colName = m_tableViewer.getTable().getColumn(columnIndex).getText();
				// if Related Assignmnets column 
				if (colName.equals(PolicyOverviewTableProvider.COL_RELATED_ASN))
				{
					if (item[7].length() > 0)
						strList = item[7].split("\\Q|\\E");
				}
				// if Related Agents column 
				else 
					if (colName.equals(PolicyOverviewTableProvider.COL_RELATED_AGENTS)
					&&(item[8].length() > 0))
						strList = item[8].split("\\Q|\\E");
				// split string based on Pipe character

				// how many lines to be displayed
				int count = strList.length;
				// At most MAX_LINES entries are shown. Empty entries are skipped but still use up
				// a slot: "a||b|c" shows only "a\nb", and "a|b|c|d" shows "a\nb\nc".
				if (strList.length > MAX_LINES)
				{
					count = MAX_LINES;
				}
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < count; i++)
				{
					if (strList[i].length() == 0)
						continue;
					sb.append(strList[i]).append('\n');
				}
				result = sb.toString();
				if (result.endsWith("\n"))
					result = result.substring(0, result.length()-1);
				break;
			}
			case 8:
			{
				String[] strList = {};
				String colName = m_tableViewer.getTable().getColumn(columnIndex).getText();
				// if Related Assignmnets column 
				if (colName.equals(PolicyOverviewTableProvider.COL_RELATED_ASN))
				{
					if (item[7].length() > 0)
						strList = item[7].split("\\Q|\\E");
				}
				// if Related Agents column 
				else 
					if (colName.equals(PolicyOverviewTableProvider.COL_RELATED_AGENTS)
					&&(item[8].length() > 0))
						strList = item[8].split("\\Q|\\E");
				// split string based on Pipe character

				// how many lines to be displayed
				int count = strList.length;
				if (strList.length > MAX_LINES)
				{
					count = MAX_LINES;
				}
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < count; i++)
				{
					if (strList[i].length() == 0)
						continue;
					sb.append(strList[i]).append('\n');
				}
				result = sb.toString();
				if (result.endsWith("\n"))
					result = result.substring(0, result.length()-1);
				break;
			}
			}

			cell.setText(result);
			cell.setImage(image);
		}
		

			
	};

	public Map<String, String[]> getPolicyDetails() {	
		return m_policyDetails;
	}	
	
	public int getPolicyCount()
	{
		return m_policyCount;
	}
		
	public int getMsgCount()
	{
		return m_msgCount;
	}
	
	public int getMonCount()
	{
		return m_monCount;
	}

	/**
	 * Creates the list of pending assignments from the Assignment list.
	 * All the assignments having a lock are added to the list. 
	 */
	public static ArrayList<String> getPendingAssingments()
	{
		ArrayList<String> pendingASN = new ArrayList<String>();
		GAssignments gAssignments = Repository.getInstance().getAllAssignments();
		List<Assignment> pendingElements = gAssignments.getPendingAssignments();
	
		for (int i = 0; i < pendingElements.size(); i++)
		{
			Assignment asn = pendingElements.get(i);
			// Only assignments with lock value 1 are listed. Each entry is "name|agentID".
			if (asn.getLock() == 1)
			{
				pendingASN.add(asn.getName() + "|" + asn.getAgentID());
			}
		}
		return pendingASN;
	}
	
	/**
	 * Returns the list of assignments related to a policy.
	 * It returns a string containing the names of all assignments related to
	 * this policy; the names of the assignments are separated by pipe "|"
	 * 
	 * @param policyName The name of the policy tested for related assignments
	 * @return String  containing the assignment names separated by pipe "|"
	 */
	private String getRelatedAsnString(String policyName)
	{
		StringBuffer asnStr = new StringBuffer();
		ArrayList<String> asn = getRelatedAssignments(policyName);
		for (int i = 0; i < asn.size(); i++)
		{
			// The separator goes only between names, so [X, Y] gives "X|Y".
			if (i > 0)
				asnStr.append("|");
			asnStr.append(asn.get(i));
		}
		
		// remove a leading separator
		if (asnStr.length() > 0 && asnStr.charAt(0) == '|')
			asnStr.deleteCharAt(0);
		
		return asnStr.toString();
	}
	
	/**
	 * Returns the list of agents related to a policy.
	 * It returns a string containing all agents related to
	 * this policy, separated by pipe "|"
	 * 
	 * @param policyName The name of the policy tested for related agents
	 * @param policyType The type of the policy
	 * @return String  containing the agents separated by pipe "|"
	 */
	private String getRelatedAgentString(String policyName, String policyType)
	{
		StringBuffer agentStr = new StringBuffer();
		ArrayList<AgentCard> agents = getRelatedAgentCards(policyName, policyType);
		if(agents == null)
    		return "";
    	
    	for (int i = 0; i < agents.size(); i++)
		{
			// Every agent is prefixed with "|", so [A, B] builds "|A|B", and the leading pipe is
			// removed below to give "A|B". Agents are written using their string form.
			agentStr.append("|").append(agents.get(i));
		}
		// remove the leading separator
		if (agentStr.length() > 0 && agentStr.charAt(0) == '|')
			agentStr.deleteCharAt(0);
		
		return agentStr.toString();
	}
	
	
	/**
	 * Returns the related Assignments of this Policy
	 * 
	 * @param policyName which is used
	 * @return ArrayList which contains the Asn.names
	 */
	static public ArrayList<String> getRelatedAssignments(String policyName)
	{
		ArrayList<String> relatedAsn = new ArrayList<String>();
		// store all Assignments, which uses this Policy
		if (AssignmentListView.getInstance() == null)
			return relatedAsn;
		List<GroupTreeObject> elem = AssignmentListView.getInstance().m_assignmentROOT.getElements();
		if (elem != null && elem.size() > 0)
		{
			// Only the children of the first top-level element are searched.
			GroupTreeObject root = elem.get(0);
			List<GroupTreeObject> assignments = root.getElements(); 
			// loop through all assignments and
			// if assignment contains this policy, add it to the list
			for (int i = 0; i < assignments.size(); i++)
			{
				Object o = assignments.get(i);
				// Only non-leaf assignment objects of policy-assignment type are checked. A match
				// on either a "mon" or a "msg" element counts, and each assignment name is added
				// once.
				if (o instanceof GroupTreeObject && !(o instanceof GroupTreeObjectLast))
				{
					GroupTreeObject asnGTO = (GroupTreeObject)o;
					if (!asnGTO.getTreeObject().getType().equals(BMUI.type_assignment_pol))
						continue;
					if ((asnGTO.findElement(policyName, "mon") != null
						|| asnGTO.findElement(policyName, "msg") != null)
						&& !relatedAsn.contains(asnGTO.getName()))
						relatedAsn.add(asnGTO.getName());
				}
			}
		}
		return relatedAsn;
	}
	
	static public ArrayList<AgentCard> getRelatedAgentCards(String policyName, String policyType)
	{
		Map<AgentCard, Object> relatedAgentMap = Repository.getInstance().getAllAssignments().getAllRelatedAgents(policyName, policyType);
		ArrayList<AgentCard> relatedAgents = new ArrayList<AgentCard>();
		
		// A null map from the repository yields an empty list, so callers always receive a list.
		if(relatedAgentMap != null)
			relatedAgents = new ArrayList<AgentCard>(relatedAgentMap.keySet());
		return relatedAgents;
	}
	
	/*****************************************************
	 * 						SORTER
	 *****************************************************/
	
	public int compare(Viewer viewer, Object e1, Object e2)
    {
		return compare(e1, e2);
    }
		
	public int compare(Object e1, Object e2) 
	{
		int returnValue = 0;
		String p1Str = "";
		String p2Str = "";
		// Both elements must be row arrays, or the cast fails.
		String[] p1_item = (String[])e1;
		String[] p2_item = (String[])e2;
	
		// Columns are matched by reference (==), not by equals, so setConfig must receive one of
		// the COL_ constants themselves. Any other string matches no branch, leaves returnValue at
		// 0, and makes every row compare equal.
		if (column == PolicyOverviewTableProvider.COL_POLICY_TYPE)
		{
			p1Str = p1_item[0];
			p2Str = p2_item[0];
			returnValue = p1Str.compareToIgnoreCase(p2Str);
		}
		else
		if (column == PolicyOverviewTableProvider.COL_POLICY_NAME)
		{
			p1Str = p1_item[1];
			p2Str = p2_item[1];
			returnValue = p1Str.compareToIgnoreCase(p2Str);
		}
		else
		if (column == PolicyOverviewTableProvider.COL_VERSION)
		{
			p1Str = p1_item[2];
			p2Str = p2_item[2];
				// Version is compared case-sensitively and as text, so "10" sorts before "9".
				returnValue = p1Str.compareTo(p2Str);
		}
		else
		if (column == PolicyOverviewTableProvider.COL_GROUP)
		{
			p1Str = p1_item[3];
			p2Str = p2_item[3];
			returnValue = p1Str.compareToIgnoreCase(p2Str);
		}
		else
		if (column == PolicyOverviewTableProvider.COL_APPLICATION)
		{
			p1Str = p1_item[4];
			p2Str = p2_item[4];
			returnValue = p1Str.compareToIgnoreCase(p2Str);
		}
		else
		if (column == PolicyOverviewTableProvider.COL_TYPE)
		{
			p1Str = p1_item[5];
			p2Str = p2_item[5];
			returnValue = p1Str.compareToIgnoreCase(p2Str);
		}
		else
		if (column == PolicyOverviewTableProvider.COL_PATH)
		{
			p1Str = p1_item[6];
			p2Str = p2_item[6];
			returnValue = p1Str.compareToIgnoreCase(p2Str);			
		}
		else
		if (column == PolicyOverviewTableProvider.COL_RELATED_ASN)
		{
			p1Str = p1_item[7];
			p2Str = p2_item[7];
			returnValue = p1Str.compareToIgnoreCase(p2Str);
		}
		else
		if (column == PolicyOverviewTableProvider.COL_RELATED_AGENTS)
		{
			p1Str = p1_item[8];
			p2Str = p2_item[8];
			returnValue = p1Str.compareToIgnoreCase(p2Str);
		}
			
		// SWT.DOWN reverses the order. The constructor starts with name ascending (SWT.UP).
		if (dir == SWT.DOWN)
			returnValue *= -1;

		return returnValue;
	}

	public void sort(Viewer viewer, Object[] elements)
	{
		// This class is the comparator. Arrays.sort on objects is stable, so rows that compare
		// equal keep their incoming order.
		Arrays.sort(elements, this);
	}

	public boolean equals(Object a, Object b) 
	{
		// Leaf tree objects are equal by name, so distinct instances with the same name count as
		// one element. hashCode below uses the name too, so it stays consistent with this.
		if (a instanceof GroupTreeObjectLast && b instanceof GroupTreeObjectLast)
		{
			return (a == null ? b == null : ((GroupTreeObjectLast)a).getName().equals(
					((GroupTreeObjectLast)b).getName()));
		}
		return (a == null ? b == null : a.equals(b));
	}

	
	public int hashCode(Object element) 
	{
		// Matches equals: a leaf hashes by its name, anything else by its own hashCode.
		if (element instanceof GroupTreeObjectLast)
			return ((GroupTreeObjectLast)element).getName().hashCode();
		else
			return element.hashCode();
	}
	
}
