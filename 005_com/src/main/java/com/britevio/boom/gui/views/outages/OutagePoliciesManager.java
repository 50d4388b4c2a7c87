/*
 * Holds a process-wide cache of outage policies and their statuses, grouped by the server named in
 * each status's BOOMSERVER option. reloadData registers the manager as the post-process callback
 * and starts the given client. When an ScGetServerPolicies result succeeds, postProcess rebuilds
 * both maps under the write lock; when it fails, an error box is shown and the cache is left as it
 * was. The getters read under the read lock, and a null server name is looked up under the same
 * key as statuses that have no BOOMSERVER option.
 */
package com.britevio.boom.gui.views.outages;

import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.ctrl.sc.in.ScGetServerPolicies;
import com.britevio.shared.ext.OutagePolicy;
import com.britevio.shared.ext.ServerPolicyStatus;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.swt.SWT;

public class OutagePoliciesManager implements ICmdPostProcess {
	/**
	 * Server name to its policies, in the order the result listed them.
	 */
	public Map<String, List<OutagePolicy>> m_slaveOutagePolicies = new ConcurrentHashMap<String, List<OutagePolicy>>();
	/**
	 * Server name to a map from policy ID to that policy's status.
	 */
	public Map<String, Map<String, ServerPolicyStatus>> m_slaveOutagePoliciesStatuses = new ConcurrentHashMap<String, Map<String, ServerPolicyStatus>>();
	private ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock();
	private static OutagePoliciesManager m_instance = null;
	/**
	 * Lazily created singleton; synchronized so that concurrent first calls still produce only one
	 * instance.
	 */
	public static synchronized OutagePoliciesManager getInstance()
	{
		if(m_instance == null)
		{
			m_instance = new OutagePoliciesManager();
		}
		return m_instance;
	}
	/**
	 * Returns without touching the cache; the maps change only when postProcess is called with the
	 * result.
	 */
	public void reloadData(ServerClient sc){
		sc.addCmdPostProcess(this);
		sc.start();
	}
	@Override
	public void postProcess(ServerClient client) {
		if (client instanceof ScGetServerPolicies)
		{
			ScGetServerPolicies sc = (ScGetServerPolicies)client;
			if (sc.isSuccess())
			{
				try
				{
					m_lock.writeLock().lock();
					// Both maps are cleared and rebuilt under one write lock, so readers never see
					// old and new entries mixed.
					m_slaveOutagePolicies.clear();
					m_slaveOutagePoliciesStatuses.clear();
					List<OutagePolicy> listOP = sc.getServerPolicies();
					Map<String, ServerPolicyStatus> listSP = sc.getStatuses();
					for(OutagePolicy op : listOP)
					{
						ServerPolicyStatus sps = listSP.get(op.getID());
						// Policies without a status are dropped and appear in neither map.
						if (sps != null)
						{
							// E.g. a status whose BOOMSERVER option is "s1" adds its policy to the
							// list under "s1" and its status to the "s1" map under the policy ID.
							String slaveServer = sps.getOption("BOOMSERVER");
							if (slaveServer == null) slaveServer = "";
							List<OutagePolicy> plist = m_slaveOutagePolicies.get(slaveServer);
							if (plist==null)
							{
								plist = new LinkedList<OutagePolicy>();
								m_slaveOutagePolicies.put(slaveServer, plist);
							}
							plist.add(op);
							Map<String, ServerPolicyStatus> s = m_slaveOutagePoliciesStatuses.get(slaveServer);
							if (s==null)
							{
								s = new LinkedHashMap<String, ServerPolicyStatus>();
								m_slaveOutagePoliciesStatuses.put(slaveServer, s);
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
				// The cache keeps its previous contents when the request fails.
				new ShowMessageBox("Error", client.getLastException().getMessage(), SWT.ICON_ERROR);
			}
		}
	}
	public List<OutagePolicy> getServerPolicies(String server)
	{
		if (server == null) server = "";
		List<OutagePolicy> list = null;
		try
		{
			m_lock.readLock().lock();
			// The stored list itself is returned, not a copy, so a caller holds the same list that
			// later lookups return until the next reload replaces the maps.
			list = m_slaveOutagePolicies.get(server);
			if (list==null)
			{
				// A ReentrantReadWriteLock read lock cannot be upgraded, so it is released before
				// the write lock is taken.
				m_lock.readLock().unlock();
				m_lock.writeLock().lock();
				try
				{
					// another thread may have stored a list while no lock was held
					list = m_slaveOutagePolicies.get(server);
					if (list == null)
					{
						list = new LinkedList<OutagePolicy>();
						m_slaveOutagePolicies.put(server, list);
					}
				}
				finally
				{
					m_lock.writeLock().unlock();
					// Re-taking the read lock keeps it balanced with the unlock in the outer
					// finally.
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
	public ServerPolicyStatus getServerPolicyStatus(String server, String id)
	{
		if (server == null) server = "";
		ServerPolicyStatus sps = null;
		try
		{
			m_lock.readLock().lock();
			Map<String, ServerPolicyStatus> map = m_slaveOutagePoliciesStatuses.get(server);
			if (map != null)
			{
				sps = map.get(id);
			}
		}
		finally
		{
			m_lock.readLock().unlock();
		}
		return sps;
	}
	/**
	 * Searches every server's status map and returns the first match found in the map's iteration
	 * order, or null when no server has that ID.
	 */
	public ServerPolicyStatus getServerPolicyStatus(String id)
	{
		ServerPolicyStatus sps = null;
		try
		{
			m_lock.readLock().lock();
			for(Map<String, ServerPolicyStatus> map : m_slaveOutagePoliciesStatuses.values())
			{
				if (map != null)
				{
					sps = map.get(id);
				}
				if (sps != null) break;
			}
		}
		finally
		{
			m_lock.readLock().unlock();
		}
		return sps;
	}
}
