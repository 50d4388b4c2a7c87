/*
 * Manages slave server configurations stored as .slp property files under <main dir>/srv/slaves,
 * and turns each one into a SlaveServerCard in m_slaves. The constructor loads every file and
 * starts cards until the B2B license limit is reached; later cards stay listed but are not
 * started, and a license message is raised. addNewSlave checks the host, scenario and connection,
 * writes a new file and starts the card. For scenario 0 or 1 it also pushes node groups and runs a
 * proxy sync on a background thread. syncProxy runs the binary, policy, assignment and action
 * syncs in that order, recording each outcome in a shared StringBuffer.
 */
package com.britevio.server;

import com.britevio.ctrl.sc.in.ScPutFileFromString;
import com.britevio.log.RTLogger;
import com.britevio.server.jobs.SyncSlaveActionsJob;
import com.britevio.server.jobs.SyncSlaveAssignmentsJob;
import com.britevio.server.jobs.SyncSlaveBinariesJob;
import com.britevio.server.jobs.SyncSlavePoliciesJob;
import com.britevio.server.utils.XMLTree;
import com.britevio.shared.BM;
import com.britevio.shared.Cryptor;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.utils.FileFilter;
import com.britevio.shared.utils.FileUtils;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;

public class SlaveServerFactory {

	public static final String SLP = ".slp";
	/**
	 * Property keys used inside each .slp file.
	 */
	public static String HOSTNAME = "HOST";
	public static String PORT = "PORT";
	public static String USER = "USER";
	public static String PASSWORD = "PASSWORD";
	public static String SCENARIO = "SCENARIO";
	public static String TLS = "TLS";

	/**
	 * A plain ArrayList that callers get directly through getSlaves; removeSlave iterates over a
	 * copy so it can remove entries while looping.
	 */
	List<SlaveServerCard> m_slaves = new ArrayList<SlaveServerCard>();

	public File m_slavesDir;

	public SlaveServerFactory() {
		init();
	}

	private void init() {
		String slavesPath = ServerEngine.getInstance().getMainDir()+File.separator+"srv"+File.separator+"slaves";
		m_slavesDir = new File(slavesPath);
		if (!m_slavesDir.exists()) {
			m_slavesDir.mkdirs();
		}
		File[] configs = m_slavesDir.listFiles(new FileFilter(SLP));
		// listFiles returns null when the directory cannot be read, which is treated the same as
		// having no files.
		if (configs != null && configs.length > 0) {
			for (File config : configs) {
				Properties prop = new Properties();
				try (FileInputStream fis = new FileInputStream(config)) {
					prop.load(fis);
				} catch (Exception e) {
					RTLogger.print(1,"Can't read slave config: "+config.getName(),e);
					continue;
				}
				try {
					String hostname = prop.getProperty(HOSTNAME);
					// The default port is kept when PORT is missing or cannot be parsed.
					int port = BM.CLIENT_PORT;
					String portStr = prop.getProperty(PORT);
					if (portStr!=null) {
						try {
							port = Integer.parseInt(portStr);
						} catch (Exception e) {
							RTLogger.print(2,"Invalid port for slave: "+config);
						}
					}
					boolean isTls = false;
					String isTlsStr = prop.getProperty(TLS,"false");

					try {
						// parseBoolean does not throw; any value other than "true" (ignoring case)
						// gives false.
						isTls = Boolean.parseBoolean(isTlsStr);
					} catch (Exception e) {
						RTLogger.print(2,"Invalid TLS value for slave: "+isTlsStr);
					}

					String user = prop.getProperty(USER);
					String pass = prop.getProperty(PASSWORD);
					pass = Cryptor.decrypt(pass);
					String scen = prop.getProperty(SCENARIO);
					// A missing or non-numeric SCENARIO throws here, and the catch below logs it
					// and skips this file.
					int scenario = Integer.parseInt(scen);
					// Load accepts scenarios 0 to 9.
					if (scenario>=0 && scenario<10) {
						SlaveServerCard ssc = new SlaveServerCard(hostname, port, user, pass, scenario,isTls);
						ssc.setLoadedFrom(config);
						m_slaves.add(ssc);
						// The card is counted after being added. With a limit of 3, the first two
						// valid files start and the third is listed but not started. Files that
						// fail to load never count.
						if (getSlaves().size()<ServerProperties.getMAX_B2B(this, true)) {
							ssc.start();
						} else {
							SEventFwd sm = SMessage.createMessage(5, 1, "BOOM_SERVER", "B2B", "LICENSE", "Failed to start "+BM.PRODUCT_lowercase+"2"+BM.PRODUCT_lowercase+" integration module. No valid license found.\nPropertyFile: "+config.getName());
							// The key includes the current limit, while the close mask matches
							// that key for any limit value.
							sm.setKey("BOOM_SERVER:LICENSE:BB:EXPIRE:"+ServerProperties.getMAX_B2B(this, true));
							sm.setCloseMask("BOOM_SERVER:LICENSE:BB:EXPIRE:<*>");
							ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal(sm);
						}
					} else {
						RTLogger.print(1,"Slave configuration has unknown scenario: "+scenario+". Expected 1-3.");
					}
				} catch (Throwable e) {
					RTLogger.print(1,"Error processing slave configuration: "+config.getName()+".",e);
				}


			}
		} else {
			RTLogger.print(1,"No configurations for slave servers found");
		}


	}

