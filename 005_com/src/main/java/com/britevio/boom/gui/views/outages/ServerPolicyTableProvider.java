/*
 * Feeds and labels the policy table for one server, reading policies from the ServerPolicyManager
 * cache and keeping a local, unsaved order of policy IDs while the user moves rows. reloadData
 * first checks whether the server supports the extended status command, then starts the matching
 * fetch through the manager. postProcess reacts to finished commands: it refreshes the table on
 * the UI thread after a fetch, clears the pending order once an order is saved, and fetches again
 * after enable, delete or other commands. order edits the pending ID list, getElements shows the
 * rows in that order merged with the latest cache, and saveOrder uploads the list.
 */
package com.britevio.boom.gui.views.outages;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.JobManager;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.engine.UIJobManager;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.ctrl.sc.in.ScDeleteModifyServerPolicy;
import com.britevio.ctrl.sc.in.ScEnableModifyServerPolicy;
import com.britevio.ctrl.sc.in.ScGetExtendedServerPolicies;
import com.britevio.ctrl.sc.in.ScGetModifyServerPolicies;
import com.britevio.ctrl.sc.in.ScSetExtendedServerPoliciesOrder;
import com.britevio.ctrl.sc.in.ScSetExtendedServerPoliciesOrderSlave;
import com.britevio.ctrl.sc.in.ScSetModifyServerPoliciesOrder;
import com.britevio.ctrl.sc.in.ScSetModifyServerPoliciesOrderSlave;
import com.britevio.ctrl.sc.in.ScValidateCmd;
import com.britevio.shared.ext.ExtendedServerPolicy;
import com.britevio.shared.ext.ModifyServerPolicy;
import com.britevio.shared.ext.ServerPolicyStatus;
import com.britevio.shared.ext.ServerPolicyTemplate;

import java.util.ArrayList;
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

