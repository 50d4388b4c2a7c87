/*
 * Holds the server-side state of one GUI session: queues of new, updated, closed and archived
 * events that the manager fills and the session drains, plus a queue of pending commands. The
 * constructor reads the user's role once, turns level-1 custom rights into command names to drop,
 * and decides whether event indications are filtered. addPending also works as an idle check that
 * disconnects the user. Concurrent queues let producers and the consumer work from different
 * threads without locking.
 */
package com.britevio.server;

import com.britevio.ctrl.sc.CMD;
import com.britevio.log.RTLogger;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.UserRight;
import com.britevio.shared.UserRole;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GUIClientProxy {
	
	/**
	 * The getters return these live queues, not copies, so whoever polls them removes the entries
	 * for good.
	 */
	protected ConcurrentLinkedQueue<SEventFwd> 	m_newQueue = new ConcurrentLinkedQueue<SEventFwd>();
	protected ConcurrentLinkedQueue<String> 		m_closedQueue = new ConcurrentLinkedQueue<String>();
	protected ConcurrentLinkedQueue<SEventFwd> 	m_updQueue = new ConcurrentLinkedQueue<SEventFwd>();
	protected ConcurrentLinkedQueue<String> 		m_arcQueue = new ConcurrentLinkedQueue<String>();
	protected ConcurrentLinkedQueue<CMD> m_pending = new ConcurrentLinkedQueue<CMD>();
	protected String m_userLogin = null;
	/**
	 * Computed once in the constructor, so later changes to the user's forwarding or node-group
	 * filters only apply to a proxy created after them.
	 */
	protected boolean m_isFilteredIndications = false;
	
	// for fast command comparison during addPending
	protected Set<String> m_restricted = new HashSet<String>();	
	
	protected UserRole m_userRole = null;
	protected String m_userRoleNameForFilters = "[]";
	
	protected long m_connectionTime = 0;
	protected String m_IP = null;
	
	protected GUIClientProxy() {
	}
	
	public GUIClientProxy(String login, String IP) {
		
		m_IP = IP;
		
		m_connectionTime = System.currentTimeMillis();
		m_userLogin = login;
		
		m_userRole = UserManager.getInstance().getRoleForUser(login);
		
		// Administrators get no restrictions, matched case-insensitively on the role name; a null
		// role also leaves m_restricted empty.
		if (m_userRole != null && 
			!m_userRole.getName().equalsIgnoreCase("Administrator"))
		{
		
			List<UserRight> list = m_userRole.getRights();
			for (int i = 0; i < list.size(); i++) {
				UserRight ur = list.get(i);
				int item = ur.getItemID();
				int level = ur.getLevel();
				
				// Only level-1 rights restrict, and each item ID maps to commands this user may
				// not receive. For example, item 1002 blocks four agent commands, and items 1005
				// and 1007 both block GETACTIONS. Other IDs add nothing.
				if (level == 1) {
			// CUSTOM_RIGHTS
					switch (item) {
					case 1000:
						m_restricted.add("REFRESH_ACKNMESSAGES");
						break;
					case 1002:
						m_restricted.add("GETAGENTCARDS");
						m_restricted.add("GETASSIGNED");
						m_restricted.add("GET_AGENT_VERSIONS");
						m_restricted.add("GET_AGENT_INVENTORY_CARD");
						
						break;
					case 1005:
					case 1007:
						m_restricted.add("GETACTIONS");
						break;
					case 1004:
						m_restricted.add("GET_USERS");
						break;
					case 1008:
						m_restricted.add("GET_ALL_ASSIGNMENTS");
						break;
					}
				}
			}
			
		}
		
		if (m_userRole != null)
			m_userRoleNameForFilters = m_userRole.getNameInBrackets();
		
		// Filtering is on if either the forward manager filters this login's indications or the
		// user is limited to node groups.
		m_isFilteredIndications = ServerEngine.getInstance().getForwardManager().isUserIndicationsFiltered(login)
			|| UserManager.getInstance().isUserNodeGroupFiltered(login);
		
	}
	
	public String getUserRoleNameForFilters() {
		return m_userRoleNameForFilters;
	}
	public String getUserRoleName() {
		return m_userRole.getName();
	}
	public String getUserLogin() {
		return m_userLogin;
	}

	public boolean isUserIndicationsFiltered() {
		return m_isFilteredIndications;
	}
	
	public long getConnectionTime() {
		return m_connectionTime;
	}
	
	public String getConnectionTimeString() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date(m_connectionTime));
	}
	
	public void addPending(CMD cmd) {

		// Null commands and restricted command names are dropped silently, before the idle check
		// runs.
		if (cmd == null || m_restricted.contains(cmd.m_command))
			return;
		
		try {
		// Approximation after which to disconnect user
			CMD peek = m_pending.peek();
			if (peek != null) {
				long pt = peek.getPendingTime();
				if ( pt > 1800000) { // 30 min no activity
					GUIWorker.disconnectUser(m_userLogin);
					
					RTLogger.print(4, "30 min no activity. UI session has been disconnected. User:" + m_userLogin);
					return;
				}
			}
		}
		catch (Throwable t) {
		}
		
		// Deduplication relies on CMD.equals through contains, which scans the whole queue, so a
		// command already waiting is not queued twice.
		if (!m_pending.contains(cmd)) {
			m_pending.offer(cmd);
		}
	}
	
	public Queue<CMD> getPending() {
		return m_pending;
	}
	
	public void addNew(SEventFwd e) {
		m_newQueue.add(e);
	}
	
	public void addNew(List<SEventFwd> list) {
		m_newQueue.addAll(list);
	}
	
	public void addDeleted(String ID) {
		m_closedQueue.add(ID);
	}
	
	public void addDeleted(List<String> IDs) {
		m_closedQueue.addAll(IDs);
		
		RTLogger.print(5, "GCD " + IDs.size());
	}
	
	public void addArchived(Collection<String> archived) {
		m_arcQueue.addAll(archived);
	}
	
	public void addUpdated(SEventFwd e) {
		m_updQueue.add(e);
	}
	
	public void addUpdated(List<SEventFwd> list) {
		try {
			m_updQueue.addAll(list);
		}
		catch (Throwable ex) {
		}
	}
	
	public void cleanAll() {
		m_newQueue.clear();
		m_updQueue.clear();
		m_closedQueue.clear();
		m_arcQueue.clear();
		m_pending.clear();
	}
	
	public Queue<SEventFwd> getNew() {
		return m_newQueue;
	}
	
	public Queue<String> getDeleted() {
		return m_closedQueue;
	}
	
	public Queue<SEventFwd> getUpdated() {
		return m_updQueue;
	}
	
	public Queue<String> getArchived() {
		return m_arcQueue;
	}
	
	public String getIP() {
		return m_IP;
	}
}