	public int getRunningSlaves() {
		int count = 0;
		for (SlaveServerCard ssc : getSlaves()) {
			if (ssc.isRunning()) count++;
		}
		return count;
	}

	/**
	 * Returns a message for the caller. A null from checkConnection means the connection test
	 * passed; any other value is returned as the answer.
	 */
	public String addNewSlave(final String hostname, final int port, final String user, final String password, int scenario, boolean isTls) {
		String question = null;
		String resolvedHostname = hostname;
		try {
			InetAddress ia = InetAddress.getByName(hostname);
			try {
				// Uses the name reported by the address lookup, and keeps the given name if that
				// lookup throws.
				resolvedHostname = ia.getHostName();
			} catch (Exception e1) {
				//ignore
			}
		} catch (UnknownHostException e1) {
			return "Failed. Unknown host: "+hostname;
		}
		String answer = "Added new slave server: "+resolvedHostname+":"+port;
		// Only scenarios 0, 1, 2, 3 and 8 pass this check.
		switch (scenario) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 8:
			break; // OK RIGHT VALUE
		default:
			RTLogger.print(1,"Wrong scenario. Failed to store slave configuration: "+resolvedHostname);
			return "Failed. Wrong scenario. Expected [1-3] {1-Proxy, 2-Mirror, 3-Master, 7-Backup}"; // WRONG VALUE
		}

