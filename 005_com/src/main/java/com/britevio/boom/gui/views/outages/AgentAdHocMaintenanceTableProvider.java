package com.britevio.boom.gui.views.outages;

import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.engine.UIJobManager;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.ctrl.sc.in.ScDeleteAgentOutagePolicy;
import com.britevio.ctrl.sc.in.ScEnableAgentOutagePolicy;
import com.britevio.ctrl.sc.in.ScGetAgentServerPolicies;
import com.britevio.shared.Interval;
import com.britevio.shared.ext.AgentOutagePolicy;
import com.britevio.shared.ext.ServerPolicyStatus;
import com.britevio.shared.ext.ServerPolicyTemplate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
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
import org.eclipse.swt.graphics.Image;

/**
 * Content and label provider for the agent ad hoc maintenance table; it also loads, enables, disables and deletes the policies.
 */
public class AgentAdHocMaintenanceTableProvider extends CellLabelProvider implements IElementComparer, IStructuredContentProvider, ICmdPostProcess, IServerPolicyStatusProvider {
	public static final String COL_POLICY_ID = "ID";
	public static final String COL_AGENT = "Agent";
	public static final String COL_ENABLED = "Enabled";
	public static final String COL_ENABLEDBY = "Enabled by";
	public static final String COL_DISABLEDBY = "Disabled by";
	public static final String COL_ACTIVE = "Active";
	public static final String COL_ACTION = "Action";
	public static final String COL_POSTACTION = "PostAction";
	public static final String COL_START = "Start Time";
	public static final String COL_INTERVAL = "Interval";
	public static final String COL_EXPEXTED_END = "Expected End";
	public static final String COL_IS_END_TIME = "End Time";
	public static final String COL_FILTERS = "Filters";
	
	/**
	 * These indices must match the order in which the table columns are created, because update()
	 * dispatches on cell.getColumnIndex().
	 */
	public static final int COL_POLICY_ID_INT = 0;
	public static final int COL_AGENT_INT = 1;
	public static final int COL_ENABLED_INT = 2;
	public static final int COL_ENABLEDBY_INT = 3;
	public static final int COL_DISABLEDBY_INT = 4;
	public static final int COL_ACTIVE_INT = 5;
	public static final int COL_ACTION_INT = 6;
	public static final int COL_POSTACTION_INT = 7;
	public static final int COL_START_INT = 8;
	public static final int COL_INTERVAL_INT = 9;
	public static final int COL_EXPEXTED_END_INT = 10;
	public static final int COL_IS_END_TIME_INT = 11;
	public static final int COL_FILTERS_INT = 12;
	
	// Keeps a list of the server policies. Along with their filters.
	volatile List<AgentOutagePolicy> m_serverPolicies = new LinkedList<AgentOutagePolicy>();
	
	// The status information for each policy, keyed by policy ID.
	volatile Map<String, ServerPolicyStatus> m_serverPoliciesStatus = new HashMap<String, ServerPolicyStatus>();
	
	// The host table
	TableViewer m_table = null;
	
	/**
	 * The constructor with the attached table to handle
	 */
	public AgentAdHocMaintenanceTableProvider(TableViewer table) {
		m_table = table;
	}

	/**
	 * Comparator method needed for indicating two server policies same/different.
	 */
	public boolean equals(Object left, Object right) {
		// Null-safe equality that delegates to the element's own equals().
		return left == null ? right == null : left.equals(right);
	}
	
	/**
	 * Returns the hash value of the element.
	 */
	public int hashCode(Object element) {
		// The element must be non-null here.
		return element.hashCode();
	}
	
	/**
	 * Returns the server policies shown in the table.
	 * 
	 * @param inputElement The input element (ignored)
	 * @return The server policy collection in form of an object array
	 */
	public Object[] getElements(Object inputElement) {
		// The input element is ignored. setInput(getElements(null)) just shows a copy of the
		// current m_serverPolicies.
		return m_serverPolicies.toArray();
	}
	
	/**
	 * Empty implementation. Required when IStructuredContentProvider is implemented
	 */
	public void dispose() { }

	/**
	 * Empty implementation. Required when IStructuredContentProvider is implemented
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { }

	/**
	 * Used per cell to set the text and image in the table. Details: {@link #getText(int, AgentOutagePolicy)}
	 * 
	 * @param cell A specific table cell.
	 */
	public void update(ViewerCell cell) {
		AgentOutagePolicy sp = (AgentOutagePolicy)cell.getElement();
		cell.setText(getText(cell.getColumnIndex(), sp));
		// The status is looked up by policy ID. A policy without a status entry gets no image.
		cell.setImage(getImage(cell.getColumnIndex(), m_serverPoliciesStatus.get(sp.getID())));
	}
	
