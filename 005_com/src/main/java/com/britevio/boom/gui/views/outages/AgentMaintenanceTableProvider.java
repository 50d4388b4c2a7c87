/*
 * Serves as the content provider, the cell label provider and the element comparer for a table of
 * outage policies. The policies belong either to the master server (an empty m_server) or to a
 * named slave server, and they are read from the shared OutagePoliciesManager. order() moves rows
 * locally and records the pending order as policy IDs in m_newOrder. While that list is non-empty,
 * getElements shows rows in that order and merges in policies added or removed on the server.
 * saveOrder sends the order, and postProcess, registered on each command this class starts,
 * refreshes the table, clears the pending order or shows errors.
 */
package com.britevio.boom.gui.views.outages;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.engine.UIJobManager;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.ctrl.sc.in.ScDeleteServerPolicy;
import com.britevio.ctrl.sc.in.ScEnableServerPolicy;
import com.britevio.ctrl.sc.in.ScGetServerPolicies;
import com.britevio.ctrl.sc.in.ScSetServerPoliciesOrder;
import com.britevio.ctrl.sc.in.ScSetServerPoliciesOrderSlave;
import com.britevio.shared.Interval;
import com.britevio.shared.ext.OutagePolicy;
import com.britevio.shared.ext.ServerPolicyStatus;
import com.britevio.shared.ext.ServerPolicyTemplate;
import com.britevio.shared.ext.TimeMask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

public class AgentMaintenanceTableProvider  extends CellLabelProvider implements IElementComparer, IStructuredContentProvider, ICmdPostProcess, IServerPolicyStatusProvider
{
	public static final String COL_POLICY_ID 		= "ID";
	public static final String COL_POLICY_NAME 		= "Name";
	public static final String COL_ENABLED 			= "Enabled";
	public static final String COL_ENABLEDBY 		= "Enabled by";
	public static final String COL_DISABLEDBY 		= "Disabled by";
	public static final String COL_ACTIVE 			= "Active";
	public static final String COL_ACTION 			= "Action";
	public static final String COL_POSTACTION 		= "PostAction";
	public static final String COL_FILTERS 			= "Filters";
	public static final String COL_START 			= "Start Time";
	public static final String COL_IS_ENABLE_TIME	= "Enabled Time";
	public static final String COL_INTERVAL 		= "Interval";
	public static final String COL_EXPEXTED_END 	= "Expected End";
	public static final String COL_IS_END_TIME	 	= "End Time";
	public static final String COL_SCHEDULE 		= "Schedule";
	public static final String COL_DESCRIPTION 	= "Description";
	
	/**
	 * These are the column indexes that update switches on. They must match the order in which the
	 * table's columns are created; for example, Filters is 14 and Enabled Time is 15, even though
	 * their name constants are listed in a different order.
	 */
	public static final int COL_POLICY_ID_INT 		= 0;
	public static final int COL_POLICY_NAME_INT 	= 1;
	public static final int COL_ENABLED_INT 		= 2;
	public static final int COL_ENABLEDBY_INT 		= 3;
	public static final int COL_DISABLEDBY_INT 		= 4;
	public static final int COL_ACTIVE_INT 			= 5;
	public static final int COL_ACTION_INT 			= 6;
	public static final int COL_POSTACTION_INT 		= 7;
	public static final int COL_START_INT 			= 8;
	public static final int COL_INTERVAL_INT 		= 9;
	public static final int COL_EXPEXTED_END_INT 	= 10;
	public static final int COL_IS_END_TIME_INT		= 11;
	public static final int COL_SCHEDULE_INT 		= 12;
	public static final int COL_DESCRIPTION_INT 	= 13;
	public static final int COL_FILTERS_INT 		= 14;
	public static final int COL_IS_ENABLE_TIME_INT	= 15;
	
	
	/**
	 * Holds the pending, unsaved row order as policy IDs. An empty list means there is no pending
	 * change, so the manager's order is shown and isNewOrderSaved returns true.
	 */
	List<String> m_newOrder = new ArrayList<String>();

	AbstractMaintenanceOverviewTab m_ctab = null;
	
	TableViewer m_table = null;
	
	/**
	 * An empty name selects the master server; saveOrder also treats null as the master.
	 */
	String m_server = "";
	
	public AgentMaintenanceTableProvider(TableViewer table, AbstractMaintenanceOverviewTab ctab) 
	{
		m_table = table;
		m_ctab = ctab;
	}
	
	public AgentMaintenanceTableProvider(TableViewer table, AbstractMaintenanceOverviewTab ctab, String slaveServer) 
	{
		this(table, ctab);
		
		m_server = slaveServer;
	}
	
