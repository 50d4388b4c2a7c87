/*
 * Loads outage policies from ".sp.xml" files into a map keyed by policy ID, and keeps a separate
 * ordered ID list that is saved to an order file and decides the order in which policies are tried
 * against forwarded events. The constructor builds both, then reconciles the list with the loaded
 * policies. Update, replace and delete keep the map, the list and the policy files in step, and
 * broadcast "GET_SERVER_POLICIES_STATUS" to clients. Every registered policy gets this manager as
 * its listener, so its state changes come back through onEvent.
 */
package com.britevio.server.correlation;

import com.britevio.log.RTLogger;
import com.britevio.server.AgentCard;
import com.britevio.server.EventOperationsOutage;
import com.britevio.server.ServerEngine;
import com.britevio.server.SlaveServerCard;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.ext.IServerPolicyListener;
import com.britevio.shared.ext.OutagePolicy;
import com.britevio.shared.ext.ServerPolicyFactory;
import com.britevio.shared.ext.ServerPolicyTemplate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.List;

public class OutageManager extends AbstractOutageManager<OutagePolicy> implements java.lang.Runnable, IServerPolicyListener<OutagePolicy>, IServerCorrelationProcessor {

	/**
	 * Relative path, so it resolves against the process working directory; the file holds one
	 * policy ID per line.
	 */
	public static String SORTED_IDS = "srv/etc/spo_order.dat";
	