	public Image getImage(int colindex, ServerPolicyStatus sps) {
		Image image = null;
		
		if(sps != null) {
			switch(colindex) {
	    		case COL_ENABLED_INT:
	    			image = sps.m_enabled ? BMUI.IMAGE_ACCEPT_GREEN : BMUI.IMAGE_CANCEL_ROUND;
	    			break;
	    		case COL_ACTIVE_INT:
	    			image = sps.m_active ? BMUI.IMAGE_ACCEPT_GREEN : BMUI.IMAGE_CANCEL_ROUND;
	    			break;
	    		default:
	    			break;
			}			
		}
    	
    	return image;
	}
	
	/**
	 * Defines the text in the requesting cell of the {@link #update(ViewerCell)}.
	 * 
	 * @param colindex The screen GUI column index
	 * @param sp The policy of interest to convert to a human readable form
	 */
    public String getText(int colindex, AgentOutagePolicy sp) {
    	ServerPolicyStatus sps = m_serverPoliciesStatus.get(sp.getID());
    	
         String label;
         // A new formatter per call means no SimpleDateFormat instance is shared; the class is not
         // thread-safe.
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

         label = "";
         if(sps == null && colindex >= COL_ENABLED_INT && colindex <= COL_ACTIVE_INT) return label;
         switch(colindex) {
	 		case COL_POLICY_ID_INT:
	 			label = sp.getID();
	 			break;
	 		case COL_AGENT_INT:
	 			String agentID = sp.getAgentID();
	 			AgentCard ac = Repository.getInstance().getAgentCard(agentID);
	 			
	 			// For an agent without an AgentCard the raw agent ID is shown.
	 			if(ac == null) { label = agentID; break; }
	 			
	 			label = ac.toString();
	 			break;
	 		case COL_ENABLED_INT:
    			label = sps.m_enabled ? "enabled" : "disabled";
    			break;
     		case COL_ENABLEDBY_INT:
    			label = sps.m_enabledBy;                           // The user who enabled the policy.
    			break;
     		case COL_DISABLEDBY_INT:
    			label = sps.m_disabledBy;                          // The user who disabled the policy.
    			break;
     		case COL_ACTIVE_INT:
    			label = sps.m_active ? "active" : "inactive";
    			break;
	 		case COL_ACTION_INT:
	 			label = ServerPolicyTemplate.getActionLabel(sp.getAction());
	 			break;
	 		case COL_POSTACTION_INT:
	 			label = ServerPolicyTemplate.getActionLabel(sp.getPostAction());
	 			break;
	 		case COL_START_INT:
                 // A start of zero or less means unset and is shown as "-".
                 if(sp.getTimeInterval().getFirstStart() > 0) {
                     label = sdf.format(new Date(sp.getTimeInterval().getFirstStart()));
                 } else {
                	 label = "-";
                 }
				break;
	 		case COL_INTERVAL_INT:
				// Intervals are in milliseconds and are converted to seconds here, e.g. 3600000
				// gives 3600. Long.MAX_VALUE marks an unlimited interval.
				if(sp.getTimeInterval().getInterval() > 0 && sp.getTimeInterval().getInterval() < Long.MAX_VALUE) {
			        Interval ivl = Interval.getSimpleInterval((int)(sp.getTimeInterval().getInterval() / 1000));
			        label = ivl.toString();
			    } else if(sp.getTimeInterval().getInterval() == Long.MAX_VALUE) {
				    // The same infinity sign as AbstractMaintenanceDetailsComposite.INFINITY.
				    label = "\u221E";
				} else {
		           	 label = "-";
				}
				break;
	 		case COL_EXPEXTED_END_INT:
	            // The expected end is first start + duration, e.g. a duration of 7200000 ms ends
	            // two hours after the start. A Long.MAX_VALUE duration shows "-" and is never
	            // added.
	            if(sp.getExpectedDuration() > 0 && sp.getExpectedDuration() != Long.MAX_VALUE) {
	                long end = sp.getTimeInterval().getFirstStart();
	                end += sp.getExpectedDuration();
	    			label = sdf.format(new Date(end));
	             } else {
	            	 label = "-";
	             }
				break;
	 		case COL_IS_END_TIME_INT:
	            if(sp.getIsEndTime() > 0) {
	            	label = sdf.format(new Date(sp.getIsEndTime()));
	            } else {
	            	label = "-";
	            }
				break;
	 		case COL_FILTERS_INT:
	            String fstr = sp.getFiltersAsString();
	            // Remove trailing \n, if there.
	            if(fstr.endsWith("\n")) {
	            	fstr = fstr.substring(0, fstr.length() - 1);
	            }
	            // Make the \n a " & ".
	            label = fstr.replace("\n", " & ");
	            break;
	 		default:
	 			break;
        }
         
		 return label;
    }
    
