/*
 * Caches server policies fetched from the server and groups them by the server each one belongs
 * to, for the outage views. A fetch command passed to reloadData is started with this singleton as
 * its post-process. When the fetch succeeds, postProcess rebuilds both maps under the write lock,
 * and the getters read them under the read lock. Policies are keyed by their status option
 * BOOMSERVER, with an empty string when that option is missing. A failed fetch leaves the cached
 * maps as they were and shows an error box.
 */
package com.britevio.boom.gui.views.outages;

import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.ctrl.sc.in.ScGetExtendedServerPolicies;
import com.britevio.ctrl.sc.in.ScGetModifyServerPolicies;
import com.britevio.shared.ext.ExtendedServerPolicy;
import com.britevio.shared.ext.ModifyServerPolicy;
import com.britevio.shared.ext.ServerPolicyStatus;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ServerPolicyManager implements ICmdPostProcess
{
	/**
	 * Maps a server key to that server's policies, in the order the fetch command returned them;
	 * getServerPolicies hands out these same lists.
	 */
	public Map<String, List<ModifyServerPolicy>>  m_slaveModifyPolicies	   = new ConcurrentHashMap<String, List<ModifyServerPolicy>>();
	/**
	 * Maps a server key to a map from policy ID to status; LinkedHashMap keeps the IDs in the same
	 * insertion order as the matching policy list.
	 */
	public Map<String, Map<String, ServerPolicyStatus>> m_slaveModifyPoliciesStatuses = new ConcurrentHashMap<String, Map<String, ServerPolicyStatus>>();

	/**
	 * The write lock covers the clear-and-rebuild in postProcess so readers holding the read lock
	 * never see half-filled maps, which the concurrent maps alone would not prevent.
	 */
	private ReentrantReadWriteLock	 m_lock 		 = new ReentrantReadWriteLock();

	private static ServerPolicyManager m_instance = null;

	/**
	 * Lazily creates the single instance; synchronized so concurrent first calls cannot create
	 * two.
	 */
	public static synchronized ServerPolicyManager getInstance()
	{
		if (m_instance == null)
		{
			m_instance = new ServerPolicyManager();
		}

		return m_instance;
	}

	/**
	 * Registers this manager before starting the command so the result reaches postProcess;
	 * callers may already have added post-processes of their own.
	 */
	public void reloadData(ServerClient sc)
	{
		sc.addCmdPostProcess(this);
		sc.start();
	}

	public void postProcess(ServerClient client)
	{
		// Both fetch kinds rebuild the cache in the same way, and ExtendedServerPolicy entries go
		// into the same ModifyServerPolicy lists.
		if (client instanceof ScGetModifyServerPolicies)
		{
			ScGetModifyServerPolicies sc = (ScGetModifyServerPolicies) client;
			if (sc.isSuccess())
			{
				try
				{

					// Both maps are emptied first, so a policy removed on the server disappears
					// from every server key after the rebuild.
					m_lock.writeLock().lock();
					m_slaveModifyPolicies.clear();
					m_slaveModifyPoliciesStatuses.clear();

					List<ModifyServerPolicy> listOP = sc.getServerPolicies();
					Map<String, ServerPolicyStatus> listSP = sc.getStatuses();

					for (ModifyServerPolicy op : listOP)
					{
						// A policy with no status entry is skipped and so never reaches the cache.
						ServerPolicyStatus sps = listSP.get(op.getID());
						if (sps != null)
						{
							// A missing BOOMSERVER option files the policy under the empty key,
							// which the table provider treats as the master server.
							String slaveServer = sps.getOption("BOOMSERVER");
							if (slaveServer == null)
								slaveServer = "";

							List<ModifyServerPolicy> plist = m_slaveModifyPolicies.get(slaveServer);
							if (plist == null)
							{
								plist = new LinkedList<ModifyServerPolicy>();
								m_slaveModifyPolicies.put(slaveServer, plist);
							}
							plist.add(op);

							Map<String, ServerPolicyStatus> s = m_slaveModifyPoliciesStatuses.get(slaveServer);
							if (s == null)
							{
								s = new LinkedHashMap<String, ServerPolicyStatus>();
								m_slaveModifyPoliciesStatuses.put(slaveServer, s);
							}
							s.put(op.getID(), sps);
						}
					}

				}
				finally
				{
					m_lock.writeLock().unlock();
				}
			}
			else
			{
				new ShowMessageBox("Error", client.getLastException().getMessage(), 1);
			}
		}
		else if (client instanceof ScGetExtendedServerPolicies)
		{
			ScGetExtendedServerPolicies sc = (ScGetExtendedServerPolicies) client;
			if (sc.isSuccess())
			{
				try
				{

					m_lock.writeLock().lock();
					m_slaveModifyPolicies.clear();
					m_slaveModifyPoliciesStatuses.clear();

					List<ExtendedServerPolicy> listOP = sc.getExtServerPolicies();
					Map<String, ServerPolicyStatus> listSP = sc.getStatuses();

					for (ExtendedServerPolicy op : listOP)
					{
						ServerPolicyStatus sps = listSP.get(op.getID());
						if (sps != null)
						{
							String slaveServer = sps.getOption("BOOMSERVER");
							if (slaveServer == null)
								slaveServer = "";

							List<ModifyServerPolicy> plist = m_slaveModifyPolicies.get(slaveServer);
							if (plist == null)
							{
								plist = new LinkedList<ModifyServerPolicy>();
								m_slaveModifyPolicies.put(slaveServer, plist);
							}
							plist.add(op);

							Map<String, ServerPolicyStatus> s = m_slaveModifyPoliciesStatuses.get(slaveServer);
							if (s == null)
							{
								s = new LinkedHashMap<String, ServerPolicyStatus>();
								m_slaveModifyPoliciesStatuses.put(slaveServer, s);
							}
							s.put(op.getID(), sps);
						}
					}

				}
				finally
				{
					m_lock.writeLock().unlock();
				}
			}
			else
			{
				new ShowMessageBox("Error", client.getLastException().getMessage(), 1);
			}
		}
	}

	/**
	 * Returns the live list for the server key and never returns null: when the key is absent, an
	 * empty list is created and stored. A null server is treated as the empty key.
	 */
	public List<ModifyServerPolicy> getServerPolicies(String server)
	{
		List<ModifyServerPolicy> list = null;
		if (server == null) server = "";
		try
		{
			m_lock.readLock().lock();
			list = m_slaveModifyPolicies.get(server);
			if (list == null)
			{
				// A read lock cannot be upgraded to a write lock, so it is released first; the
				// lookup is repeated under the write lock because another thread may have added
				// the entry in between.
				m_lock.readLock().unlock();
				m_lock.writeLock().lock();
				try
				{
					list = m_slaveModifyPolicies.get(server);
					if (list == null)
					{
						list = new LinkedList<ModifyServerPolicy>();
						m_slaveModifyPolicies.put(server, list);
					}
				}
				finally
				{
					m_lock.writeLock().unlock();
					// Taking the read lock again keeps the outer finally's unlock balanced.
					m_lock.readLock().lock();
				}
			}
		}
		finally
		{
			m_lock.readLock().unlock();
		}
		return list;
	}

	/**
	 * Returns null when either the server key or the ID is unknown.
	 */
	public ServerPolicyStatus getServerPolicyStatus(String server, String id)
	{
		ServerPolicyStatus sps = null;
		try
		{
			m_lock.readLock().lock();
			Map<String, ServerPolicyStatus> map = m_slaveModifyPoliciesStatuses.get(server);
			if (map != null)
				sps = map.get(id);
		}
		finally
		{
			m_lock.readLock().unlock();
		}
		return sps;
	}

	/**
	 * Searches every server key and returns the first status with this ID; if the ID exists under
	 * several keys, which one is returned depends on the map's iteration order.
	 */
	public ServerPolicyStatus getServerPolicyStatus(String id)
	{
		ServerPolicyStatus sps = null;
		try
		{
			m_lock.readLock().lock();
			for (Map<String, ServerPolicyStatus> map : m_slaveModifyPoliciesStatuses.values())
			{
				if (map != null)
				{
					sps = map.get(id);
					if (sps != null)
					{
						break;
					}
				}
			}
		}
		finally
		{
			m_lock.readLock().unlock();
		}
		return sps;
	}
}
