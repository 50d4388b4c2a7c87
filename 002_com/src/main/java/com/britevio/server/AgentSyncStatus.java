package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.AbstractPolicy;
import com.britevio.shared.Assignment;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.FileSyncUtils;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * Keeps the information about the deployment status of the agent.
 *
 * +fetches and compares the deployed policies on the agent to the server
 * +fetches the deployed binary packages on the agent and checks the integrity of them 
 * (based on content of the files and filenames)
 *
 */
public class AgentSyncStatus {

	/**
	 * Command text of the 'C' request sent by GetSPIHash. The agent's answer is a digest summary
	 * that FileSyncUtils.parseDigest reads.
	 */
	public final static String GETHASH_SPI_DIR = "GETHASH=spi";

	/**
	 * list of the names of the packages to be unsynced 
	 * NOT undeployed - it is just content changed 
	 */
	public List<String> m_binpackagesUnsync = new LinkedList<>();

	/**
	 * list of the names of the packages to be undeployed
	 */
	public List<String> m_binpackagesToUndeploy = new LinkedList<>();

	/**
	 * monitor policies to undeploy
	 */
	public List<String> m_monToUndeploy = new LinkedList<>();

	/**
	 * monitor policies to deploy
	 */
	public List<String> m_monToDeploy = new LinkedList<>();

	/**
	 * message policies to undeploy
	 */
	public List<String> m_msgToUndeploy = new LinkedList<>();

	/**
	 * message polices to deploy
	 */
	public List<String> m_msgToDeploy = new LinkedList<>();

	/**
	 * reference to the agent's card.
	 */
	public AgentCard m_ac = null;

	/**
	 * key - policy name
	 * value - version of the monitor policy deployed on the agent
	 */
	public Map<String,String> m_assignedMonitorPolicies = new ConcurrentHashMap<>(20,.9f,3);
	
	/**
	 * key - policy name
	 * value - version of the message policy deployed on the agent
	 */
	public Map<String,String> m_assignedMessagePolicies = new ConcurrentHashMap<>(20,.9f,3);
	
	/**
	 * keeps the names of policies
	 * which are disabled on the agent's side
	 * 				key - policy name , value  status 3 chars D+NN
	 */
	public Map<String,String> m_disabledPolicies = new ConcurrentHashMap<>(20,.9f,3);

	/**
	 * when the deployment queue takes place we ignore the status previously 
	 * kept in the DB 
	 */
	public boolean m_ignoreDeploymentQueue = false;

	/**
	 * ignore the state in the DB and undeploy the policy on the agent's side.
	 */
	public boolean m_undeploySingle = false;
	public List<String> m_autoDeployASNs = null;

	/**
	 * autoDeployASNs may be null; checkUnassignedGroups then has nothing to auto-deploy.
	 */
	public AgentSyncStatus(AgentCard ac , boolean ignoreDeploymentQueue,boolean undeploySingle ,  List<String> autoDeployASNs ) {
		m_ignoreDeploymentQueue = ignoreDeploymentQueue ;
		m_undeploySingle = undeploySingle ;
		m_ac =ac;
		m_autoDeployASNs = autoDeployASNs;
	}

	/**
	 * Empties the six deploy and undeploy lists so a new check does not add to an earlier result.
	 * The agent-side policy maps are left as they are; requestPolicyInfoFromAgent clears them
	 * itself.
	 */
	public void clearSyncBuffers() {
		m_binpackagesUnsync.clear();
		m_binpackagesToUndeploy.clear();
		m_monToDeploy.clear();
		m_msgToDeploy.clear();
		m_monToUndeploy.clear();
		m_msgToUndeploy.clear();
	}