		try  {
			question = ServerClient.checkConnection(resolvedHostname, port, user, Cryptor.encrypt2(password));
			if (question == null) {
				Properties np = new Properties();
				np.put(HOSTNAME, resolvedHostname);
				np.put(PORT, ""+port);
				np.put(USER, user);
				// The file stores the password as produced by encrypt2, while the card below gets
				// the password exactly as passed in.
				np.put(PASSWORD, Cryptor.encrypt2(password));
				np.put(SCENARIO, ""+scenario);
				np.put(TLS, ""+isTls);
				final SlaveServerCard ssc = new SlaveServerCard(resolvedHostname, port, user, password, scenario,isTls);
				m_slaves.add(ssc);
				File file = new File(m_slavesDir, ssc.getFilename()+SLP);
				try (FileOutputStream fos = new FileOutputStream(file)) {
					np.store(fos, "slave server configuration");
					ssc.setLoadedFrom(file);
				}
				// The new card is not running yet, so with a limit of 2 and two running cards it
				// is saved and listed but not started.
				if (getRunningSlaves()>=ServerProperties.getMAX_B2B(this, true)) {
					answer = "Failed to start slave server. Please check your license. ";
					RTLogger.print(1,answer);
				} else {
					ssc.start();
					RTLogger.print(1,"*** slave server added: " + resolvedHostname + " ("+user+")");

					// Runs on its own thread so the caller gets the answer without waiting for the
					// sync.
					Thread tr = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								if (ssc.getScenario()<=1) {
									pushNodeGroupsToSlave(ssc);
									StringBuffer sb = new StringBuffer("ProxyFirstSync ");
									syncProxy(ssc,sb );
									RTLogger.print(2,sb);
								}
							} catch (Throwable e) {
								RTLogger.print(2, "ProxyFirstSync", e);
							}
						}
					},"ProxyFirstSync");
					tr.start();

				}

			} else {
				answer = question;
			}

		} catch (Throwable e1) {
			answer = "Failed to store slave configuration for server: "+resolvedHostname+" "+e1.getMessage();
			RTLogger.print(1,"Failed to store slave configuration: "+resolvedHostname, e1);
		}
		return answer;
	}


	/**
	 * A slave is removed only when both host and user match. It is stopped, taken off the list,
	 * its forwarded agent cards are dropped, and its .slp file and data directory are deleted.
	 * Each slave with a different host is asked for its agent cards again.
	 */
	public String removeSlave(final String hostname, final String user) {
		String result = "Slave not found";
		for (SlaveServerCard ssc : new ArrayList<SlaveServerCard>(m_slaves)) {
			if (ssc.getHostName().equals(hostname)) {
				if (ssc.getUser().equals(user)) {
					ssc.stopClients();
					m_slaves.remove(ssc);
					ServerEngine.getInstance().getAgentRepository().removeFwdAgentCards(ssc.getHostName());
					if (ssc.getLoadedFrom() != null) {
						File loadedFrom = ssc.getLoadedFrom();
						loadedFrom.getName().replace(SLP,"");
						loadedFrom.delete();
						try {
							FileUtils.deleteDirectoryRecursive(new File(m_slavesDir, ssc.getFilename()).getPath());
						} catch (IOException e) {
							//ignore
						}
					} else {
						// Without a recorded source file, the name is rebuilt as hostname_user,
						// and the directory is deleted only if that file was removed.
						String baseFilename = hostname+"_"+user;
						File baseFile = new File(m_slavesDir,baseFilename+SLP);
						if (baseFile.delete()) {
							try {
								FileUtils.deleteDirectoryRecursive(new File(m_slavesDir, baseFilename).getPath());
							} catch (IOException e) {
								//ignore
							}
						}
					}
					RTLogger.print(1,"*** slave server removed: "+ hostname + " ("+user+")");
					result = "Slave server removed";
				}
			} else {
				ssc.getServerClient().start("GETAGENTCARDS", null, new String[]{});
			}
		}
		return result;
	}

	public SlaveServerCard getSlave(String hostname) {
		if (hostname != null && hostname.length()>0) {
			// Returns the first card whose host name matches; a null or empty name returns null.
			for (SlaveServerCard sc : m_slaves) {
				if (sc.getHostName().equals(hostname)) {
					return sc;
				}
			}
		}
		return null;
	}

	public List<SlaveServerCard> getSlaves() {
		return m_slaves;
	}

	/**
	 * Builds a filtered copy of the node group tree that keeps only agents whose related server is
	 * this slave, and queues it as an XML file write on the slave. "OK" means the write was
	 * queued, not that it was delivered.
	 */
	public String pushNodeGroupsToSlave(SlaveServerCard ssc) {
		String result = "OK";
		NodeGroupRepository ngr = NodeGroupRepository.getInstance();

		try  {
			// Works on a clone so the removals below leave the shared repository tree unchanged.
			GroupTreeObject ntree = ngr.getNodeGroupTree().clone();
			List<GroupTreeObject> list = ntree.getAllElements();
			for (Iterator<GroupTreeObject> it2 = list.iterator(); it2.hasNext();) {
				GroupTreeObject gto = it2.next();
				if (gto instanceof GroupTreeObjectLast) {
					AgentCard ac = ServerEngine.getInstance().getAgentRepository().getAgentCardByID(((GroupTreeObjectLast)gto).getLinkedPath());
					// Agents that are unknown, have no related server, or belong to another server
					// are dropped.
					if (ac == null || ac.getRelatedServer() == null || !ssc.getHostName().equals(ac.getRelatedServer())) {
						gto.getParent().removeElement(gto);
					}
				}
			}
			try {
				GroupTreeObject groups = ntree.getChild("_Groups","");
				// Empty groups under "_Groups" are pruned. Each remaining group then takes the OID
				// of the matching group in the original tree, and a group that fails this lookup
				// keeps its own OID.
				GroupTreeObject.cleanEmptyGroups(groups, groups);
				for (GroupTreeObject groupTreeObject : GroupTreeObject.collectGroups(groups)) {
					try {
					GroupTreeObject gtoOrig = NodeGroupRepository.getInstance().getNodeGroupTree().searchPath(groupTreeObject.getPath(), groupTreeObject.getType());
					groupTreeObject.getTreeObject().setOID(gtoOrig.getTreeObject().getOID());
					} catch (Throwable e) {
						//ignore
					}
				}
			}catch (Throwable e) {
				//ignore
			}
			XMLTree xt = new XMLTree();
			Document d = xt.getXML(ntree);
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			XMLFactory.writeXml(d, baos);
			ScPutFileFromString sc = new ScPutFileFromString(ssc ,
					NodeGroupRepository.getInstance().getNodeGroupXMLFile(), baos.toString());
			// Queued on the slave's queue thread and sent on a later round of that thread.
			ssc.getServerClient().start(sc);
		} catch (Throwable e) {
			result = "Error pushing NodeGroups to slave "+ssc.getHostName()+" : "+e.getMessage();
			RTLogger.print(3,result,e);
		}
		return result;
	}

	public void pushNodeGroupsToSlaves() {
		// push the node group tree to every slave with scenario 1 or lower
		for (SlaveServerCard ssc : getSlaves()) {
			if (ssc.getScenario()<=1) {
				pushNodeGroupsToSlave(ssc);
			}
		}
	}


	/**
	 * Appends one line per sync step to res and returns res. If the slave client is missing or
	 * offline, only a single offline line is appended.
	 */
	public StringBuffer syncProxy(SlaveServerCard ssc, StringBuffer res ) {

		SlaveServerClient bc = ssc.getSlaveServerClient();
		if (bc != null && bc.isOnline()) {

			// binaries
			res.append("SyncSlaveBinaries: ");
			try {
				// Each step has its own catch, so one failed step is recorded as "Error: …" and
				// the steps after it still run.
				SyncSlaveBinariesJob bin = (SyncSlaveBinariesJob)SyncSlaveBinariesJob.getServerJob();
				bin.syncBinaries(res, ssc);
			} catch (Throwable e) {
				res.append("Error: ").append(e.getMessage());
			}
			res.append("\n");

			// policies
			res.append("SyncSlavePolicies: ");
			SyncSlavePoliciesJob pol = (SyncSlavePoliciesJob)SyncSlavePoliciesJob.getServerJob();
			try {
				pol.syncPoliciesAndPolicyGroup(res, ssc);
			} catch (Throwable e) {
				res.append("Error: ").append(e.getMessage());
			}
			res.append("\n");

			// assignments
			res.append("SyncSlaveAssignments: ");
			SyncSlaveAssignmentsJob asn = (SyncSlaveAssignmentsJob)SyncSlaveAssignmentsJob.getServerJob();
			try {
				asn.syncAssignments(res, ssc);
			} catch (Throwable e) {
				res.append("Error: ").append(e.getMessage());
			}
			res.append("\n");

			// actions
			res.append("SyncSlaveActions: ");
			SyncSlaveActionsJob ssa = (SyncSlaveActionsJob)SyncSlaveActionsJob.getServerJob();
			try {
				ssa.syncActions(res, ssc);
			} catch (Throwable e) {
				res.append("Error: ").append(e.getMessage());
			}

			// node group
			if (ssc.getScenario()<=1) {
				res.append("\n");
				res.append("SyncNodeGroups: ");
				res.append(ssc.getHostName()).append(" ").append(ServerEngine.getInstance().getSlaveServerFactory().pushNodeGroupsToSlave(ssc));
			}

		} else {
			res.append("Proxy server: ").append(ssc.getHostName()).append(" is offline\n");
		}

		return res;
	}

}