    /**
     * Requests all agent server policies asynchronously; the result is passed to the table viewer in {@link #postProcess(ServerClient)}.
     */
    public void reloadData() {
		// This call returns at once; the results arrive in postProcess().
		ScGetAgentServerPolicies sc = new ScGetAgentServerPolicies(Repository.getInstance());
		sc.addCmdPostProcess(this);
	    sc.start();
    }

	/**
	 * Called when a server command completed. A successful policy load replaces the stored policies (only those whose
	 * agent is known) and refreshes the table. Any other command triggers a reload and shows an error on failure.
	 * 
	 * @param client The completed {@link ServerClient} (needed to access server error or exception pass through)
	 */
	@Override
	public void postProcess(ServerClient client) {
		// Both the load command and the enable/disable/delete commands report here. Only the load
		// fills the data; the others trigger a reload.
		if(client instanceof ScGetAgentServerPolicies) {
		    ScGetAgentServerPolicies sc = (ScGetAgentServerPolicies)client;

		    // Reload current tables.
		    if (sc.isSuccess()) {
		    	// The lists are replaced only on success, so a failed load keeps the previous rows.
		    	List<AgentOutagePolicy> policies = new LinkedList<AgentOutagePolicy>();
		    	Map<String, ServerPolicyStatus> statuses = new HashMap<String, ServerPolicyStatus>();
		    	
		    	for(AgentOutagePolicy ap : sc.getServerPolicies()) {
		    		// Skip policies of unknown agents.
	    		    if(Repository.getInstance().getAgentCard(ap.getAgentID()) != null) {
	    		    	ServerPolicyStatus status = sc.getStatuses().get(ap.getID());

	    		    	policies.add(ap);
	    		    	statuses.put(ap.getID(), status);
	    		    }
		    	}
		    	m_serverPolicies = policies;
		    	m_serverPoliciesStatus = statuses;
		    	
		    	// Method to set data to table has to be done in SWT thread context.
				UIJob uj = new UIJob("SePolRefresh") {  // create a new job ..
					public IStatus runInUIThread(IProgressMonitor monitor) { // ... with a runnable
						// getElements(null) copies the policy list at the time the job runs on the
						// UI thread.
						m_table.setInput(getElements(null));       // Reload table data
						return null;
					}
				}; UIJobManager.getInstance().schedule(uj);          // Schedule job, returns immediately
		    }
	    } else {
	        // Reload current tables.
	    	reloadData();
	
	    	// Show error window to user.
	    	if(!client.isSuccess()) {
	    		new ShowMessageBox("Error", client.getLastException().getMessage(), 1);
	    	}
	    }
	}

	/**
	 * Enables the policies with the given IDs.<br />
	 * The implicit reload (asynchronous) is performed upon success or reported as exception when operation failed.
	 * 
	 * @param ids The unique IDs of the server policies to enable
	 */
	public void enablePolicies(List<String> ids) {
		ScEnableAgentOutagePolicy sc = new ScEnableAgentOutagePolicy(Repository.getInstance(), ids, true, "");
		sc.addCmdPostProcess(this);
	    sc.start();
	}

	/**
	 * Disables the policies with the given IDs.<br />
	 * The implicit reload (asynchronous) is performed upon success or reported as exception when operation failed.
	 * 
	 * @param ids The unique IDs of the server policies to disable
	 */
	public void disablePolicies(List<String> ids, int overridePostAction) {
		ScEnableAgentOutagePolicy sc = new ScEnableAgentOutagePolicy(Repository.getInstance(), ids, false, "", overridePostAction);
		sc.addCmdPostProcess(this);
	    sc.start();
	}
	
	/**
	 * Deletes the server policies with the given IDs.<br />
	 * The implicit reload (asynchronous) is performed upon success or reported as exception when operation failed.
	 * 
	 * @param ids The unique IDs of the server policies to delete
	 */
	public void deletePolicy(List<String> ids) {
		ScDeleteAgentOutagePolicy sc = new ScDeleteAgentOutagePolicy(Repository.getInstance(), ids, null);
		sc.addCmdPostProcess(this);
	    sc.start();
	}

	/**
	 * Returns the {@link ServerPolicyStatus} for a specific policy.
	 * 
	 * @param id The policy identifier from the list in {@link #m_serverPolicies} for which the status is needed
	 */
	public ServerPolicyStatus getServerPolicyStatus(String id) {
		// Returns null for IDs that were not loaded, including policies of agents without an
		// AgentCard.
		return m_serverPoliciesStatus.get(id);
	}

}
