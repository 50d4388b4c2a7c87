/*
 * Keeps one GUIClientProxy per logged-in user, keyed by login, and fans server events and commands
 * out to them. A new event goes to every client whose indications are unfiltered. A filtered
 * client gets it only when the forward manager's check returns a role list containing that
 * client's bracketed role name. Deletions, archivals, updates and broadcast commands go to all
 * clients. Each fan-out first copies the map's values into a list, so clients connecting or
 * leaving during delivery do not disturb the loop.
 */
package com.britevio.server;

import com.britevio.ctrl.sc.CMD;
import com.britevio.log.RTLogger;
import com.britevio.server.ext.ForwardManager;
import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

public class GUIClientProxyMgr {
	
	/**
	 * Initial capacity 10, load factor 0.85 and a concurrency level of 100 concurrent updaters.
	 */
	protected ConcurrentHashMap<String,  GUIClientProxy> clients = new ConcurrentHashMap<String,  GUIClientProxy>(10, 0.85f, 100);

	protected ForwardManager m_forwardManager;
	
	public GUIClientProxyMgr(ForwardManager fm) {
		setForwardManager(fm);
	}
	
	public void setForwardManager(ForwardManager fm) {
		m_forwardManager = fm;
	}
	
	public void addPendingToALL(CMD cmd) {
		ArrayList<GUIClientProxy> clients =	new ArrayList<GUIClientProxy>(this.clients.values());
		for (GUIClientProxy gcp : clients) {
			gcp.addPending(cmd);
		}
	}
	
	public void addPendingToUser(CMD cmd, String user) {
		GUIClientProxy clientCache = getClientCache(user);
		if (clientCache != null)
			clientCache.addPending(cmd);
	}
	
	public GUIClientProxy getClientCache(String user) {
		return clients.get(user);
	}
	
	public Map<String, GUIClientProxy> getClientCaches() {
		return clients;
	}
	
	/**
	 * A null login is skipped because ConcurrentHashMap rejects null keys. A failure while
	 * emptying the old queues is logged, and the entry is still removed.
	 */
	public void removeClientCache(String user) {
		if (user != null) {
			try {
				GUIClientProxy clientCache = getClientCache(user);
				if (clientCache != null)
					clientCache.cleanAll();
			}
			catch (Exception e) {
				RTLogger.print(6, "", e);
			}
			clients.remove(user);
		}
	}
	
	/**
	 * Any earlier proxy for the same login is emptied and dropped first, so a reconnect starts
	 * with fresh queues and the previous session's pending work is lost.
	 */
	public GUIClientProxy createClientCache(String user, String IP) {
		removeClientCache(user);
		GUIClientProxy gcc = new GUIClientProxy(user, IP); 
		clients.put(user, gcc);
		return gcc;
	}
	
	/**
	 * These queue getters return null, not an empty queue, when the login has no proxy.
	 */
	public Queue<SEventFwd> getActualNewQ(String user) {
		GUIClientProxy cp = getClientCache(user);
		return cp != null ? cp.getNew() : null;
	}
	
	public Queue<String> getActualClosedQ(String user) {
		GUIClientProxy cp = getClientCache(user);
		return cp != null ? cp.getDeleted() : null;
	}
	
	public Queue<SEventFwd> getActualUpdatedQ(String user) {
		GUIClientProxy cp = getClientCache(user);
		return cp != null ? cp.getUpdated() : null;
	}
	
	public Queue<String> getActualArchivedQ(String user) {
		GUIClientProxy cp = getClientCache(user);
		return cp != null ? cp.getArchived() : null;
	}
	
	protected void addArchivedToClients(Collection<String> messageIDs) {
		List<GUIClientProxy> clients =	new ArrayList<GUIClientProxy>(this.clients.values());
		for (GUIClientProxy cp : clients) {
			try {
				// Exceptions are swallowed per client so one failing proxy does not stop delivery
				// to the rest.
				cp.addArchived(messageIDs);
			}
			catch (Exception e) {
			}
		}
	}
	
	protected void addDeletedToClients(List<String> messageIDs) {
		ArrayList<GUIClientProxy> clients =	new ArrayList<GUIClientProxy>(this.clients.values());
		for (GUIClientProxy cp : clients) {
			cp.addDeleted(messageIDs);
		}
	}
	
	protected void addDeletedToClients(SEvent e) {
		ArrayList<GUIClientProxy> clients =	new ArrayList<GUIClientProxy>(this.clients.values());
		for (GUIClientProxy cp : clients) {
			cp.addDeleted(e.getID());
		}
	}
	
	protected void addToClientCaches(List<SEventFwd> newEvents) {
		
		for (SEventFwd sef : newEvents) {
			addToClientCachesNoForwardAction(sef);
		}
		
	}
	
	protected void addToClientCaches(SEventFwd e) {
		
		Collection<String> roles = null; 
		
		// Without a forward manager, roles stays null and every client gets the event, filtered or
		// not.
		if (m_forwardManager != null)
			roles = m_forwardManager.checkAll(e, false, true);
		
		ArrayList<GUIClientProxy> clients =	new ArrayList<GUIClientProxy>(this.clients.values());
		for (GUIClientProxy cp : clients) {
			if (roles == null || !cp.isUserIndicationsFiltered()) {
				cp.addNew(e);
			}
			else {
				if (roles.contains(cp.getUserRoleNameForFilters())) {
					cp.addNew(e);
				}
			}
		}
		
	}
	
	protected void addToClientCachesNoForwardAction(SEventFwd e) {
		// Unlike the single-event method, a missing forward manager yields an empty role list
		// here, so filtered clients receive nothing. The flags passed to checkAll also differ.
		Collection<String> roles = m_forwardManager == null ? Collections.EMPTY_LIST : m_forwardManager.checkAll(e, true, false);
		ArrayList<GUIClientProxy> clients =	new ArrayList<GUIClientProxy>(this.clients.values());
		for (GUIClientProxy cp : clients) {
			if (!cp.isUserIndicationsFiltered()) {
				cp.addNew(e);
			}
			else {
				if (roles.contains(cp.getUserRoleNameForFilters())) {
					cp.addNew(e);
				}
			}
		}
	}
	
	public void addUpdatedToClients(List<SEventFwd> list) {
		ArrayList<GUIClientProxy> clients =	new ArrayList<GUIClientProxy>(this.clients.values());
		
		for (Iterator<GUIClientProxy> it = clients.iterator(); it.hasNext();) {
			GUIClientProxy cp = it.next();
			cp.addUpdated(list);
		}

	}
	
	protected void addUpdatedToClients(SEventFwd eOld) {
		ArrayList<GUIClientProxy> clients =	new ArrayList<GUIClientProxy>(this.clients.values());
		for (GUIClientProxy cp : clients) {
			cp.addUpdated(eOld);
		}
	}
	
}