	/* Auto deploy feature. cycle all the names in the m_autoDeployASNs Collection
	 * and if we encounter that no asn-group has been created for (agent, autodeploy) pair then
	 *  if flag skipDeployment is false, create the asn for that group in the DB
	 *  if flag skipDeployment true only add all the policies form the nodegroup to the synclists.
	 * 
	 * @param	skipDeployment if true, we skip the ASN creation in the DB
	 */
	public List<String> checkUnassignedGroups(boolean skipDeployment ) {
		// Holds every auto-deploy group that has no "pga" assignment for this agent. It is
		// returned whether or not skipDeployment is set.
		List<String> asnToDeploy = new ArrayList<>();
		if( m_autoDeployASNs != null && m_autoDeployASNs.size() > 0 ) {
			for (String asnName : m_autoDeployASNs) {
				Assignment as =ServerEngine.getInstance().getAssignmentRepository().getAssignment(m_ac.getAgentID(), asnName, "pga");
				if(as == null ) { //no assignment, need to create.
					asnToDeploy.add(asnName);
					//if skipDeployment true we don't write to DB , simple add poly names to list
					if(skipDeployment) {
						//if the group is not found the asnGrp would be null
						GroupTreeObject asnGrp = ServerEngine.getInstance().getAssignmentRepository().getAsnTree().findFirstGroup(asnName, "pga");
						if(asnGrp == null) {
							continue;
						}
						List<GroupTreeObjectLast> list = asnGrp.getAllGTOLs();
						for (GroupTreeObjectLast gtol : list) {
							// Group members are sorted by type, and members of any other type are
							// ignored. Packages go to the unsync list, so they are pushed as if
							// their content had changed.
							if("mon".equals(gtol.getType())) {
								m_monToDeploy.add(gtol.getName());
							}else if("msg".equals(gtol.getType())) {
								m_msgToDeploy.add(gtol.getName());
							}else if("pkg".equals(gtol.getType())) {
								m_binpackagesUnsync.add(gtol.getName());
							}
						}
					}else {
						// Each missing group gets its own AsnDbUpdate, which is written at once,
						// before the next group is looked up.
						AsnDbUpdate adu = new  AsnDbUpdate();	
						ServerEngine.getInstance().getAssignmentRepository().addAssignment(adu, m_ac.getAgentID(), asnName, "AgentSyncJob", "pga",true);
						adu.saveDB(ServerEngine.getInstance());
					}
				}
			}
		}
		return asnToDeploy;
	}