public class ServerPolicyTableProvider extends CellLabelProvider 
	implements IElementComparer, IStructuredContentProvider,
	ICmdPostProcess, IServerPolicyStatusProvider
{
	public static final String	COL_POLICY_ID	  	  = "ID";
	public static final String	COL_POLICY_NAME		  = "Name";
	public static final String  COL_ENABLED           = "Enabled";
	public static final String  COL_ENABLEDBY         = "Enabled by";
	public static final String  COL_DISABLEDBY        = "Disabled by";
	public static final String	COL_FILTERS       	  = "Filters";
	public static final String  COL_DESCRIPTION       = "Description";
	public static final String  COL_SET_APP           = "Set Application";
	public static final String  COL_SET_GRP           = "Set Group";
	public static final String  COL_SET_OBJ           = "Set Object";
	public static final String  COL_SET_TXT           = "Set Text";
	public static final String  COL_SET_SEV           = "Set Severity";
	public static final String  COL_SET_HOST          = "Set Host";


	/**
	 * Column indexes compared with the viewer cell's column index in update.
	 */
	public static final int   	COL_POLICY_ID_INT 	  = 0;
	public static final int   	COL_POLICY_NAME_INT   = 1;
	public static final int   	COL_ENABLED_INT       = 2;
	public static final int   	COL_ENABLEDBY_INT     = 3;
	public static final int   	COL_DISABLEDBY_INT    = 4;
	public static final int   	COL_FILTERS_INT       = 5;
	public static final int   	COL_DESCRIPTION_INT   = 6;
	public static final int   	COL_SET_APP_INT       = 7;
	public static final int   	COL_SET_GRP_INT       = 8;
	public static final int   	COL_SET_OBJ_INT       = 9;
	public static final int   	COL_SET_TXT_INT       = 10;
	public static final int   	COL_SET_SEV_INT       = 11;
	public static final int   	COL_SET_HOST_INT      = 12;

	/**
	 * Pending order of policy IDs that has not been saved yet; while it is empty, the table shows
	 * the cache order.
	 */
	List<String> m_newOrder	= new ArrayList<String>();

	AbstractMaintenanceOverviewTab m_ctab = null;
	TableViewer	m_table = null;

	String m_server = ""; // empty means master-server

	/**
	 * Without a slave server argument, m_server stays empty, so the provider serves the master
	 * server's policies.
	 */
	public ServerPolicyTableProvider(TableViewer t, AbstractMaintenanceOverviewTab c)
	{
		m_table = t;
		m_ctab = c;
	}

	public ServerPolicyTableProvider(TableViewer t, AbstractMaintenanceOverviewTab c, String slaveServer)
	{
		this(t, c);
		m_server = slaveServer;
	}

	/**
	 * Elements compare by their own equals, and two nulls count as equal.
	 */
	public boolean equals(Object first, Object second)
	{
		return (first == null) ? (second == null) : first.equals(second);
	}

	public int hashCode(Object element)
	{
		return element.hashCode();
	}

	@Override
	public Object[] getElements(Object inputElement) 
	{
		// The rows are rebuilt from the pending IDs; an ID whose policy has left the cache yields
		// null here, which makes the merge step see a difference and rebuild the list.
		if(m_newOrder.size() > 0)
		{
			List<ModifyServerPolicy> list = new LinkedList<ModifyServerPolicy>();
			for(int i = 0; i < m_newOrder.size(); i++)
			{
				list.add(getModifyServerPolicy(m_newOrder.get(i)));
			}
			if(checkAndMergeServerUpdate(list))
			{
				list = new LinkedList<ModifyServerPolicy>();
				for(int i = 0; i < m_newOrder.size(); i++)
				{
					list.add(getModifyServerPolicy(m_newOrder.get(i)));
				}
			}
			return list.toArray();
		}
		else
		{
			return ServerPolicyManager.getInstance().getServerPolicies(m_server).toArray();
		}
	}
	
	/**
	 * Syncs the pending order with the cache when their contents differ and returns true so the
	 * caller rebuilds its list. IDs gone from the cache are dropped, and new ones are inserted at
	 * their cache index or appended. E.g. pending [B, A] against cache [C, A, B] inserts C at 0,
	 * giving [C, B, A]; against cache [A, C] it drops B and then appends C, giving [A, C].
	 */
	private boolean checkAndMergeServerUpdate(List<ModifyServerPolicy> list)
	{
		boolean isNewOrderListChanged = false;
		List<ModifyServerPolicy> m_serverPolicies = ServerPolicyManager.getInstance().getServerPolicies(m_server);
		
		// Compares contents in both directions using equals, so a pure reordering counts as no
		// change.
		if(!list.containsAll(m_serverPolicies) || !m_serverPolicies.containsAll(list))
		{
			//Refresh the new order list
			isNewOrderListChanged = true;
			// Step 1: remove IDs which do not exist anymore
			List<String> actualIDs = new LinkedList<String>();
			for(ModifyServerPolicy op : m_serverPolicies)
				actualIDs.add(op.getID());
			m_newOrder.retainAll(actualIDs);
			
			// Step 2: add IDs which do not exist in new order
			for(int i = 0; i < m_serverPolicies.size(); i++)
			{
				ModifyServerPolicy op = m_serverPolicies.get(i);
				if(! m_newOrder.contains(op.getID()))
				{
					if(i < m_newOrder.size())
						m_newOrder.add(i, op.getID());
					else
						m_newOrder.add(op.getID());
				}
			}
		}
		
		return isNewOrderListChanged;
	}

	/**
	 * Linear search of the cache for this provider's server; returns null for a null or unknown
	 * ID.
	 */
	public ModifyServerPolicy getModifyServerPolicy(String id)
	{
		if(id != null)
		{
			for(ModifyServerPolicy op : ServerPolicyManager.getInstance().getServerPolicies(m_server))
			{
				if(op.getID().equals(id))
				{
					return op;
				}
			}
		}
		return null;
	}

	/**
	 * Looks through every server key in the manager, not only m_server.
	 */
	public ServerPolicyStatus getServerPolicyStatus(String id)
	{
		return ServerPolicyManager.getInstance().getServerPolicyStatus(id);
	}

	public void dispose() 
	{
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) 
	{
	}

	@Override
	public void update(ViewerCell cell) 
	{
		// Elements are the policy objects returned by getElements.
		ModifyServerPolicy sp = (ModifyServerPolicy) cell.getElement();

		String label = "";
		Image image = null;

		ServerPolicyStatus sps = getServerPolicyStatus(sp.getID());
		if(sps != null)
		{
			// Rows whose access is below ACCESS_EDIT_DELETE are drawn in grey.
			if(sps.m_access < ServerPolicyStatus.ACCESS_EDIT_DELETE)
			{
				cell.setForeground(BMUI.color_darkGrey2);
			}
		}
		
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
				// A policy without a status shows as disabled, and this column shows only the
				// image.
				boolean enabled = (sps != null) && sps.m_enabled;
				label = null;
				image = (enabled) ? BMUI.IMAGE_ACCEPT_GREEN : BMUI.IMAGE_CANCEL_ROUND;
			break;

			case COL_ENABLEDBY_INT:
				label = (sps != null) ? sps.m_enabledBy : "";
			break;

			case COL_DISABLEDBY_INT:
				label = (sps != null) ? sps.m_disabledBy : "";
			break;

			case COL_FILTERS_INT:
				label = sp.getFilters().toString();
			break;

			case COL_DESCRIPTION_INT:
				label = sp.getDescription();
			break;
			
			case COL_SET_APP_INT:
				label = sp.getSetApplication();
			break;
			
			case COL_SET_GRP_INT:
				label = sp.getSetGroup();
			break;
			
			case COL_SET_OBJ_INT:
				label = sp.getSetObject();
			break;
			
			case COL_SET_TXT_INT:
				label = sp.getSetText();
			break;
			
			case COL_SET_SEV_INT:
				label = sp.getSetSeverity();
			break;
			
			case COL_SET_HOST_INT:
				label = sp.getSetHost();
			break;

		}

		cell.setText(label);
		cell.setImage(image);
	}

	/**
	 * ScValidateCmd checks whether the server supports GET_SERVER_POLICIES_STATUS_EXT: success
	 * selects the extended fetch, failure the plain one. The chosen command gets this provider as
	 * a post-process and is then handed to the manager, which adds itself and starts it.
	 */
	public void reloadData()
	{
		final ServerPolicyTableProvider mtp = this;

		ScValidateCmd cval = new ScValidateCmd(Repository.getInstance(), "GET_SERVER_POLICIES_STATUS_EXT");
		cval.addCmdPostProcess(new com.britevio.ctrl.sc.ICmdPostProcess()
		{
			public void postProcess(com.britevio.ctrl.sc.ServerClient sc)
			{
				com.britevio.ctrl.sc.ServerClient scN = null;
				if (sc.isSuccess())
				{
					scN = new ScGetExtendedServerPolicies(Repository.getInstance());
				}
				else
				{
					scN = new ScGetModifyServerPolicies(Repository.getInstance());
				}
				scN.addCmdPostProcess(mtp);
				ServerPolicyManager.getInstance().reloadData(scN);
			}
		});
		JobManager.getInstance().schedule(cval);
	}


	public void postProcess(com.britevio.ctrl.sc.ServerClient client) 
	{
		//Get modified policies
		if ((client instanceof ScGetModifyServerPolicies) || (client instanceof ScGetExtendedServerPolicies))
		{
			if (client.isSuccess())
			{
				// The table input is set inside a UIJob so that it runs on the UI thread.
				UIJob uj = new UIJob("SeModPolRefresh")
				{
					public IStatus runInUIThread(IProgressMonitor monitor)
					{
						m_table.setInput(getElements(null));
						return null;
					}
				};
				UIJobManager.getInstance().schedule(uj);
			}
		}
		//Set modified policies order
		else if ((client instanceof ScSetModifyServerPoliciesOrder) || (client instanceof ScSetExtendedServerPoliciesOrder) ||
					(client instanceof ScSetModifyServerPoliciesOrderSlave) || (client instanceof ScSetExtendedServerPoliciesOrderSlave))
		{
			if (client.isSuccess())
			{
				UIJob uj = new UIJob("BModchk")
				{
					public IStatus runInUIThread(IProgressMonitor monitor)
					{
						// Once the server has accepted the order, the pending list is dropped, so
						// the table follows the cache again and isNewOrderSaved reports true.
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
			// Any other command, such as enable or delete, triggers a fresh fetch even when it
			// failed.
			reloadData();

			if (!client.isSuccess())
			{
				new ShowMessageBox("Error", client.getLastException().getMessage(), 1);
			}
		}
	}

	/**
	 * The result arrives in the last branch of postProcess, which fetches the policies again.
	 */
	public void enablePolicies(List<String> ids, boolean enable) 
	{
		ScEnableModifyServerPolicy sc = new ScEnableModifyServerPolicy(Repository.getInstance(), ids, enable, "");
		sc.addCmdPostProcess(this);
		sc.start();
	}

	/**
	 * As with enabling, completion leads postProcess to fetch the policies again.
	 */
	public void deletePolicy(List<String> ids) 
	{
		ScDeleteModifyServerPolicy sc = new ScDeleteModifyServerPolicy(Repository.getInstance(), ids, null);
		sc.addCmdPostProcess(this);
		sc.start();
	}

	/**
	 * This method triggers the upload of the ServerPolicy order to the server
	 *
	 * @param ids list of IDs of ServerPolicies according to inner order
	 */
	public void saveOrder(List<String> ids)
	{
		// The command is chosen by the first ID's policy type and by whether m_server is empty; a
		// null or empty list sends nothing.
		if(ids != null && ids.size() > 0)
		{
			ServerClient sc = null;
			if(m_server == null || m_server.length() == 0)
			{
				// An ID missing from the cache gives null, which selects the plain command.
				if(getModifyServerPolicy(ids.get(0)) instanceof ExtendedServerPolicy)
				{
					sc = new ScSetExtendedServerPoliciesOrder(Repository.getInstance(), ids);
				}
				else
				{
					sc = new ScSetModifyServerPoliciesOrder(Repository.getInstance(), ids);

				}
			}
			else
			{
				if(getModifyServerPolicy(ids.get(0)) instanceof ExtendedServerPolicy)
				{
					sc = new ScSetExtendedServerPoliciesOrderSlave(Repository.getInstance(), ids, m_server);
				}
				else
				{
					sc = new ScSetModifyServerPoliciesOrderSlave(Repository.getInstance(), ids, m_server);

				}
			}
			sc.addCmdPostProcess(this);
			sc.start();
		}
	}

	/**
	 * @param id ID of the policy to (re)order.
	 * @param step number of positions to move, move to last position, when
	 *			   Integer.MAX_VALUE is given, move to first position, when Integer.MIN_VALUE
	 */
	public void order(String id, int step)
	{
		// The first move seeds the pending order from the cache for this server.
		if(m_newOrder.size() == 0)
		{
			for(ServerPolicyTemplate st : ServerPolicyManager.getInstance().getServerPolicies(m_server))
			{
				m_newOrder.add(st.getID());
			}
		}

		// An unknown ID leaves both the order and the table untouched.
		int currentIndex = m_newOrder.indexOf(id);
		if(currentIndex >= 0)
		{
			//Backup original order and remove element
			String IDbkp = m_newOrder.remove(currentIndex);
			try
			{
				if(step == Integer.MAX_VALUE)
				{
					m_newOrder.add(id);
				}
				else if(step == Integer.MIN_VALUE)
				{
					if(m_newOrder.size() == 0)
					{
						m_newOrder.add(id);
					}
					else
					{
						m_newOrder.add(0, id);
					}
				}
				else
				{
					// The target index is relative to the list after removal, so valid targets run
					// from 0 to its size; an out-of-range index throws, and the catch puts the ID
					// back at its old index. E.g. in [a, b, c], moving b by +1 removes it to give
					// [a, c] and inserts at 2, giving [a, c, b]; moving by -2 targets -1, so b
					// returns to index 1.
					m_newOrder.add(currentIndex + step, id);
				}
			}
			catch (Throwable e)
			{
				//Reset data (was not valid)
				m_newOrder.add(currentIndex, IDbkp);
			}		
			// Calling getElements also merges any cache changes into the pending order.
			m_table.setInput(getElements(null));
		}
	}

	/**
	 * True when no reorder is pending.
	 */
	public boolean isNewOrderSaved()
	{
		if(m_newOrder.size() == 0)
			return true;
		return false;
	}

	/**
	 * Passes the pending list itself; it is cleared only when an order command succeeds.
	 */
	public void saveOrder()
	{
		saveOrder(m_newOrder);
	}

	/**
	 * Counts the cached policies for m_server; an unknown server counts 0 because
	 * getServerPolicies creates an empty entry.
	 */
	public int getModifyPoliciesCount()
	{
		return ServerPolicyManager.getInstance().getServerPolicies(m_server).size();
	}
}
