/*
 * Keeps the server's in-memory registry of agent cards: the main map of approved, external and
 * slave-linked cards, the pending cards of agents that have announced themselves but are not yet
 * approved, the extended attribute maps, and an index from hostnames and IPs to external cards.
 * initAgentCards must run first, because it sets the DB and scheduler that later methods use.
 * Agent announcements go through addPendingIP, which updates a known card, refreshes a pending one
 * or creates a new pending card. approveAgent moves a pending card into the main map, saves it and
 * starts its heartbeat task, while checkPending drops pending entries that have been silent for
 * more than 30 seconds. Approvals and deletions of cards owned by slave servers are sent as jobs
 * to those servers, and most changes end by queueing "GETAGENTCARDS" to all clients.
 */
package com.britevio.server;

import com.britevio.ctrl.sc.CMD;
import com.britevio.log.RTLogger;
import com.britevio.sa.Scheduler;
import com.britevio.server.cube.Cube;
import com.britevio.server.db.DB;
import com.britevio.shared.AgentCardCM;
import com.britevio.shared.BM;
import com.britevio.shared.IAgentCMRepository;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.ConcurrentHashMapMap;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.IAgentManager;
import com.dalsano.AgentInfo;
import com.dalsano.crt.CertificateManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class AgentsRepository implements IAgentManager<AgentCard>, IAgentCMRepository
{
	/**
	 * Main map keyed by agent ID; besides local cards it also receives slave dummy cards through
	 * putAgentCard and cards carrying a related server, which removeFwdAgentCards filters on.
	 */
	private ConcurrentHashMap<String, AgentCard> m_agents = new ConcurrentHashMap<String, AgentCard>(100, 0.85f, 5);
	/**
	 * Cards of agents that announced themselves but are not approved; an entry leaves on approval
	 * or when _checkPending finds its timestamp older than 30000 ms.
	 */
	private ConcurrentHashMap<String, AgentCard> m_agentsPending = new ConcurrentHashMap<String, AgentCard>(5, 0.85f, 2);
	/**
	 * Extended attributes by agent ID; reloadAgentCardCM replaces the whole map rather than
	 * changing its entries.
	 */
	private ConcurrentHashMap<String, AgentCardCM> m_agentsCM = new ConcurrentHashMap<String, AgentCardCM>();
	private ConcurrentHashMap<String, String> m_agentsCMLabels = new ConcurrentHashMap<String, String>();
	/**
	 * IP to the time at which getAgentCard(ip) last found two or more non-external local agents
	 * sharing that IP.
	 */
	private ConcurrentHashMap<String, Long> m_concurrentIPs = new ConcurrentHashMap<String, Long>();
	/**
	 * Last announcement time per pending agent ID; _checkPending compares against it and
	 * addPendingIP refreshes it on each repeat announcement.
	 */
	private ConcurrentHashMap<String, Long> m_pendingAgentRequestsTimes = new ConcurrentHashMap<String, Long>(5, 0.85f, 2);

	/**
	 * Both stay null until initAgentCards runs, so any method that saves, deletes or schedules
	 * depends on that call having happened first.
	 */
	private DB m_db = null;
	private Scheduler m_scheduler = null;
	/**
	 * Multi-valued index: each hostname or IP of an external card maps to a set of cards, read as
	 * the key set of the inner map, so one name can point to several cards.
	 */
	private ConcurrentHashMapMap<String, AgentCard> externalHosts = new ConcurrentHashMapMap<String, AgentCard>();

	void initAgentCards(DB db, Scheduler scheduler)
	{
		m_db = db;
		m_scheduler = scheduler;

		AgentCard[] res = m_db.readAgentCards();
		if (res != null)
		{
			// Attributes are reloaded before the loop so the "LIT" lookup below sees current DB
			// values.
			reloadAgentCardCM();
			for (AgentCard ac : res)
			{
				// Only approved or external cards are registered; unapproved non-external rows are
				// not kept in memory, not even as pending.
				if (ac.isApproved() || ac.isExternal())
				{
					putAgentCard(ac);
					if (!ac.isExternal())
					{
						ServerEngine.getInstance().ensureLicense(ac);
					}

					{ // load "last time on the server" properties
						AgentCardCM acm = getAgentCM(ac.getAgentID());
						if (acm != null && acm.getValue("LIT") != null)
						{
							try {
								// Concatenating with "" turns any stored object into a string; a
								// value that does not parse or is not positive leaves the card's
								// own last-online time unchanged.
								long time = Long.parseLong("" + acm.getValue("LIT"));
								if (time > 0)
									ac.setLastTimeOnlineFromServer(time);
							} catch (Throwable e) {}
						}
					}
				}
			}
		}
		else
			RTLogger.print(1, "No AgentCards found");
	}

	/**
	 * Returns the live map, not a copy, so callers that modify it change the repository directly.
	 */
	@Override
	public Map<String, AgentCard> getAgentCards()
	{
		return m_agents;
	}

	public Map<String, AgentCardCM> getAgentCMs()
	{
		return m_agentsCM;
	}

	@Override
	public ConcurrentHashMap<String, AgentCard> getAgentCardsPending()
	{
		return m_agentsPending;
	}

	/**
	 * Returns the map currently held; after reloadAgentCardCM the field points to a new map, so a
	 * reference obtained earlier keeps the old content.
	 */
	public Map<String, String> getAgentLabels()
	{
		return m_agentsCMLabels;
	}

	public Map<String, Long> getConcurrentIPs()
	{
		return m_concurrentIPs;
	}

	public Map<String, Long> getAgentsPendingTimes()
	{
		return m_pendingAgentRequestsTimes;
	}

	@Override
	public void putAgentCard(AgentCard ac)
	{
		if (ac != null)
		{
			// A card with port -2 and a mode below 7 is raised to mode 7, both as current mode
			// (silently) and as default mode.
			if (ac.getAgentPort() == -2 && ac.getMode() < 7) {
                ac.setModeSilently(7);
                ac.setDefaultMode(7);
            }

			m_agents.put(ac.getAgentID(), ac);
			if (ac.isExternal())
			{
				// External cards are indexed under every hostname and every IP so
				// getAgentCardVirtual and getExternalHosts can find them by either.
				for (String hostnames : AgentCard.getAllHostnames(ac))
				{
					externalHosts.putV(hostnames, ac);
				}
				for (String ip : AgentCard.getAllIPs(ac))
				{
					externalHosts.putV(ip, ac);
				}
			}
		}
	}

	public AgentCardCM getAgentCM(String id)
	{
		return m_agentsCM.get(id);
	}


	/**
	 * Schedules an immediate heartbeat task for each card that is not firewalled, has a positive
	 * port and is not an IoT hub.
	 */
	public void initHBs(Scheduler scheduler)
	{
		for (AgentCard agentCard : getAgentCards().values())
		{
			if (agentCard != null && !agentCard.isFirewalled())
			{
				if (agentCard.getAgentPort() > 0 && !agentCard.isIoTHub())
				{
					AgentHB hb = new AgentHB(agentCard);
					scheduler.addTask(hb, 0);
				}
			}
		}
	}


	@Override
	public AgentCard getAgentCardByID(String id)
	{
		return m_agents.get(id);
	}

	/**
	 * Returns the single non-external local card with this IP; ip must be non-null because equals
	 * is called on it. Example: two such cards at the same IP give null, and the IP is stamped
	 * into m_concurrentIPs with the current time.
	 */
	@Override
	public AgentCard getAgentCard(String ip)
	{
		AgentCard acFirstFound = null;
		for (Entry<String, AgentCard> en : m_agents.entrySet())
		{
			AgentCard ac = en.getValue();
			if (ac != null && ac.isLocalAgent())
			{
				if (ip.equals(ac.getAgentIP()))
				{
					if (!ac.isExternal()) {
                        // if more than one agent on IP, then return null; otherwise return the single one
                        if (acFirstFound != null)
                        {
                            m_concurrentIPs.put(ip, System.currentTimeMillis());
                            return null;
                        }
                        acFirstFound = ac;
                    }
				}
			}
		}

		return acFirstFound;
	}

	/**
	 * Case-insensitive match against the IP or hostname of any card in the main map, whatever its
	 * kind; pending cards are not checked.
	 */
	@Override
	public boolean isHostNameOrIPKnown(String nameOrIP)
	{
		for (Entry<String, AgentCard> en : m_agents.entrySet())
		{
			AgentCard ac = en.getValue();
			if (ac != null && (nameOrIP.equalsIgnoreCase(ac.getAgentIP()) || nameOrIP.equalsIgnoreCase(ac.getAgentHost())))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the first card, local or not, whose hostname equals nodeName exactly
	 * (case-sensitive) with a matching port; port 0 matches any port, and with several matches the
	 * map's iteration order decides which one is returned.
	 */
	@Override
	public AgentCard getAgentCard(String nodeName, int port)
	{
		if (nodeName == null)
			return null;

        for (Entry<String, AgentCard> en : m_agents.entrySet())
		{
			AgentCard ac = en.getValue();
			if (ac != null && (port == 0 || ac.getAgentPort() == port) && nodeName.equals(ac.getAgentHost()))
			{
				return ac;
			}
		}

		return null;
	}

	/**
	 * Try to detect external agent card (by comparing input with all known hostnames
	 * and IPs of external agents, firstly check the hostname, only when no agent card found
	 * then check the IP). The found card will be returned.
	 * <p/>
	 * If nothing found null value returned
	 *
	 * @param nodeName remote agent hostname
	 * @param ip       remote IP
	 * @return agent card or null if not found
	 */
	@Override
	public AgentCard getAgentCardVirtual(String nodeName, String ip)
	{
		// Both arguments are required even when the hostname alone would match; a hostname hit
		// wins over the IP, and when several cards share the key, whichever the set yields first
		// is returned.
		if (nodeName == null || ip == null)
		{
			return null;
		}
		AgentCard result = null;
		Map<AgentCard, Object> byHostname = this.externalHosts.get(nodeName);
		if (byHostname != null && byHostname.keySet().size() > 0)
		{
			for (AgentCard ac : byHostname.keySet())
			{
				result = ac;
				break;
			}
		}
		else
		{
			Map<AgentCard, Object> byIP = this.externalHosts.get(ip);
			if (byIP != null && byIP.keySet().size() > 0)
			{
				for (AgentCard ac : byIP.keySet())
				{
					result = ac;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Unlike getAgentCard(nodeName, port), this collects every matching local card and has no
	 * wildcard: port 0 only matches cards whose port is 0.
	 */
	@Override
	public List<AgentCard> getLocalAgentCard(String nodeName, int port)
	{
		List<AgentCard> list = new ArrayList<AgentCard>();
		if (nodeName == null)
			return list;

		AgentCard ac;
		for (Entry<String, AgentCard> entry : m_agents.entrySet())
		{
			ac = entry.getValue();
			if (ac != null && ac.isLocalAgent())
			{
				if (nodeName.equals(ac.getAgentHost()) && ac.getAgentPort() == port)
				{
					list.add(ac);
				}
			}
		}

		return list;
	}

	@Override
	public List<AgentCard> getLocalAgentCards(String nodeName)
	{
		List<AgentCard> list = new ArrayList<>();
		if (nodeName == null)
			return list;

		for (Map.Entry<String, AgentCard> entry : m_agents.entrySet())
		{
			AgentCard ac = entry.getValue();
			if (ac != null && ac.isLocalAgent() && nodeName.equals(ac.getAgentHost()))
			{
				list.add(ac);
			}
		}
		return list;
	}

	/**
	 * Returns a new list of every external card indexed under the key, local or not, or an
	 * immutable empty list when the key is unknown.
	 */
	@Override
	public List<AgentCard> getExternalHosts(String hostOrIP)
	{
		Map<AgentCard, Object> cards = this.externalHosts.get(hostOrIP);
		return cards == null ? Collections.emptyList() : new ArrayList<>(cards.keySet());
	}

	@Override
	public List<AgentCard> getExternalHostsLocalOnly(String hostOrIP)
	{
		List<AgentCard> list = getExternalHosts(hostOrIP);
		return list.isEmpty() ? list : list.stream().filter(AgentCard::isLocalAgent).collect(Collectors.toList());
	}

	/**
	 * Gives the card only if it is local, and when includeExternal is false also rejects external
	 * cards.
	 */
	@Override
	public AgentCard getLocalAgentCard(String agentID, boolean includeExternal)
	{
		AgentCard ac = m_agents.get(agentID);
		if (ac != null)
		{
			if (!ac.isLocalAgent())
				ac = null;
			else if (!includeExternal && ac.isExternal())
				ac = null;
		}
		return ac;
	}

	@Override
	public void addPendingIP(AgentInfo agtInfo)
	{
		_addPendingIP(agtInfo);
	}


	/**
	 * Three paths: known ID, pending ID, or unknown ID. For a known card the stored string form is
	 * compared with one built from the announcement (IP, ID, host, OS, port, flags), and fields
	 * are updated only when they differ and the agent is not a TLS agent that is still not
	 * TLS-ready.
	 */
	private void _addPendingIP(AgentInfo agtInfo)
	{
		AgentCard ac = m_agents.get(agtInfo.getId());
		if (ac != null)
		{
			if (!ac.toStringExt().equals(AgentCard.getStringExt(agtInfo.getRemoteIP(), agtInfo.getId(), agtInfo.getHostname(), agtInfo.getOs(), agtInfo.getPort(), agtInfo.getFlags()))
					&& !(agtInfo.isTLS() && !agtInfo.isTLSReady()))
			{

				updateACFields(agtInfo, ac);
				saveAgentCard(ac);
				ServerEngine.getInstance().getEventsRouter().addPendingToALL("GETAGENTCARDS");

				RTLogger.print(3, "Agent has new IP: " + ac.toStringExt());
			}
		}
		else
		{
			// Pending cards are updated in memory only, never saved, and their timestamp is
			// refreshed on every announcement so _checkPending keeps them.
			AgentCard acOld = m_agentsPending.get(agtInfo.getId());
			if (acOld != null)
			{
				if (!acOld.toStringExt().equals(AgentCard.getStringExt(agtInfo.getRemoteIP(), agtInfo.getId(), agtInfo.getHostname(), agtInfo.getOs(), agtInfo.getPort(), agtInfo.getFlags())))
				{
					updateACFields(agtInfo, acOld);

					ServerEngine.getInstance().getEventsRouter().addPendingToALL("GETAGENTCARDS");
				}

				m_pendingAgentRequestsTimes.put(acOld.getAgentID(), System.currentTimeMillis());
			}
			else
			{
				// Unknown ID: first search by hostname and port, then pass the remote IP as the
				// node name, which matches only cards whose stored hostname is that IP string.
				acOld = getAgentCard(agtInfo.getHostname(), agtInfo.getPort());
				if (acOld == null)
					acOld = getAgentCard(agtInfo.getRemoteIP(), agtInfo.getPort());

				if (acOld != null)
				{
					// Update IP/hostname only for non-TLS agents or known TLS-agents.
					try
					{
						// A TLS agent's fields are copied only when it is TLS-ready and the
						// certificate manager knows the stored ID; a certificate-check exception
						// is logged and leaves the card unchanged, while the steps below still
						// run.
						if (!agtInfo.isTLS() || (agtInfo.isTLSReady() && isKnownAgent(acOld.getAgentID())))
						{
							updateACFields(agtInfo, acOld);
							saveAgentCard(acOld);
						}
					}
					catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | InvalidAlgorithmParameterException e)
					{
						RTLogger.print(1, "Could not check if agent known: " + acOld.toStringExt());
					}

					// When the matched card carries a different ID than the announcing agent, the
					// stored card's sendAgentID is called.
					if (!acOld.getAgentID().equals(agtInfo.getId()))
						acOld.sendAgentID();

					if (!acOld.isFirewalled())
					{
						// The heartbeat is restarted by removing the task by name and re-adding
						// it, but only when the port is positive.
						m_scheduler.removeTask(AgentHB.getName(acOld.getAgentID()));
						if (acOld.getAgentPort() > 0)
						{
							AgentHB hb = new AgentHB(acOld);
							m_scheduler.addTask(hb, 0);
						}
					}

					RTLogger.print(3, "Pending Agent attr: " + acOld.toStringExt());
				}
				else
				{
					// Builds a new pending card. Example: host "web1" on port 9999 (not
					// BM.AGENT_PORT) gets label "web1(9999)"; port -2 gives mode 7, any other port
					// mode 0, and the port is stored as a string.
					HashMap<String, Object> m = new HashMap<String, Object>();
					m.put("HOSTNAME", agtInfo.getHostname());
					m.put("ID", agtInfo.getId());
					m.put("IP", agtInfo.getRemoteIP());
					m.put("DESCRIPTION", "Discovered " + agtInfo.getHostname() + " (" + agtInfo.getRemoteIP() + ")");

					if (agtInfo.getPort() != BM.AGENT_PORT)
						m.put("LABEL", agtInfo.getHostname() + "(" + agtInfo.getPort() + ")");
					else
						m.put("LABEL", agtInfo.getHostname());

					m.put("MODE", (agtInfo.getPort() == -2 ? 7 : 0));
					m.put("OS", agtInfo.getOs());
					m.put("APPROVED", 0);
					m.put("DISABLED", 0);
					m.put("PORT", agtInfo.getPort() + "");

					ac = new AgentCard(m);
					// The CSR is kept on the card so approveAgent can process it later.
					ac.csr = agtInfo.certificate;
					m_agentsPending.put(agtInfo.getId(), ac);
					m_pendingAgentRequestsTimes.put(agtInfo.getId(), System.currentTimeMillis());

					RTLogger.print(3, "Pending AC:" + ac + " port:" + agtInfo.getPort());

					// Auto-approval runs after the card is in the pending map, because
					// approveAgent looks it up there first.
					if (ServerEngine.getInstance().getServerProps().isAutoApproval())
						approveAgent(agtInfo.getId());

					ServerEngine.getInstance().getEventsRouter().addPendingToALL("GETAGENTCARDS");
				}
			}
		}
	}

	/**
	 * Returns false, after logging, when no certificate manager is available; otherwise the
	 * manager decides.
	 */
	private boolean isKnownAgent(String agentId) throws NullPointerException, KeyStoreException, CertificateException, NoSuchAlgorithmException, InvalidAlgorithmParameterException
	{
		boolean agentKnown = false;
		CertificateManager certificateManager = ServerEngine.getInstance().getCertificateManager();
		if (certificateManager == null)
		{
			RTLogger.print(1, "Agent certificate check failed. Certificate manager is null");
		}
		else
		{
			agentKnown = certificateManager.isKnownAgent(agentId);
		}
		return agentKnown;
	}


	/**
	 * Removes the card from memory and, for external cards, from the hostname/IP index; the DB,
	 * heartbeat and license are left as they are.
	 */
	public AgentCard removeAgentCard(String id)
	{
		AgentCard removed = m_agents.remove(id);
		if (removed != null && removed.isExternal())
			forgetExternalAgentCard(removed);
		return removed;
	}


	/**
	 * Counts every non-external entry of the main map, including cards tied to a related server.
	 */
	@Override
	public int getRealAgentCardsCount()
	{
		int res = 0;
        for (Entry<String, AgentCard> en : m_agents.entrySet())
        {
            if (!en.getValue().isExternal())
                res++;
        }
        return res;
    }

	private void updateACFields(AgentInfo agtInfo, AgentCard ac)
	{
		if (!agtInfo.getRemoteIP().equals(ac.getAgentIP()))
			ac.setNewAgentIP(agtInfo.getRemoteIP());

		// The old default label must be computed from the host and port before the setters below
		// overwrite them.
		String oldDefaultLabel = ac.getAgentHost();
		if (ac.getAgentPort() != BM.AGENT_PORT)
			oldDefaultLabel = oldDefaultLabel + "(" + ac.getAgentPort() + ")";

		String newDefaultLabel = agtInfo.getHostname();
		if (agtInfo.getPort() != BM.AGENT_PORT)
			newDefaultLabel = newDefaultLabel + "(" + agtInfo.getPort() + ")";

		ac.setHostName(agtInfo.getHostname());
		ac.setOSName(agtInfo.getOs());
		ac.setAgentPort(agtInfo.getPort());
		if (ac.getAgentPort() == -2) ac.setDefaultMode(7);
		int agtInfoFlags = agtInfo.getFlags();
		// Bit 0x10 is added to the reported flags whenever the card reports an agent outage, so an
		// announcement cannot clear it.
		if (ac.getAgentOutage()) agtInfoFlags |= 0x10;
		ac.setAgentFlags(agtInfoFlags);

		// A label is replaced only while it still equals the old default. Example: host "a", port
		// 9999, label "a(9999)"; the agent now reports host "b" on BM.AGENT_PORT, so the label
		// becomes "b", while a custom label would stay.
		if (ac.getLabel().equals(oldDefaultLabel))
			ac.setLabel(newDefaultLabel);
        ac.csr = agtInfo.certificate;
	}

	@Override
	public void checkPending()
	{
		_checkPending();
	}

	/**
	 * Expires pending entries whose last announcement is more than 30000 ms old, removing them
	 * from both pending maps; a missing time counts as 0, so such entries always expire.
	 */
	private void _checkPending()
	{
		String id;
		Long time;
		long delta;

		boolean sendGetAgentsCMD = false;

		for (Iterator<String> it = m_pendingAgentRequestsTimes.keySet().iterator(); it.hasNext(); )
		{
			id = it.next();

			time = m_pendingAgentRequestsTimes.get(id);
			if (time == null)
				time = 0L;

			delta = System.currentTimeMillis() - time;

			if (delta > 30000)
			{
				sendGetAgentsCMD = true;
				// Removing through the maps while iterating the key set is allowed because
				// ConcurrentHashMap iterators are weakly consistent.
				m_agentsPending.remove(id);
				m_pendingAgentRequestsTimes.remove(id);
			}
		}

		// One broadcast covers all expired entries of this pass.
		if (sendGetAgentsCMD)
			ServerEngine.getInstance().getEventsRouter().addPendingToALL("GETAGENTCARDS");
	}

	@Override
	public boolean approveAgent(String id)
	{
		boolean localAgent = false;
		// Pending cards are looked up first; an already registered card can also be approved
		// again, and gets a placeholder OS name if it has none.
		AgentCard ac = m_agentsPending.get(id);
		if (ac == null)
		{
			ac = getAgentCardByID(id);
			if (ac != null)
			{
				if (ac.getOSName() == null || ac.getOSName().isEmpty()) {
                    // temporary OS name until the agent reports its own
                    ac.setOSName("Connecting...");
                }
			}
		}
		if (ac != null && ac.isLocalAgent())
		{
			localAgent = true;

			// The approved flag is set before saving so the DB row records it; any failure in this
			// block resets the flag and rethrows as a RuntimeException.
			ac.setApproved();
			try
			{
				saveAgentCard(ac);


                if(ac.csr!=null)
                    ServerEngine.getInstance().getAgentCertificates().processAgentCSR(ac,ac.csr);

				// The card leaves the pending map only after the save and CSR processing succeed,
				// and then enters the main map and index.
				m_agentsPending.remove(id);
				putAgentCard(ac);

				if (ac.getAgentPort() > 0)
				{
					AgentHB hb = new AgentHB(ac);
					m_scheduler.addTask(hb, 0);
				}

				{
					// Submits an internal event for the agent's host with its ID in T1 to announce
					// the approval.
					SEventFwd sm = SMessage.createMessage(1, 1, ac.getAgentHost(), "BOOM_SERVER", "BOOM_AGENT", "BOOM Server", "Agent approved");
					sm.setNode(ac.getAgentHost());
					sm.setT1(ac.getAgentID());
					ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal(sm);
				}
			}
			catch (Throwable e)
			{
				ac.setUnApproved();
				RuntimeException r = new RuntimeException(e);
				RTLogger.print(2, "Error approving AC: " + ac + " " + ac.getOSName());
				throw r;
			}
		}
		else
		{
			// Non-local cards: a slave-linked card is forwarded to its slave as an APPROVE_AGENT
			// job when the slave's scenario is below 3 and false is returned; an external card is
			// approved and saved here and true is returned.
			AgentCard remote;
			if ((remote = getAgentCardByID(id)) != null)
			{
				if (remote.getRelatedServer() != null)
				{
					SlaveServerCard ssc = ServerEngine.getInstance().getSlave(remote.getRelatedServer());
					if (ssc != null && ssc.getScenario() < 3)
					{
						ssc.getServerClient().start("JOB", "APPROVE_AGENT", new String[]{id});
					}
				}
				else if (remote.isExternal())
				{
					remote.setApproved();
					saveAgentCard(remote);

					return true;
				}
			}
		}

		return localAgent;
	}

	@Override
	public void deleteAgent(String id)
	{
		ArrayList<String> toDeleteAgentIDs = new ArrayList<String>(1);
		toDeleteAgentIDs.add(id);
		deleteAgents(toDeleteAgentIDs);
	}

	/**
	 * Returns whether any node group link was removed. IDs still in the pending map are skipped
	 * entirely, so deleting a pending agent leaves it pending.
	 */
	@Override
	public boolean deleteAgents(List<String> ids)
	{
		boolean nodeGroupsUpdated = false;
		if (ids == null || ids.size() == 0) return nodeGroupsUpdated;

		HashMap<SlaveServerCard, List<String>> slaves = new HashMap<>();
		List<String> localAgentsToDelete = new ArrayList<>();

		for (String id : ids)
		{
			if (!m_agentsPending.containsKey(id))
			{
				nodeGroupsUpdated = NodeGroupRepository.getInstance().deleteLinked(id) || nodeGroupsUpdated;

				AgentCard ac = m_agents.get(id);
				// Local cards leave memory at once; non-external ones also lose their heartbeat,
				// assignments and license, while external ones lose their index entries.
				if (ac != null && ac.isLocalAgent())
				{
					localAgentsToDelete.add(id);
					m_agents.remove(id);
					if (!ac.isExternal())
					{
						m_scheduler.removeTask(AgentHB.getName(ac.getAgentID()));
						if (ServerEngine.getInstance().getAssignmentRepository() != null)
							ServerEngine.getInstance().getAssignmentRepository().deleteAgent(id);
						ServerEngine.getInstance().unregisterAgentFromLicensed(id);
					}
					else
					{
						forgetExternalAgentCard(ac);
					}
				}
				else if (ac != null && ac.getRelatedServer() != null)
				{
					// Slave-linked IDs are grouped per slave with a scenario below 3 so each slave
					// gets a single job.
					SlaveServerCard ssc = ServerEngine.getInstance().getSlave(ac.getRelatedServer());
					if (ssc != null && ssc.getScenario() < 3)
					{
						List<String> list = slaves.computeIfAbsent(ssc, k -> new LinkedList<>());
						list.add(id);
					}
				}
				else
				{
					// Unknown agent: ask all slave servers to delete it.
					for (SlaveServerCard ssc : ServerEngine.getInstance().getSlaves())
					{
						if (ssc != null && ssc.getScenario() < 3)
						{
							List<String> list = slaves.computeIfAbsent(ssc, k -> new LinkedList<>());
							list.add(id);
						}
					}
				}
			}
		}


		if (localAgentsToDelete.size() > 0)
		{
			// DB rows, cube summary and certificate are removed on a pool thread so the caller
			// does not wait; the trust store is saved once after the loop rather than per agent.
			List<String> td = localAgentsToDelete;
			ServerThreadPool.getInstance().submit(new Runnable()
			{
				@Override
				public void run()
				{
					if (td.size() > 0)
					{
						for (String agentID : td)
						{
							Cube.getInstance().removeAgentCardStatusSummary(agentID);
							m_db.deleteAgent(agentID);
							m_db.deleteAgentAssignments(agentID);
							try
							{
								CertificateManager certificateManager = ServerEngine.getInstance().getCertificateManager();
								if (certificateManager != null)
									certificateManager.getTsClient().deleteCertificate(agentID);
							}
							catch (KeyStoreException e)
							{
								RTLogger.print(1, "error delete cert for " + agentID, e);
							}
						}
						try{
							ServerEngine.getInstance().getCertificateManager().getTsClient().saveKeyStore();
						}
						catch (Exception e)
						{
							RTLogger.print(1, "error save trust store ", e);
						}
					}
				}
			});
		}

		for (Entry<SlaveServerCard, List<String>> en : slaves.entrySet())
		{
			SlaveServerCard ssc = en.getKey();
			List<String> l = en.getValue();
			if (l != null && l.size() > 0)
			{
				// One DELETE_AGENT job per slave carries all of its IDs.
				ssc.getServerClient().start("JOB", "DELETE_AGENT", l.toArray(new String[0]));
			}
		}

		if (localAgentsToDelete.size() > 0)
			ServerEngine.getInstance().getEventsRouter().addPendingToALL(new CMD("GETAGENTCARDS"));
		if (nodeGroupsUpdated)
			ServerEngine.getInstance().getEventsRouter().addPendingToALL(new CMD("REFRESH_NODEGROUPS"));
		return nodeGroupsUpdated;
	}

	/**
	 * Uses the card's current hostnames and IPs, so it clears exactly the entries putAgentCard
	 * made only while those values are unchanged.
	 */
	private void forgetExternalAgentCard(AgentCard ac)
	{
		for (String host : AgentCard.getAllHostnames(ac))
		{
			externalHosts.removeElement(host, ac);
		}
		for (String ip : AgentCard.getAllIPs(ac))
		{
			externalHosts.removeElement(ip, ac);
		}
	}

	/**
	 * Persists the card, then queues a full "GETAGENTCARDS" reload to all clients; any Throwable
	 * from the notification chain is swallowed so a save never fails because of notification.
	 */
	@Override
	public void saveAgentCard(AgentCard ac)
	{
		saveAgentCard_noNotification(ac);
		// notification if having a real ClientProxyManager instance
		try
		{
			ServerEngine.getInstance().getEventsRouter().getEventOperations().getClientProxyMgr().addPendingToALL(new CMD("GETAGENTCARDS"));
		}
		catch (Throwable e)
		{
            // ignore
		}
	}

	@Override
	public void saveAgentCard_notifySingle(AgentCard ac)
	{
		saveAgentCard_noNotification(ac);
		notifySingleAgentChange(ac);
	}

	/**
	 * Queues "GETAGENTCARD_SINGLE" with just this agent's ID instead of a full reload; failures
	 * are ignored as in saveAgentCard.
	 */
	public static void notifySingleAgentChange(AgentCard ac)
	{
		// notification if having a real ClientProxyManager instance
		try
		{
			ServerEngine.getInstance().getEventsRouter().getEventOperations().getClientProxyMgr().addPendingToALL(new CMD("GETAGENTCARD_SINGLE", ac.getAgentID(), null));
		}
		catch (Throwable e)
		{
            // ignore
		}
	}

	@Override
	public void saveAgentCard_noNotification(AgentCard ac)
	{
		m_db.saveAgentCard(ac);
	}

	/**
	 * Builds fresh maps from the DB, labels first; earlier references returned by the getters keep
	 * their old content.
	 */
	@Override
	public void reloadAgentCardCM()
	{
		m_agentsCMLabels = new ConcurrentHashMap<String, String>(m_db.readAgentCMLabel());
		m_agentsCM = new ConcurrentHashMap<>(m_db.readAgentCM());
		RTLogger.print(2, "Extended agent attributes reloaded from the DB");
	}

	/**
	 * Returns an empty list when the user's node right is below GUEST; otherwise main and pending
	 * cards combined, filtered by node-group visibility when the user is filtered.
	 */
	@Override
	public List<AgentCard> getAgentCards(String user)
	{
		LinkedList<AgentCard> allAC = new LinkedList<AgentCard>();
		if (UserManager.getInstance().getRights(UserRight.RIGHT_NODES, user) < UserRight.GUEST) return allAC;

		Collection<AgentCard> values = getAgentCards().values();
		allAC.addAll(values);

		allAC.addAll(getAgentCardsPending().values());
		List<SlaveServerCard> list = ServerEngine.getInstance().getSlaves();
		for (SlaveServerCard ssc : list)
		{
			// Side effect: a slave with no agents gets its dummy pending card registered in the
			// slave and in the main map; since allAC was filled already, that card appears only in
			// later calls.
			if (ssc.getAgents().isEmpty())
			{
				ssc.updateAgent(ssc.getDummyPendingAgentCard());
				putAgentCard(ssc.getDummyPendingAgentCard());
			}
		}

		if (UserManager.getInstance().isUserNodeGroupFiltered(user))
		{
			GroupTreeObject nodeGroups = UserManager.getInstance().getNodeGroups(user);
			allAC.removeIf(ac -> !UserManager.getInstance().isAgentVisible(user, ac.getAgentID(), nodeGroups));
		}

		return allAC;
	}

	@Override
	public void createAgentCard(AgentCard ac, String user) throws Exception
	{
		// Lowercasing comes after normalization, so a hostname obtained by reverse lookup is
		// lowercased too.
		normalizeHostnameAndIP(ac);
		if (ServerEngine.getInstance().getServerProps().isUseHostLowercase())
			ac.setHostName(ac.getAgentHost().toLowerCase());

		if (ac.isExternal())
		{
			// External cards are only handed to the resolver when one exists; they are not saved
			// or put into the maps here.
			if (ServerEngine.getInstance().getExternalHostResolver() != null)
				ServerEngine.getInstance().getExternalHostResolver().addExternalHost(ac, user);
		}
		else
		{
			// Conflict checks: same ID among local cards (external included), same hostname and
			// port among all cards, then same IP and port; getAgentCard(ip) returns null when the
			// IP is already shared, so that last check does not fire then.
			AgentCard potentialConflict = getLocalAgentCard(ac.getAgentID(), true);
			if (potentialConflict != null)
			{
				throw new Exception("Skip creation of the conflicting AgentCard. Agent ID is already in use: " + ac.getAgentID());
			}
			potentialConflict = getAgentCard(ac.getAgentHost(), ac.getAgentPort());
			if (potentialConflict != null)
			{
				throw new Exception("Skip creation of the conflicting AgentCard. Already used hostname: " + ac.getAgentHost());
			}
			potentialConflict = getAgentCard(ac.getAgentIP());
			if (potentialConflict != null && potentialConflict.getAgentPort() == ac.getAgentPort())
			{
				throw new Exception("Skip creation of the conflicting AgentCard. Already used IP: " + ac.getAgentIP());
			}

			// A reachable card starts in mode 0 with an immediate heartbeat; a firewalled card or
			// one without a positive port gets mode 7 and any heartbeat is removed.
			if (!ac.isFirewalled() && ac.getAgentPort() > 0)
			{
				ac.setModeSilently(0);
				AgentHB hb = new AgentHB(ac);
				m_scheduler.addTask(hb, 0);
			}
			else
			{
				ac.setModeSilently(7);
				m_scheduler.removeTask(AgentHB.getName(ac.getAgentID()));
			}

			ServerEngine.getInstance().ensureLicense(ac);

			saveAgentCard(ac);
			putAgentCard(ac);
			// Audited as "BOOM_SERVER" when no user is given.
			ServerEngine.getInstance().getAuditLog().logCreate(user == null ? "BOOM_SERVER" : user, ac.toString());
		}
	}


	/**
	 * Fills whichever of hostname and IP is blank from the other; both blank throws.
	 */
	private void normalizeHostnameAndIP(AgentCard ac) throws Exception
	{
		if (ac.getAgentHost() == null || ac.getAgentHost().trim().isEmpty())
		{
			if (ac.getAgentIP() == null || ac.getAgentIP().isEmpty())
			{
				throw new Exception("empty hostname and IP");
			}
			else
			{
				try
				{
					// Reverse lookup; when it fails the IP string itself becomes the hostname.
					ac.setHost(InetAddress.getByName(ac.getAgentIP()).getHostName());
				}
				catch (UnknownHostException e)
				{
					// not resolvable IP, just use it as hostname
					RTLogger.print(5, "error lookup hostname: " + ac.getAgentIP());
					ac.setHost(ac.getAgentIP());
				}
			}
		}

		if (ac.getAgentIP() == null || ac.getAgentIP().trim().isEmpty())
		{
			// resolve the IP from the hostname
			try
			{
				// Forward lookup; on failure only a log line is written and the IP stays blank.
				ac.setIP(InetAddress.getByName(ac.getAgentHost()).getHostAddress());
			}
			catch (UnknownHostException e)
			{
				RTLogger.print(5, "error lookup IP: " + ac.getAgentHost());
			}
		}

	}

	@Override
	public AgentCard updateFrom(AgentCard ac, String user)
	{

		// The card must exist as a local card (external allowed); description, label, port and
		// flags are always copied from the incoming card.
		AgentCard stored = getLocalAgentCard(ac.getAgentID(), true);

		stored.setDescription(ac.getDescription());
		stored.setLabel(ac.getLabel());
		stored.setAgentPort(ac.getAgentPort());
		stored.setAgentFlags(ac.getAgentFlags());
		// Only the "PRIMARY_SERVER" user may change host, IP, disabled flag, default mode and OS;
		// for external cards others may change host and IP, lowercased when the server property
		// says so.
		if ("PRIMARY_SERVER".equals(user))
		{
			// "primary server" is allowed to change server-level instance related fields
			stored.setHost(ac.getAgentHost());
			stored.setIP(ac.getAgentIP());
			stored.setDisabled(ac.isDisabled());
			stored.setDefaultMode(ac.getDefaultMode());
			stored.setOSName(ac.getOSName());
		}
		else if (stored.isExternal())
		{
			// "external hosts ui" is allowed to change external-agent host-related fields
			stored.setHost((ServerEngine.getInstance().getServerProps().isUseHostLowercase()) ? ac.getAgentHost().toLowerCase() : ac.getAgentHost());
			stored.setIP((ServerEngine.getInstance().getServerProps().isUseHostLowercase()) ? ac.getAgentIP().toLowerCase() : ac.getAgentIP());
		}

		// Enabling calls sendEnableAgent and is audited only when a license is granted; disabling
		// calls sendDisableAgent and releases the license.
		if (!ac.isDisabled() && stored.isDisabled())
		{
			stored.sendEnableAgent();
			if(ServerEngine.getInstance().ensureLicense(ac))
				ServerEngine.getInstance().getAuditLog().logModify(user, "Agent/" + stored, ac.isDisabled() ? "Disabled" : "Enabled");
		}
		else if (ac.isDisabled() && !stored.isDisabled())
		{
			stored.sendDisableAgent();
			ServerEngine.getInstance().unregisterAgentFromLicensed(ac.getAgentID());
			ServerEngine.getInstance().getAuditLog().logModify(user, "Agent/" + stored, ac.isDisabled() ? "Disabled" : "Enabled");

		}

		int modeIncoming = ac.getMode();
		// Turning firewalled on removes the heartbeat; turning it off forces mode 0 and, for
		// non-external cards, starts a heartbeat, while external cards get OS "_External".
		if (ac.isFirewalled() && !stored.isFirewalled())
		{
			m_scheduler.removeTask(AgentHB.getName(stored.getAgentID()));
			ServerEngine.getInstance().getAuditLog().logModify(user, "Agent/" + stored, "Firewalled ON");
		}
		else if (!ac.isFirewalled() && stored.isFirewalled())
		{
			modeIncoming = 0;
			if (!stored.isExternal())
			{
				AgentHB hb = new AgentHB(stored);
				m_scheduler.addTask(hb, 0);
				ServerEngine.getInstance().getAuditLog().logModify(user, "Agent/" + stored, "Firewalled OFF");
			}
			else
			{
				stored.setOSName("_External");
			}

		}
		// The mode is set without its own notification because the save below sends one
		// single-card notification.
		stored.setModeSilently(modeIncoming);
		saveAgentCard_notifySingle(stored);
		return stored;
	}

	/**
	 * Does nothing here.
	 */
	@Override
	public void setAgentsOffline(String slaveServer) {
	}

	@Override
	public Map<String, AgentCardCM> getAgentCardCMLocalOnly() {
		// Live local map only; getAgentCardCM below returns a copy in which each slave's entries
		// override local ones with the same ID, in slave order.
		return m_agentsCM;
	}

	@Override
	public Map<String, AgentCardCM> getAgentCardCM() {
		LinkedHashMap<String, AgentCardCM> map = new LinkedHashMap<>(m_agentsCM);
		for (SlaveServerCard ssc : ServerEngine.getInstance().getSlaves()) {
			map.putAll(ssc.getAgentCMs());
		}
		return map;
	}

	@Override
	public Map<String, String> getAgentCardCMLabels()
	{
		return m_agentsCMLabels;
	}

	@Override
	public AgentCardCM getAgentCardCM(String agentID)
	{
		return m_agentsCM.get(agentID);
	}

	@Override
	public void saveAgentCardCM(AgentCardCM acm) throws Exception
	{
		// Wraps the single entry so both overloads share the same DB-then-memory path.
		List<AgentCardCM> l = new ArrayList<>(1);
		l.add(acm);
		saveAgentCardCM(l);
	}

	@Override
	public void saveAgentCardCM(Collection<AgentCardCM> list) throws SQLException
	{
		// DB first: the memory map is updated only if the DB save returns without exception.
		m_db.saveAgentCMs(list);
		for (AgentCardCM agentCardCM : list)
		{
			putAgentCardCM(agentCardCM);
		}
	}

	public void putAgentCardCM(AgentCardCM acm)
	{
		m_agentsCM.put(acm.getID(), acm);
	}

	/**
	 * Resolves to the label, to the hostname when the label is empty, or to the ID itself when the
	 * agent is unknown; a null label is returned as null.
	 */
	@Override
	public String resolve(String agentID)
	{	String retVal = agentID;
		AgentCard ac = getAgentCardByID(agentID);
		if (ac != null) {
			retVal = ac.getLabel();
			if ("".equals(retVal)){
				retVal = ac.getAgentHost();
			}
		}
		return retVal;
	}

    @Override
    public void addExternalHost(String hostNameOrIP, String agentID) {
        AgentCard ac0 = getAgentCardByID(agentID);

		// Offers the name to the resolver only when auto-detection is on, the name is non-empty,
		// the agent is known and the name differs case-insensitively from the agent's own hostname
		// and IP.
		if (ServerEngine.getInstance().getServerProps().getAutoDetectExternalHosts()
				&& hostNameOrIP != null && hostNameOrIP.length() > 0
				&& ac0 != null
                && !ac0.getAgentHost().equalsIgnoreCase(hostNameOrIP)
                && !ac0.getAgentIP().equalsIgnoreCase(hostNameOrIP)
				)
        {
            if(ServerEngine.getInstance().getExternalHostResolver() != null)
                ServerEngine.getInstance().getExternalHostResolver().offer(hostNameOrIP, agentID);
        }
    }

    /**
     * Removes the card from memory; when its related slave is found, the slave also drops it and
     * receives a DELETE_AGENT job, and clients are told to reload.
     */
    @Override
    public void removeFwdAgentCard(String agentID)
    {
        AgentCard toRemove = null;
        if ((toRemove = removeAgentCard(agentID)) != null)
        {
            SlaveServerCard ssc = ServerEngine.getInstance().getSlave(toRemove.getRelatedServer());
            if (ssc != null) {
                ssc.removeAgent(toRemove);
                ssc.getServerClient().start("JOB", "DELETE_AGENT", new String[]{agentID});
            }
            ServerEngine.getInstance().getEventsRouter().addPendingToALL("GETAGENTCARDS");
        }
    }

    /**
     * IDs are collected first and removed afterwards; serverHostname must be non-null, the slave
     * itself is not contacted, and the reload broadcast goes out even when nothing matched.
     */
    @Override
    public void removeFwdAgentCards(String serverHostname)
    {
        ArrayList<String> aids = new ArrayList<>();
        for (Entry<String, AgentCard> en : getAgentCards().entrySet()) {
            String id = en.getKey();
            AgentCard ac = en.getValue();
            if (ac != null && serverHostname.equals(ac.getRelatedServer())) {
                aids.add(id);
            }
        }
        for (String aid : aids) {
            removeAgentCard(aid);
        }
        ServerEngine.getInstance().getEventsRouter().addPendingToALL("GETAGENTCARDS");
    }
}