	/**
	 * Checks if the versions of the assigned and the deployed policies are equal. 
	 * In case of no connection or not OK response from the agent the function would throw RuntimeException.
	 * 
	 * @return true if any policy has to be deployed or undeployed
	 */	
	public boolean checkAssignedPolicies() {
		Map<Assignment, Object> asns = ServerEngine.getInstance().getAssignmentRepository().getAssignments(m_ac.getAgentID());
		// Direct assignments and those reached through node groups both count as expected.
		asns.putAll(ServerEngine.getInstance().getAssignmentRepository().getAssignmentsByNodeGroups(m_ac.getAgentID()));
		Map<String,String> expectedPolicies = new HashMap<>();
		Map<String,String> policiesMarkedToUndeploy = new HashMap<>();

		// construct the map with all expected policies
		Iterator<Assignment> itasn = asns.keySet().iterator();
		// Keys of expectedPolicies are "name|type", e.g. "disk|mon", so a monitor and a message
		// policy with the same name stay apart.
		while(itasn.hasNext()) {
			Assignment assignment = itasn.next();
			AbstractPolicy p = null;
			if (assignment.getType().equals("mon")) {
				p = ServerEngine.getInstance().getPolicyRepository().getMonitorPolicy(assignment.getName());

				// A policy that checkSingle marks is left out of expectedPolicies. If the agent
				// still has it, it ends up in the undeploy list below.
				if(checkSingle(policiesMarkedToUndeploy,assignment,p))
					continue;

				// Assignments with lock 3 or more are left out of the expected set unless
				// m_ignoreDeploymentQueue is set, so a copy on the agent is undeployed.
				if( m_ignoreDeploymentQueue || assignment.getLock() < 3) {
					expectedPolicies.put(assignment.getName()+"|"+assignment.getType(), p.getVersion());
				} else {
					policiesMarkedToUndeploy.put(p.getName(), p.getVersion());
				}

			} else if (assignment.getType().equals("msg")) {
				p = ServerEngine.getInstance().getPolicyRepository().getMessagePolicy(assignment.getName());

				if(checkSingle(policiesMarkedToUndeploy,assignment,p))
					continue;

				if(m_ignoreDeploymentQueue ||  assignment.getLock() < 3) {
					expectedPolicies.put(assignment.getName()+"|"+assignment.getType(), p.getVersion());
				} else {
					policiesMarkedToUndeploy.put(p.getName(), p.getVersion());
				}
			}
		}

		//request info from the agent
		requestPolicyInfoFromAgent();

		// These maps are only valid after requestPolicyInfoFromAgent. It throws when the agent
		// does not answer, and then none of the lists has been touched yet.
		Map<String,String> monpol = getDeployedMonitorPolicies();
		Iterator<Entry<String,String>> it = monpol.entrySet().iterator();
		String monSuff = "|mon";
		while(it.hasNext()) {
			Entry<String, String> entry = it.next();
			String polName = entry.getKey();
			String tkey = polName+monSuff;
			String ver = entry.getValue(); //on the agent's side
			String srvVer = expectedPolicies.get(tkey); // get the server version
			// A policy on the agent that is not expected is undeployed. An expected policy with
			// another version is redeployed. Versions are compared as plain strings, so "1.0" and
			// "1.00" differ.
			if(srvVer == null )
				m_monToUndeploy.add(polName);
			else if ( ! srvVer.equals(ver) ) {
				m_monToDeploy.add(polName);
			}
			// Removing each matched key leaves in expectedPolicies only what the agent lacks.
			expectedPolicies.remove(tkey);
		}

		Map<String, String> msgpol = getDeployedMessagePolicies();
		it = msgpol.entrySet().iterator();
		String msgSuff = "|msg";
		while(it.hasNext()) {
			Entry<String, String> entry = it.next();
			String polName = entry.getKey();
			String tkey = polName+msgSuff;
			String ver = entry.getValue();
			String srvVer = expectedPolicies.get(tkey); // get the server version
			if(srvVer == null )
				m_msgToUndeploy.add(polName);
			else if(! srvVer.equals(ver))
				m_msgToDeploy.add(polName);		
			expectedPolicies.remove(tkey);
		}

		// policies left in the expected policies map are missing on the agent, therefore we put them in the deploy lists
		Iterator<String> itTD = expectedPolicies.keySet().iterator();
		// Every key still left is missing on the agent and goes to the deploy list of its type.
		while(itTD.hasNext()) {
			String tkey = itTD.next();
			if( tkey.endsWith(monSuff)) {
				String pname = tkey.replace(monSuff, "");
				m_monToDeploy.add(pname);
			}else if(tkey.endsWith(msgSuff)) {
				String pname = tkey.replace(msgSuff, "");
				m_msgToDeploy.add(pname);
			}
		}

		// Lists are not cleared here, so entries added earlier, e.g. by checkUnassignedGroups,
		// also make this true.
		return (m_msgToUndeploy.size() > 0 || m_monToUndeploy.size() > 0  || m_msgToDeploy.size() > 0 || m_monToDeploy.size() > 0 );
	}
	/**
	 * If the flag m_undeploySingle is set, checks whether the policy is neither 
	 * in m_monToDeploy nor assigned through some other assignment group.
	 * In that case the policy is put into policiesMarkedToUndeploy.
	 * 
	 * @param policiesMarkedToUndeploy
	 * @param assignment
	 * @param p
	 * @return true if the policy has been marked to undeploy
	 */
	public boolean checkSingle(Map<String, String> policiesMarkedToUndeploy, Assignment assignment, AbstractPolicy p) {
		boolean single = false;
		if(m_undeploySingle ) {
			// A policy still listed in m_monToDeploy, or assigned through another assignment
			// group, is kept. Only otherwise is it recorded for undeploy and skipped by the
			// caller.
			if(!m_monToDeploy.contains(assignment.getName()) && 
					!	ServerEngine.getInstance().getAssignmentRepository().checkOtherASNGroups(assignment.getName(), assignment.getType(), assignment.getAgentID())
					){
				policiesMarkedToUndeploy.put(p.getName(), p.getVersion());
				single = true;
			}
		}
		return single;
	}

