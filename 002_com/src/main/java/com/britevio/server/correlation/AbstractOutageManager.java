/*
 * Holds outage policies from two sources: local ones in m_policies, with display order in
 * m_sortedIDs, and per-slave-server maps in m_slaveOutagePolicies. Lookups check the local map
 * first and then each slave map. It works out a user's access to a policy from node-group
 * filtering, ownership, role and OutageRelations. It also runs a policy's event action in doAction
 * and its post action in doPostAction against the shared EventOperationsOutage. No method here
 * adds to or removes from the maps, it only reads them.
 */
package com.britevio.server.correlation;

import com.britevio.log.RTLogger;
import com.britevio.server.AgentCard;
import com.britevio.server.EventOperationsOutage;
import com.britevio.server.ServerEngine;
import com.britevio.server.SlaveServerCard;
import com.britevio.server.UserManager;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.UserRole;
import com.britevio.shared.ext.ServerPolicyStatus;
import com.britevio.shared.ext.ServerPolicyTemplate;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractOutageManager<T extends ServerPolicyTemplate> implements IServerPolicyManager<T>
{
	/**
	 * Gives the display order used by getServerPoliciesOrdered and saveOrder. An ID that no map
	 * knows yields a null element in the ordered list.
	 */
	protected List<String> m_sortedIDs = new ArrayList<>(10);
	protected ConcurrentHashMap<String, T> m_policies = new ConcurrentHashMap<>(); //owns the policies
	/**
	 * Outer key is the slave server. The inner map goes from policy ID to policy.
	 */
	public Map<SlaveServerCard,Map<String,T>> m_slaveOutagePolicies = new ConcurrentHashMap<SlaveServerCard, Map<String, T>>();
	protected final EventOperationsOutage eoOutage;

	protected AbstractOutageManager(EventOperationsOutage eoOutage)
	{
		this.eoOutage = eoOutage;
	}
	
	/**
	 * Overwrites the file with one ID per line in m_sortedIDs order. Errors are logged at level 2,
	 * not thrown.
	 */
	protected void saveOrder(String path)
	{
		try (FileWriter fw = new FileWriter(path);
			 BufferedWriter bw = new BufferedWriter(fw);)
		{
			for (String id : m_sortedIDs)
			{
				bw.write(id);
				bw.newLine();
			}
		}catch(Throwable e)
		{
			RTLogger.print(2, "Error saving " + path, e);
		}
	}
	
	@Override
	public List<String> getIDs()
	{
		// A new list is returned, so changing it does not touch the map. Its order is the map's,
		// not m_sortedIDs.
		return new ArrayList<>(m_policies.keySet());
	}

	@Override
	public Map<String,T> getAllPolicies()
	{
		// The live map is returned, so callers see and can make later changes.
		return m_policies;
	}
	
	@Override
	public List<T> getServerPoliciesOrdered(String user)
	{
		// Local policies come first in saved order, then each slave's policies in map iteration
		// order.
		ArrayList<T> ordered = new ArrayList<>(m_sortedIDs.size());
		for (String id : m_sortedIDs)
		{
			T serverPolicy = getServerPolicy(id);
			ordered.add(serverPolicy);
		}

		for (Map.Entry<SlaveServerCard, Map<String, T>> entry : m_slaveOutagePolicies.entrySet())
		{
			ordered.ensureCapacity(ordered.size()+entry.getValue().size());
			ordered.addAll(entry.getValue().values());
		}
		return ordered;
	}

    @Override
    public  T getServerPolicy(String id)
	{
		// Local policies take precedence over a slave policy with the same ID. Null is returned
		// when neither has it.
		T rule = m_policies.get(id);
		if (rule == null)
		{
			rule = getSlaveServerPolicy(id);
		}
		return rule;
	}
	
	/**
	 * An unfiltered user gets edit/delete. A filtered user gets edit/delete as owner or when their
	 * bracketed role name equals the owner's. They get read-only when OutageRelations relates the
	 * policy to them. Otherwise the policy is invisible, and it is also invisible when the user
	 * has no role.
	 */
	protected int getAccessRights(ServerPolicyTemplate sp, String user)
	{
		int access = ServerPolicyStatus.ACCESS_READONLY;
		if (!UserManager.getInstance().isUserNodeGroupFiltered(user)) {
			access = ServerPolicyStatus.ACCESS_EDIT_DELETE;
		} else {

			UserRole ur = UserManager.getInstance().getRoleForUser(user);
			if (ur != null) {
				String userRoleStr = ur.getNameInBrackets();
				UserRole sp_ur = UserManager.getInstance().getRoleForUser(sp.getOwner());
				String sp_userRoleStr = null;
				if (sp_ur != null) {
					sp_userRoleStr = sp_ur.getNameInBrackets();
				}

				// If the owner has no role, sp_userRoleStr is null and equals returns false, so
				// only ownership or relation can grant access.
				if (user.equals(sp.getOwner()) || userRoleStr.equals(sp_userRoleStr)) {
					access = ServerPolicyStatus.ACCESS_EDIT_DELETE;
				} else {
					OutageRelations or = new OutageRelations();
					if (or.isRelated(sp, user)) {
						// correlation rule is accessible to user, but is read-only
						access = ServerPolicyStatus.ACCESS_READONLY;
					} else {
						// correlation rule is invisible to user
						access = ServerPolicyStatus.ACCESS_INVISIBLE;
					}
				}
			} else {
				// cannot find user role
				access = ServerPolicyStatus.ACCESS_INVISIBLE;
			}
		}

		return access;
	}
	
	@Override
	public ServerPolicyStatus getPolicyStatus(ServerPolicyTemplate sp, String user)
	{
		// BOOMSERVER is set to the host name of the first slave whose map holds this policy ID.
		// Local-only policies get no such option.
		ServerPolicyStatus sps=  new ServerPolicyStatus(sp, getAccessRights(sp, user));
		for (Map.Entry<SlaveServerCard, Map<String, T>> entry : m_slaveOutagePolicies.entrySet())
		{
			if (entry.getValue().containsKey(sp.getID()))
			{
				sps.setOption("BOOMSERVER", entry.getKey().getHostName());
				break;
			}
		}
		return sps;
	}
	
	@Override
	public SlaveServerCard getSlaveServer(String policyID)
	{
		SlaveServerCard ssc = null;
		for (Map.Entry<SlaveServerCard, Map<String, T>> entry : m_slaveOutagePolicies.entrySet())
		{
			if (entry.getValue().containsKey(policyID))
			{
				ssc = entry.getKey();
				break;
			}
		}
		
		return ssc;
	}
	
	/**
	 * Returns the first match in slave-map iteration order, or null.
	 */
	protected T getSlaveServerPolicy(String id)
	{
		T res = null;
		for (Map.Entry<SlaveServerCard, Map<String, T>> entry : m_slaveOutagePolicies.entrySet())
		{
			res = entry.getValue().get(id);
			if (res != null)
			{
				break;
			}
		}
		return res;
	}
	
	/**
	 * Executes action for this policy
	 */
	public void doAction(T p, SEventFwd sef, AgentCard ac)
	{
		// Without a given card, the agent is looked up by the event's T1 value and may still be
		// null.
		if (ac == null)
		{
			ac = ServerEngine.getInstance().getAgentRepository().getAgentCardByID(sef.getT1());
		}
		//first do the action if possible...
		
		switch(p.getAction())
		{
			// Action 1 queues the event ID for archiving on the agent's related slave, only if
			// that slave is known and its scenario is at most 2.
			case 1:
				// hand the indication over to the related slave server for archiving
				if (ac != null)
				{
					String server = ac.getRelatedServer();
					if ((server != null) && (server.length() > 0))
					{
						SlaveServerCard ssc = ServerEngine.getInstance().getSlave(server);
						if ((ssc != null) && (ssc.getScenario() <= 2))
						{
							ssc.addIndicationIdToArchive(sef.getID());
						}						
					}
				}
				break;
			// Action 3 stamps the policy ID into T8. It then submits the event internally when no
			// agent card exists, or with the card otherwise.
			case 3:
				//store event
				if (eoOutage != null)
				{
					sef.setT8(p.getID());
					if (ac == null)
					{
						eoOutage.submitNewMessageInternal(sef);
					}
					else
					{
						eoOutage.submitNewMessage(sef, ac);		
					}
						
				}
				break;
			// Every other action code does nothing.
			default:
				break;
		}
	}

	public void doPostAction(T p)
	{
		// Post actions run only when an EventOperationsOutage is present.
		if (eoOutage != null)
		{
			switch (p.getPostAction())
			{
			// Post action 0 clones and archives the policy's indications locally, then sends the
			// same IDs to the slaves.
			case 0: {
				// clone (remove from open, insert into closed)
				List<String> ids2 = getIndicationIDs(p);
				cloneIndications(ids2);
				// archive
				sendArchiveToSlaves(ids2);
			}
				break;
			// Post action 1 sends the IDs to the slaves first, then drops the policy's events
			// through archive3.
			case 1: {
				List<String> ids = getIndicationIDs(p);
				sendArchiveToSlaves(ids);

				// archive
				postActionDrop(p);
			}
				break;
				// Post action 5 republishes the events, see postActionPublish.
				case 5: {
					postActionPublish(p);
				}
				break;
				default:
				break;
			}
		}
	}
	
	protected void cloneIndications(List<String> ids)
	{
		List<String> idToArchive = new LinkedList<>();
		for (String id : ids)
		{
			// IDs containing '.' are skipped, neither cloned nor archived.
			if (id.indexOf('.') != -1)
			{
				continue;
			}

			idToArchive.add(id);

			// get event
			SEventFwd sef = eoOutage.getEvent(id);

			eoOutage.cloneEvent(sef);
		}

		// All remaining IDs are archived together in one call after the cloning.
		eoOutage.archive2(idToArchive, true);
	}
	
	protected void sendArchiveToSlaves(List<String> ids)
	{
		// A null or empty list sends nothing. Otherwise each slave with scenario at most 2 gets
		// the whole list.
		if(ids != null && ids.size()>0)
		{
			// once done, get all IDs, send them to BOOM Slave
			for (SlaveServerCard ssc : ServerEngine.getInstance().getSlaves())
			{
				if ((ssc != null) && (ssc.getScenario() <= 2))
				{
					ssc.addIndicationIdToArchive(ids);
				}
			}
		}
	}

	/**
	 * Get IDs of active, Closed indications
	 * @param p
	 * @return
	 */
	protected List<String> getIndicationIDs(ServerPolicyTemplate p)
	{
		List<String> ids = eoOutage.getActiveIDs(p.getID(),true);
		// The list from getActiveIDs is extended in place, so it must be modifiable.
		ids.addAll(eoOutage.getClosedIDs(p.getID(),true));
		return ids;		
	}
	
	/**
	 * Archives the policy's active-or-inserted-as-closed and closed-only events. It then reinserts
	 * copies marked with T8 "R", closed copies before active ones.
	 */
	protected void postActionPublish(ServerPolicyTemplate p)
	{
		List<SEventFwd> active_events = new LinkedList<>();
		List<SEventFwd> closed_events = new LinkedList<>();
		
		//active and inserted as closed
		List<String> idsActiveAndIAC = eoOutage.getActiveAndInsertedAsClosedIDs(p.getID(),false);
		SEventFwd seCloned;
		for (String id: idsActiveAndIAC)
		{
			SEventFwd sef = eoOutage.getEvent(id);
			if (sef != null)
			{
				seCloned = new SEventFwd(sef);
				// The copy carries the mark, not the stored original that is archived below.
				seCloned.m_CustomAttributes.put("T8", "R");
				active_events.add(seCloned);
			}
		}
		
		List<String> idsClosed = eoOutage.getClosed_ButNoInsertedAsClosedIDs(p.getID(),false);
		for (String id: idsClosed)
		{
			SEventFwd sef = eoOutage.getEvent(id);
			if (sef != null)
			{
				seCloned = new SEventFwd(sef);
				seCloned.m_CustomAttributes.put("T8", "R");
				closed_events.add(seCloned);
			}		
		}

		// Archiving uses the full ID lists, including IDs whose event was not found and so got no
		// copy.
		eoOutage.archive2(idsActiveAndIAC,true);
		eoOutage.archive2(idsClosed,true);
		
		//closed first
		eoOutage.moveToClosed(ServerEngine.getInstance().getEventsRouter().getEventOperations(), closed_events);
		eoOutage.moveToActive(ServerEngine.getInstance().getEventsRouter().getEventOperations(), active_events);
	}

	/**
	 * Done in post action
	 * @param p
	 */
	protected void postActionDrop(ServerPolicyTemplate p)
	{
		// Archives by policy ID rather than by a list of indication IDs.
		eoOutage.archive3(p.getID());
	}
	
}