	@Override
	public boolean equals(Object first, Object second) 
	{
		return first == null ? second == null : first.equals(second);
	}

	/**
	 * Assumes the element is non-null, unlike equals above.
	 */
	@Override
	public int hashCode(Object element) 
	{
		return element.hashCode();
	}

	@Override
	public Object[] getElements(Object inputElement) 
	{
		// Maps each pending ID back to its policy. An ID whose policy has been deleted maps to
		// null, and that null then makes the set comparison in checkAndMergeServerUpdate fail.
		if(m_newOrder.size() > 0){
			List<OutagePolicy> list = new LinkedList<OutagePolicy>();
			for(int i=0; i<m_newOrder.size(); i++)
				list.add(getOutagePolicy(m_newOrder.get(i)));	
			
			// If the merge changed m_newOrder, the list is rebuilt so that it matches the
			// corrected IDs.
			if(checkAndMergeServerUpdate(list)){
				list = new LinkedList<OutagePolicy>();
				for(int i=0; i<m_newOrder.size(); i++)
					list.add(getOutagePolicy(m_newOrder.get(i)));	
			}
			return list.toArray();
		}
		// With no pending order, rows appear in the manager's order.
		return OutagePoliciesManager.getInstance().getServerPolicies(m_server).toArray();
	}
	
	/**
	 * Compares the two lists only as sets, in both directions, so a pure reordering on the server
	 * goes unnoticed. Example: pending [B,A,C] against server [A,B,D]. retainAll leaves [B,A].
	 * Then D, at server index 2, is not less than the size 2, so it is appended, giving [B,A,D].
	 * In a second example, server [D,A,B] against pending [B,A] inserts D at index 0, giving
	 * [D,B,A]. The method returns true only when it changed m_newOrder.
	 */
	private boolean checkAndMergeServerUpdate(List<OutagePolicy> list)
	{
		boolean isNewOrderListChanged = false;
		List<OutagePolicy> m_serverPolicies = OutagePoliciesManager.getInstance().getServerPolicies(m_server);
		if(!list.containsAll(m_serverPolicies) || !m_serverPolicies.containsAll(list)){
			// change occurs - items added and/or removed
			isNewOrderListChanged = true;
			// remove eventually deleted items
			List<String> actualIDs = new LinkedList<String>();
			for(OutagePolicy op : m_serverPolicies)
				actualIDs.add(op.getID());
			m_newOrder.retainAll(actualIDs);
			// add eventually added items
			for(int i=0; i<m_serverPolicies.size(); i++){
				OutagePolicy op = m_serverPolicies.get(i);
				if(!m_newOrder.contains(op.getID())){
					// new item - insert at its server position, or append if beyond the current list
					if(i < m_newOrder.size()) m_newOrder.add(i, op.getID());
					else m_newOrder.add(op.getID());
				}
			}
		}
		return isNewOrderListChanged;
	}
	
	/**
	 * Searches the manager's list in order. It returns null for a null ID or an ID that is not
	 * found.
	 */
	public OutagePolicy getOutagePolicy(String id)
	{
		if(id != null)
			for(OutagePolicy op : OutagePoliciesManager.getInstance().getServerPolicies(m_server))
				if(op.getID().equals(id))
					return op;
		return null;
	}
	
	@Override
	public ServerPolicyStatus getServerPolicyStatus(String id) 
	{
		return OutagePoliciesManager.getInstance().getServerPolicyStatus(m_server, id);
	}

	@Override
	public void dispose() 
	{
		
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) 
	{
		
	}
	
	public void update(ViewerCell cell) 
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		OutagePolicy sp = (OutagePolicy)cell.getElement();
		
		String label = "";
		
		Image image = null;
		
		ServerPolicyStatus sps = getServerPolicyStatus(sp.getID());
		// Rows whose access is below ACCESS_EDIT_DELETE are drawn grey. When the status is null,
		// the Enabled, Enabled by, Disabled by and Active columns stay blank.
		if(sps != null && sps.m_access < ServerPolicyStatus.ACCESS_EDIT_DELETE)
			cell.setForeground(BMUI.color_darkGrey2);
		
		int colindex = cell.getColumnIndex();
		