	/**
	 * Checks the binary packages we deployed on that agent 
	 * make sure they are up to date
	 * @return true if any package is out of sync or has to be undeployed
	 */
	public boolean checkBinaryPackages() {
		// Both package lists are refilled from the GetSPIHash result. It throws RuntimeException
		// when the agent does not answer.
		requestBinaryHashInfo();
		return (m_binpackagesUnsync.size() > 0 || m_binpackagesToUndeploy.size() > 0);
	}

	/**
	 * Updates the map with the deployed (on the AgentFW) policies and their versions.
	 * 
	 * @throws RuntimeException
	 */
	protected void requestPolicyInfoFromAgent() {
		// Cleared first so that policies that are gone from the agent do not remain from an
		// earlier call.
		m_assignedMonitorPolicies.clear();
		m_assignedMessagePolicies.clear();
		m_disabledPolicies.clear();
		
		RemoteCmdClient rc = new RemoteCmdClient('A',m_ac,"BOOM_AGENT POLICIES" , 20);
		m_ac.scheduleTask(rc);
		long waitStart = System.currentTimeMillis();
		// Returns on timeout even when the command is not ready; the result code below decides.
		waitResult(rc, waitStart);
		boolean isNewSyntax = false;
		if(rc.getResult().resultCode == 0  ) {
			// A line is a three-character status, the name (which may contain spaces), the version
			// in parentheses, then the type. Example: "D01 disk check (2.1) mon" gives status
			// "D01", name "disk check", version "2.1" and type "mon".
			Pattern pattern = Pattern.compile("\\s*(...)\\s+(.*)\\s+\\(([\\d\\.]+)\\)(.*)");
			// Splits on LF with any CRs before it, so CRLF output works too.
			String[] lines = rc.getMessage().split("\r*\n");
			for(int i = 0; i < lines.length; i++) {
				String line = lines[i];
				Matcher matcher = pattern.matcher(line);
				if(matcher.matches()) {
					String status = matcher.group(1);
					String name = matcher.group(2);
					String ver = matcher.group(3);
					String typeAndOther = matcher.group(4);
					if(typeAndOther !=  null) {
						String taot = typeAndOther.trim();
						if(taot.startsWith("mon")) {
							m_assignedMonitorPolicies.put(name, ver);
							isNewSyntax = true;
						}else if(taot.startsWith("msg")) {
							m_assignedMessagePolicies.put(name, ver);
							isNewSyntax = true;
						}
					}
					// A status starting with 'D' marks the policy as disabled, whether or not its
					// type was recognised.
					if(status.charAt(0) == 'D') {
						m_disabledPolicies.put(name, status);
					}
				}
			}

			// When no line carried a mon or msg type, the maps are filled by the older protocol
			// instead. It waits up to the heartbeat interval plus 2 s, e.g. 30 s gives 32000 ms.
			if(!isNewSyntax) { // try old syntax
				GetDeployedPoliciesOld cmd = new GetDeployedPoliciesOld(m_ac);
				m_ac.scheduleTask(cmd);
				long start = System.currentTimeMillis();
				long hb_ms = (ServerEngine.getInstance().getServerProps().getHB_Interval() + 2) * 1000L;
				while(!cmd.isReady() && System.currentTimeMillis() - start < hb_ms) {
					try {
						Thread.sleep(10);
					} catch (Throwable e) {}
				}
				if(cmd.getResult().resultCode != 0) {
					throw new RuntimeException("Agent is offline");
				}
			}

		} else { //Agent is offline
			throw new RuntimeException("Agent is offline");
		}
	}

	private void waitResult(RemoteCmdClient rc, long waitStart) {
		// Waits up to the heartbeat interval plus 12 s, e.g. 30 s gives 42000 ms, polling every
		// 100 ms.
		long hbMs = (ServerEngine.getInstance().getServerProps().getHB_Interval() +2) * 1000L +10000;
		while(!rc.isReady() && System.currentTimeMillis() - waitStart < hbMs) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
	}