	public OutageManager(EventOperationsOutage eo, String dir) {
		super(eo);

		try {

			ServerPolicyFactory spf = new ServerPolicyFactory(dir);
			File dir_ = spf.getDir();
			// listFiles returns null when the directory is missing or unreadable, which the null
			// check below handles.
			File[] list = dir_.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".sp.xml");
				}
			});
			if (list != null) {
				for (File f : list) {
					// Each file is caught on its own, so one broken policy file is logged and the
					// rest still load.
					try {
						OutagePolicy sp = spf.initServerPolicy(f);
						registerServerPolicy(sp);
							
					} catch (Throwable e) {
						RTLogger.print(1, "error initialization ServerPolicy: "+ f.getName(), e);
					}
				}
			}

			File spids = new File(SORTED_IDS);
			try {
			if (spids.exists()) {
				try (FileReader fr = new FileReader(spids);
					BufferedReader br = new BufferedReader(fr))
				{
					String id = null;
					while ((id = br.readLine()) != null) {
						// Lines shorter than 32 characters, such as blank lines, are skipped
						// without a message; only IDs of loaded policies enter the order, and
						// unknown ones are logged.
						if (id.length() >= 32) {
							if (m_policies.containsKey(id)) {
								m_sortedIDs.add(id);
							} else {
								RTLogger.print(2, "Server policy id unknown: " + id);
							}
						}	
					}
				}
			} else {
				// With no order file the list starts empty, and the loop below appends every
				// loaded ID in map iteration order.
				if (!spids.createNewFile()) {
					RTLogger.print(1, "Can't create required file: " + spids.getAbsolutePath());
				}
			}
			} catch (Exception e) {
				RTLogger.print(1, "error reading order file: " + spids.getAbsolutePath(), e);
			}
		
			// Example: the file lists A and B and the loaded policies are B and C. A is dropped as
			// unknown while reading, B is kept, C is appended here, and the resulting order B, C
			// is saved.
			boolean needsToBeStored = false;
			for(String loadedID : m_policies.keySet()) {
				if (!m_sortedIDs.contains(loadedID)) {
					m_sortedIDs.add(loadedID);
					needsToBeStored = true;
					RTLogger.print(2, "Added to sp_order id: " + loadedID);
				}
			}

			// check if all elements on SORTED ids exist on POLICIES
			needsToBeStored = m_sortedIDs.retainAll(m_policies.keySet()) || needsToBeStored;

			if (needsToBeStored) {
				saveOrder(SORTED_IDS);
			}
	
		} catch (Exception e) {
			RTLogger.print(1, "error initialization ServerPolicyFactory", e);
		}

	}

	public void updatePoliciesFromSlave(SlaveServerCard ssc) {
		m_slaveOutagePolicies.put(ssc, ssc.getOutages());
	}

	/**
	 * Unlike the update path, this appends the ID without checking for duplicates, and it saves
	 * the order straight away.
	 */
	protected void addServerPolicy(OutagePolicy p) {
		registerServerPolicy(p);
		m_sortedIDs.add(p.getID());
		saveOrder(SORTED_IDS);
	}

	private void registerServerPolicy(OutagePolicy p) {
		m_policies.put(p.getID(), p);
		p.addListener(this);
	}

	protected void saveServerPolicy(OutagePolicy p) throws Exception {
		ServerPolicyFactory spf = new ServerPolicyFactory(null);
		spf.saveServerPolicy(p);
	}
	
	@Override
	public void updateServerPolicy(OutagePolicy pol, String user) throws Exception {
		
		// An existing policy is changed in place, so its listener and its position in the order
		// stay. A new one takes the user as owner and is registered.
		OutagePolicy runtimeSP = getServerPolicy(pol.getID());
		if (runtimeSP != null) {
			runtimeSP.updateFrom(pol);
			ServerEngine.getInstance().getAuditLog().logModify(user, "OutagePolicy/"+ pol.getID() +":"+ runtimeSP.getName());
		} else {
			runtimeSP = pol;
			runtimeSP.setOwner(user);
			registerServerPolicy(runtimeSP);
			ServerEngine.getInstance().getAuditLog().logCreate(user, "OutagePolicy/"+ pol.getID() +":"+ runtimeSP.getName());
		}
		saveServerPolicy(runtimeSP);
		// New IDs go to the end of the evaluation order.
		if (!m_sortedIDs.contains(pol.getID())) {
			m_sortedIDs.add(pol.getID());
		}
		ServerEngine.getInstance().getEventsRouter().addPendingToALL("GET_SERVER_POLICIES_STATUS");
	}

	@Override
	public void replaceServerPolicy(OutagePolicy pol) throws Exception {
		// The given object replaces any map entry with the same ID and gets this manager as its
		// listener.
		registerServerPolicy(pol);
		saveServerPolicy(pol);
		if (!m_sortedIDs.contains(pol.getID())) {
			m_sortedIDs.add(pol.getID());
		}
		ServerEngine.getInstance().getEventsRouter().addPendingToALL("GET_SERVER_POLICIES_STATUS");
	}

	public void setOrder(List<String> polIDs) {
		// Accepts only a list with the same set of IDs, checked in both directions. For example,
		// [B, A] replaces [A, B], but [A] is rejected. The caller's list object is then kept as
		// the order itself.
		if (m_sortedIDs.containsAll(polIDs) && polIDs.containsAll(m_sortedIDs)) {
			m_sortedIDs = polIDs;
			saveOrder(SORTED_IDS);
			ServerEngine.getInstance().getEventsRouter().addPendingToALL("GET_SERVER_POLICIES_STATUS");
		} else {
			throw new RuntimeException("Save order action impossible. List of existing policies was concurrently modified.");
		}
	}

	/**
	 * Types 1 and 2 are activation and deactivation, 3 is enabling, and 4 to 7 are disabling. Each
	 * disable type ends differently: 4 and 5 clone and archive indications, 6 archives and then
	 * drops, and 7 publishes.
	 */
	public void onEvent(int eventType, OutagePolicy sp) {
		switch (eventType) {
			case 1: {
				RTLogger.print(3, sp.getID() +" activated");
				ServerEngine.getInstance().getEventsRouter().addPendingToALL("GET_SERVER_POLICIES_STATUS");
			}
			break;

			case 2: {
				doPostAction(sp);
				RTLogger.print(3, sp.getID() +" de-activated");
				ServerEngine.getInstance().getEventsRouter().addPendingToALL("GET_SERVER_POLICIES_STATUS");
				// disable an outage policy if there is no associated time interval scheduled
				try {
					// Any failure here is swallowed, so a deactivation still completes when the
					// interval cannot be read.
					if (!sp.getTimeInterval().isScheduled()) {
						sp.setDisabled("Auto");
					}
				} catch (Throwable t) {
				}
			}
			break;

			case 3: {
				try {
					saveServerPolicy(sp);
				} catch (Throwable e) {
					RTLogger.print(4, "Error saving Server Policy: " + sp.getID(), e);
				}
				RTLogger.print(3, sp.getID() +" enabled by " + sp.getEnabledBy());
				ServerEngine.getInstance().getEventsRouter().addPendingToALL("GET_SERVER_POLICIES_STATUS");
			}
			break;				

			case 4:
			case 5: {
				try {
					saveServerPolicy(sp);
				} catch (Throwable e) {
					RTLogger.print(4, "Error saving Server Policy: " + sp.getID(), e);
				}
				RTLogger.print(3, sp.getID() +" disabled by " + sp.getDisabledBy());
				ServerEngine.getInstance().getEventsRouter().addPendingToALL("GET_SERVER_POLICIES_STATUS");

				// The indications are cloned before their IDs are sent to slaves for archiving.
				List<String> ids0 = getIndicationIDs(sp);
				cloneIndications(ids0);
				sendArchiveToSlaves(ids0);
			}
			break;

			case 6: {
				try {
					saveServerPolicy(sp);
				} catch (Throwable e) {
					RTLogger.print(4, "Error saving Server Policy: " + sp.getID(), e);
				}
				List<String> ids1 = getIndicationIDs(sp);
				sendArchiveToSlaves(ids1);

				RTLogger.print(3, sp.getID() +" disabled by " + sp.getDisabledBy());
				ServerEngine.getInstance().getEventsRouter().addPendingToALL("GET_SERVER_POLICIES_STATUS");
				postActionDrop(sp);
			}	
			break;

			case 7: {
				try {
					saveServerPolicy(sp);
				} catch (Throwable e) {
					RTLogger.print(4, "Error saving Server Policy: " + sp.getID(), e);
				}
				RTLogger.print(3, sp.getID() +" disabled by " + sp.getDisabledBy());
				ServerEngine.getInstance().getEventsRouter().addPendingToALL("GET_SERVER_POLICIES_STATUS");
				postActionPublish(sp);
			}
			break;
		}
	}

	public boolean checkAndProcess(SEventFwd sef, AgentCard ac) {
		// The first matching policy in the saved order wins and stops the search. IDs with no
		// policy in the map are skipped.
		for (String id : m_sortedIDs) {
			OutagePolicy p = m_policies.get(id);
			if (p != null) {
				if (p.check(sef)) {
					doAction(p, sef, ac);
					return true;
				}
			}
		}
		return false;
	}

	public boolean checkAndProcessInternal(SEventFwd sef) {
		for (String id : m_sortedIDs) {
			OutagePolicy p = m_policies.get(id);
			if (p != null) {
				if (p.check(sef)) {
					doAction(p, sef, null);
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * periodically checks and if some of the time intervals associated with active policies is passed it deactivates the policy
	 */
	public void run() {
		// The result is ignored; the call is made only for what isActive does on each policy.
		for (OutagePolicy sp: m_policies.values()) {
			sp.isActive();
		}
	}

	public boolean isPolicyKnown(String id) {
		return m_policies.containsKey(id);
	}

	@Override
	public void deletePolicy(String id) throws Exception {
		// The ID leaves the order and the map before the file is deleted. If deletion fails, the
		// policy is already gone from memory and the exception only reports the leftover file.
		m_sortedIDs.remove(id);
		saveOrder(SORTED_IDS);

		ServerPolicyTemplate sp = m_policies.remove(id);

		ServerPolicyFactory spf = new ServerPolicyFactory(null);
		File f = spf.getFile(sp);
		if (!f.delete()) {
			String msg = "Can't delete file: " + f.getAbsolutePath();
			RTLogger.print(2, msg);
			throw new Exception(msg);
		}
		ServerEngine.getInstance().getEventsRouter().addPendingToALL("GET_SERVER_POLICIES_STATUS");
	}

	/**
	 * Always true.
	 */
	public boolean isStopProcessing() {
		return true;
	}

	public boolean onEvent(CorrelationEvents event) {
		return false;
	}
	
}