		switch(colindex)
		{
		case COL_POLICY_ID_INT:
			label = sp.getID();
			break;
		case COL_POLICY_NAME_INT:
			label = sp.getName();
			break;
		case COL_ENABLED_INT:
			if(sps != null)
			{
				// A null label combined with an image shows only the green or red icon.
				label = null;
				image = sps.m_enabled ? BMUI.IMAGE_ACCEPT_GREEN : BMUI.IMAGE_CANCEL_ROUND;
			}
			break;
		case COL_ENABLEDBY_INT:
			if(sps != null)
				label = sps.m_enabledBy;
			break;
		case COL_DISABLEDBY_INT:
			if(sps != null)
				label = sps.m_disabledBy;
			break;
		case COL_ACTIVE_INT:
			if(sps != null)
			{
				label = null;
				image = sps.m_active ? BMUI.IMAGE_ACCEPT_GREEN : BMUI.IMAGE_CANCEL_ROUND;
			}
			break;
			
		case COL_ACTION_INT:
			label = ServerPolicyTemplate.getActionLabel(sp.getAction());
			break;
			
		case COL_POSTACTION_INT:
			label = ServerPolicyTemplate.getActionLabel(sp.getPostAction());
			break;
			
		case COL_START_INT:
			// A first start of zero or less is shown as "-".
			if(sp.getTimeInterval().getFirstStart() > 0)
			{
				label = sdf.format(new Date(sp.getTimeInterval().getFirstStart()));
			}
			else
			{
				label = "-";
			}
			break;
		case COL_IS_ENABLE_TIME_INT:
			if(sp.getIsEnableTime() > 0)
				label = sdf.format(new Date(sp.getIsEnableTime()));
			else
				label = "-";
			break;
		case COL_IS_END_TIME_INT:
			if(sp.getIsEndTime() > 0)
				label = sdf.format(new Date(sp.getIsEndTime()));
			else
				label = "-";
			break;
		case COL_INTERVAL_INT:
			// The interval is in milliseconds and is passed as whole seconds; for example, 90000
			// becomes 90. Long.MAX_VALUE means an unbounded interval and shows as the infinity
			// sign.
			if(sp.getTimeInterval().getInterval() > 0 && sp.getTimeInterval().getInterval() < Long.MAX_VALUE)
			{
				Interval ivl = Interval.getSimpleInterval((int)(sp.getTimeInterval().getInterval()/1000l)); 
				label = ivl.toString();
			}
			else if (sp.getTimeInterval().getInterval() == Long.MAX_VALUE)
			{
				label = "\u221E";
			}
			else
			{
				label = "-";
			}
				
			break;
		case COL_EXPEXTED_END_INT:
			// The expected end is computed only for a bounded interval without a time mask. For
			// example, a start of 1,000,000 and an interval of 3,600,000 give 4,600,000 ms. With a
			// time mask the cell stays blank, because the Schedule column shows the mask instead.
			if(sp.getTimeInterval().getInterval() != Long.MAX_VALUE
				&& sp.getTimeInterval().getTimeMask() == null)
			{
				long end = sp.getTimeInterval().getFirstStart() + sp.getTimeInterval().getInterval();
				label = sdf.format(new Date(end));
			}
			else
			{
				if(sp.getTimeInterval().getTimeMask() == null)
					label = "-";
			}
			
			break;
		case COL_SCHEDULE_INT:
			TimeMask timeMask = sp.getTimeInterval().getTimeMask();
			if(	timeMask != null )
				label = timeMask.getMask();
			else
				label = "-";
			break;
		case COL_DESCRIPTION_INT:
			label = sp.getDescription();
			break;
		case COL_FILTERS_INT:
			label = sp.getFilters().toString();
			break;
		}
		