	/**
	 * @return map with deployed monitor policies key is the policy name , and value is the version 
	 * of the policy on the agent.
	 */
	public Map<String, String> getDeployedMonitorPolicies() {
		// Returns the live map, which the next request clears and refills.
		return m_assignedMonitorPolicies;
	}

	public Map<String, String> getDeployedMessagePolicies() {
		return m_assignedMessagePolicies;
	}

	/**
	 * @return list of names of the binary packages deployed on the agent 
	 * and whose content 'does not match'
	 */
	public List<String> getBinpackagesUnsync() {
		return m_binpackagesUnsync;
	}

	/**
	 * @return list of names of the packages (binary bundles) to be undeployed
	 */
	public List<String> getBinpackagesToUnDeploy() {
		return m_binpackagesToUndeploy;
	}

	/**
	 * @return object of the data structure which holds 
	 * the list of monitor policies to be undeployed 
	 */
	public List<String> getMonToUndeploy() {
		return m_monToUndeploy;
	}


	public List<String> getMonToDeploy() {
		return m_monToDeploy;
	}

	public List<String> getMsgToUndeploy() {
		return m_msgToUndeploy;
	}

	public List<String> getMsgToDeploy() {
		return m_msgToDeploy;
	}

	public Map<String,String> getDisabledPolicies() {
		return m_disabledPolicies;
	}

	/**
	 * Fetches the checksums hash of the files deployed on the agent
	 * and compare them to the original checksums of these files. 
	 * All the assignments to that agent are the source of information for the list of packages
	 * to be checked. 
	 * Results are put into the m_binpackagesUnsync and m_binpackagesToUndeploy
	 * 
	 * @throws RuntimeException
	 */
	protected void requestBinaryHashInfo() {
		// Cleared before the request, so a failed call leaves both lists empty rather than stale.
		m_binpackagesUnsync.clear();
		m_binpackagesToUndeploy.clear();
		//request info from the agent
		GetSPIHash rc = new GetSPIHash(m_ac);
		m_ac.scheduleTask(rc);//put the task in the remote call queue
		// waits for the result
		long start = System.currentTimeMillis();
		waitResult(rc, start);
		if(rc.getResult().resultCode != 0) {
			throw new RuntimeException("Agent is offline");
		} 
	}


	public class GetDeployedPolicies extends RemoteCmdClient {
		public GetDeployedPolicies(AgentCard card) {
			super('A', card, "BOOM_AGENT POLICIES", 20 );
		}
	}

	public class GetDeployedPoliciesOld extends RemoteCmdClient {
		public GetDeployedPoliciesOld(AgentCard card) {
			super('P', card, "will not be used", 0 );
		}
		/**
		 * Reads the lists of the monitor and the message policies 
		 * currently assigned on the agent (old protocol).
		 */
		@Override
		public void processGetAssignedPolicies(SDataInputStream is , SDataOutputStream os,AgentCard ac) throws IOException {

			// resultCode stays 1 unless both lists are read to the end. A RuntimeException is
			// logged and reported as a failure; an IOException reaches the caller.
			er.resultCode =1;
			try {
				os.write('P');
				// Reply format, first for monitors and then for messages: a type string, a count,
				// then that many name and version pairs. The type strings are read but not
				// checked.
				String type = is.readUTF();
				int size = is.readInt();
				RTLogger.print(5, "Assigned mons expected :" + size);
				// Each map is cleared just before its own list is read, so a failure in the
				// message part leaves the monitor map filled.
				m_assignedMonitorPolicies.clear();
				for(int i=0; i<size;i++) {
					String monitor = is.readUTF();
					String version = is.readUTF();
					m_assignedMonitorPolicies.put(monitor, version);
				}

				type = is.readUTF();
				size = is.readInt();
				RTLogger.print(5, "Assigned msgs expected :" + size);
				m_assignedMessagePolicies.clear();
				for(int i= 0; i < size; i++) {
					String  monitor = is.readUTF();
					String version = is.readUTF();
					m_assignedMessagePolicies.put(monitor,version);
				}
				er.resultCode =0;
			}catch (RuntimeException e) {
				RTLogger.print(5, "processGetAssignedPolicies " ,e);
			}			
			if(er.resultCode != 0 )
				er.m_errorMessages.add("Failed to fetch data from the Agent");
			else
				er.m_outMessages.add("Success");

		}
	}

	/**
	 * Does the actual job for collecting binary checksums information.
	 *
	 */
	public class GetSPIHash extends RemoteCmdClient {

		private StringBuilder sbErrors = new StringBuilder();
		private AbstractAgentCard ac;
		public GetSPIHash(AgentCard ac) {
			super('C',m_ac,AgentSyncStatus.GETHASH_SPI_DIR, 0);
			this.ac = ac;
		}

		/**
		 * implementation of the transport protocol part.
		 */
		@Override
		public void processAgentAction(SDataInputStream is,SDataOutputStream os) throws IOException {
			// Request: the command char, then the command text. Reply: the digest summary, then
			// one byte, which is 'T' on success.
			os.write(m_char);
			os.writeUTF(m_cmd);
			String result = is.readUTF();
			char response = (char)is.read();
			if(response !=  'T' ) 
				er.resultCode  =-1;
			else
				er.resultCode  = 0;
			// Throws RuntimeException when the reply byte was not 'T'.
			processResult(result);
		}

		public void processResult(String result) {
			if(er.resultCode == 0 ) {
				//Map contains the digest summary received from the Agent
				HashMap<String, String> agentSide =  FileSyncUtils.parseDigest(result);
				
				// Only this agent's direct assignments are checked here;
				// getAssignmentsByNodeGroups is not consulted.
				Map<Assignment, Object> allAssignments = ServerEngine.getInstance().getAssignmentRepository().getAssignments(ac.getAgentID());
				for (Assignment assignment : allAssignments.keySet()) {					
					if("pkg".equals(assignment.getType())) {
						String  binPkg = assignment.getName();
						// if the u-deploy is turned on
						if(m_undeploySingle ) {
							if(!m_monToDeploy.contains(assignment.getName()) && 
									!ServerEngine.getInstance().getAssignmentRepository().checkOtherASNGroups(assignment.getName(), assignment.getType(), assignment.getAgentID())){
								AgentSyncStatus.this.m_binpackagesToUndeploy.add(binPkg);
								continue;
							}
						}

						// locked assignments are undeployed, the others are compared with the agent's digests
						if(m_ignoreDeploymentQueue || assignment.getLock() < 3) {
							File packages  = ServerEngine.getInstance().getBinariesRepository().getPackageDirectory();						
							try {
								int okfiles = 0;
								int notOK = 0;
								int agentMissed = 0;
								int agentHasDifferentVersion = 0;
								File pkgdir = new File(packages, binPkg);
								Map<String, byte[]> digestMap = FileSyncUtils.getDigestMap(pkgdir);
								Map<String, String> serverSidePkg = FileSyncUtils.formatDigestMap(digestMap);
								Set<Entry<String, String>> entrySet = serverSidePkg.entrySet();
								for (Entry<String, String> entry : entrySet) {
									// Each file of the server's package copy is looked up on the
									// agent. Files present only on the agent are not counted. One
									// missing or differing file marks the whole package out of
									// sync; an empty package directory never does.
									String agentDigestSingle = agentSide.get(entry.getKey());
									if(agentDigestSingle == null ) { //not found on the agent 's side
										agentMissed++;								
									} else if(agentDigestSingle.equals(entry.getValue())){
										okfiles++;
									} else {
										agentHasDifferentVersion++;
									}
								}
								notOK = agentMissed + agentHasDifferentVersion;
								if(notOK > 0) {
									AgentSyncStatus.this.m_binpackagesUnsync.add(binPkg);
								}
							} catch (Throwable e) {
								// A failure in one package is collected in sbErrors, and the loop
								// goes on with the next package.
								sbErrors.append("# error: ").append(e.getMessage()).append('\n');
							}
						} else {
							m_binpackagesToUndeploy.add(binPkg);
						}
					}
				}
			} else {
				throw new RuntimeException("ERROR: " + er.getOutput());
			}
		}

	}

}