		// The text and the image are both set on every call, so a null image clears any icon left
		// from earlier.
		cell.setText(label);
		cell.setImage(image);
	}
	
	public void reloadData()
	{
		// Registers this provider so that postProcess runs when the policy list returns. The
		// manager then performs the reload with this command.
		ScGetServerPolicies sc = new ScGetServerPolicies(Repository.getInstance());
		sc.addCmdPostProcess(this);
		OutagePoliciesManager.getInstance().reloadData(sc);
		
	}

	@Override
	public void postProcess(ServerClient client) 
	{
		if(client instanceof ScGetServerPolicies)
		{
			ScGetServerPolicies sc = (ScGetServerPolicies)client;
			if(sc.isSuccess())
			{
				// On a successful reload, the table input is rebuilt from getElements, so any
				// pending order is kept and merged with the new data.
				UIJob uj = new UIJob("SePolRefresh")
				{
					@Override
					public IStatus runInUIThread(IProgressMonitor monitor)
					{
						m_table.setInput(getElements(null));
						
						return null;
					}
				};
				UIJobManager.getInstance().schedule(uj);
			}
		}
		else if(client instanceof ScSetServerPoliciesOrder)
		{
			ScSetServerPoliciesOrder sc = (ScSetServerPoliciesOrder)client;
			if(sc.isSuccess())
			{
				UIJob uj = new UIJob("Bchk")
				{
					@Override
					public IStatus runInUIThread(IProgressMonitor monitor)
					{
						// After a successful save the pending order is discarded, and the tab
						// re-evaluates its buttons through checkButtons.
						m_newOrder.clear();
						m_ctab.checkButtons();
						return Status.OK_STATUS;
					}
				};
				UIJobManager.getInstance().schedule(uj);
			}
			else
			{
				new ShowMessageBox("Error", client.getLastException().getMessage(), 1);
			}
		}
		else if(client instanceof ScSetServerPoliciesOrderSlave)
		{
			ScSetServerPoliciesOrderSlave sc = (ScSetServerPoliciesOrderSlave)client;
			if(sc.isSuccess())
			{
				UIJob uj = new UIJob("Bchk")
				{
					@Override
					public IStatus runInUIThread(IProgressMonitor monitor)
					{
						m_newOrder.clear();
						m_ctab.checkButtons();
						return Status.OK_STATUS;
					}
				};
				UIJobManager.getInstance().schedule(uj);
			}
			else
			{
				new ShowMessageBox("Error", client.getLastException().getMessage(), 1);
			}
		}
		else
		{
			// Any other command, such as enable, disable or delete, triggers a reload even when it
			// fails. The error message is shown afterwards.
			reloadData();
			
			if(!client.isSuccess())
				new ShowMessageBox("Error", client.getLastException().getMessage(), 1);
		}
	}


	public void enablePolicies(List<String> ids) 
	{
		ScEnableServerPolicy sc = new ScEnableServerPolicy(Repository.getInstance(), ids, true, "");
		sc.addCmdPostProcess(this);
		sc.start();
	}

	public void disablePolicies(List<String> ids, int overridePostAction) 
	{
		// overridePostAction is passed to the server unchanged along with the disable request.
		ScEnableServerPolicy sc = new ScEnableServerPolicy(Repository.getInstance(), ids, false, "", overridePostAction);
		sc.addCmdPostProcess(this);
		sc.start();
	}
	
	public void deletePolicy(List<String> ids) 
	{
		ScDeleteServerPolicy sc = new ScDeleteServerPolicy(Repository.getInstance(), ids, null);
		sc.addCmdPostProcess(this);
		sc.start();
	}

	public void saveOrder(List<String> ids) 
	{
		// The master-server command is used when no slave server name is set; otherwise the slave
		// variant carries m_server.
		if(m_server == null || m_server.length() == 0)
		{
			ScSetServerPoliciesOrder sc = new ScSetServerPoliciesOrder(Repository.getInstance(), ids);
			sc.addCmdPostProcess(this);
			sc.start();
		}
		else
		{
			ScSetServerPoliciesOrderSlave sc = new ScSetServerPoliciesOrderSlave(Repository.getInstance(), ids, m_server);
			sc.addCmdPostProcess(this);
			sc.start();
		}
	}

	/**
	 * step is a relative offset, except that Integer.MAX_VALUE moves the row to the end and
	 * Integer.MIN_VALUE moves it to the start. On the first move, the pending list is seeded from
	 * the manager's current order. Example: with [A,B,C], order("C",-1) removes C at index 2 and
	 * inserts it at index 1, giving [A,C,B].
	 */
	public void order(String id, int step) 
	{
		if(m_newOrder.size() == 0)
		{
			for(ServerPolicyTemplate st : OutagePoliciesManager.getInstance().getServerPolicies(m_server))
				m_newOrder.add(st.getID());
		}
		int currentIndex = m_newOrder.indexOf(id);
		if(currentIndex >= 0)
		{
			String IDbkp = m_newOrder.remove(currentIndex);
			try
			{
				if(step == Integer.MAX_VALUE)
				{
					// move to end
					m_newOrder.add(id);
				}
				else if (step == Integer.MIN_VALUE)
				{
					// move to start
					if(m_newOrder.size() == 0)
						m_newOrder.add(id);
					else
						m_newOrder.add(0, id);
				}
				else
				{
					m_newOrder.add(currentIndex + step, id);
				}
			}
			catch (Throwable e)
			{
				// target index out of range - restore the previous position
				m_newOrder.add(currentIndex, IDbkp);
			}
			// The table is refreshed only when the ID was found in the pending list.
			m_table.setInput(getElements(null));
		}
	}
	
	
	public boolean isNewOrderSaved()
	{
		if(m_newOrder.size() == 0)
			return true;
		return false;
	}
	
	public void saveOrder()
	{
		// Sends the pending list itself. The list is cleared only when postProcess receives a
		// successful reply.
		saveOrder(m_newOrder);
	}
	
	public int getOutagePoliciesCount()
	{
		// Counts the manager's policies and ignores any pending order.
		return OutagePoliciesManager.getInstance().getServerPolicies(m_server).size();
	}
	
}
