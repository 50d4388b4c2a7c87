/*
 * Represents one remote slave server as seen from the local server. It keeps the connection
 * settings (host, port, user, encrypted password, scenario, TLS), the two client threads used to
 * reach the slave, and local copies of the slave's agents and policies. Deploy and undeploy
 * commands that fail go through handleFailedCommand into four Asn maps, and pushCachedDeployments
 * resends them once the slave client is online. Successful policy queries go through
 * handleSucessCommands, which replaces the policy maps and notifies the engine's managers and
 * connected clients. Indication IDs to acknowledge or archive are collected, then sent as one
 * batch command.
 */
package com.britevio.server;

import com.britevio.ctrl.sc.CMD;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.in.ScGetAgentServerPolicies;
import com.britevio.ctrl.sc.in.ScGetExtendedServerPolicies;
import com.britevio.ctrl.sc.in.ScGetJson;
import com.britevio.ctrl.sc.in.ScGetModifyServerPolicies;
import com.britevio.ctrl.sc.in.ScGetServerPolicies;
import com.britevio.log.RTLogger;
import com.britevio.shared.AgentCardCM;
import com.britevio.shared.BM;
import com.britevio.shared.Cryptor;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.ext.AgentOutagePolicy;
import com.britevio.shared.ext.ExtendedServerPolicy;
import com.britevio.shared.ext.ModifyServerPolicy;
import com.britevio.shared.ext.OutagePolicy;
import com.britevio.shared.ext.SSCLite;
import com.britevio.shared.ext.ServerPolicyStatus;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

public class SlaveServerCard extends SSCLite implements IServerAuth {
	
	/**
	 * Produced by Cryptor.encrypt2 in both constructors and handed out through
	 * getPasswordEncrypted for IServerAuth.
	 */
	protected String				m_passEncrypted;
	
	/**
	 * Background client started by start(); a BackupSlaveServerClient when the constructor gets
	 * scenario 8. stopClients clears its m_running flag and then polls its m_stopped flag.
	 */
	public SlaveServerClient	m_bc;
	
	/**
	 * 0 until start() sets it to 1; isRunning reports whether it is above 0.
	 */
	private int 	m_running = 0;

	/**
	 * Filled by addSlave, which skips null, the local server's hostname, this slave's own hostname
	 * and names already in the list.
	 */
	public List<String> m_slavesOfSlave = new ArrayList<String>(); //slaves of slave need to know what to deploy...

	/**
	 * Set by the main constructor to the per-slave folder with a trailing separator; stays null
	 * with the deprecated constructor.
	 */
	private String       	m_slaveDirectory	= null;
	
	
	/**
	 * Each map stores an Asn as both key and value, so a later equal Asn finds the stored instance
	 * and merges its agent IDs into it instead of replacing it.
	 */
	private Map<Asn, Asn> m_assignmentsToDeploy = new ConcurrentHashMap<Asn, Asn>();
	private Map<Asn, Asn> m_assignmentsToUnDeploy = new ConcurrentHashMap<Asn, Asn>();
	private Map<Asn, Asn> m_assignmentsToDeployDelayed = new ConcurrentHashMap<Asn, Asn>();
	private Map<Asn, Asn> m_assignmentsToUnDeployDelayed	= new ConcurrentHashMap<Asn, Asn>();
	
	/**
	 * Used as a concurrent set (key equals value) of IDs waiting for the next ACKN_MSG batch.
	 */
	protected Map<String,String> m_indicationIDs2Close = new ConcurrentHashMap<String,String>();
	
	/**
	 * Used as a concurrent set of IDs waiting for the next ARCH_MSG batch.
	 */
	protected Map<String,String> m_indicationIDs2Archive = new ConcurrentHashMap<String,String>();

	public Queue<Object>	m_commands = new ConcurrentLinkedQueue<Object>();
	
	/**
	 * Created by startServerClientQ; callers should go through getServerClient, which replaces it
	 * when it has stopped.
	 */
	public ServerClientQ m_mainClient = null;
	
	/**
	 * Holds the last result of the command that CMDS.m_acceptable maps to 113, set in
	 * handleSucessCommands.
	 */
	public String 			m_lastAgentVersions = "";
	
	/**
	 * Protocol version detected from the remote server; starts at 1.
	 */
	protected Integer		m_detectedServerProtocolVersion = 1;
	

	/**
	 * Highest event time seen for this slave; compareAndSetTopTime only raises it, and
	 * detectTopTime seeds it from stored indications.
	 */
	protected AtomicLong	m_topTime = new AtomicLong(0);

	/**
	 * Replaced as a whole map on each code 143 response; LinkedHashMap keeps the order in which
	 * the slave listed the policies.
	 */
	protected Map<String,AgentOutagePolicy> m_agentOutages = new LinkedHashMap<String,AgentOutagePolicy>();	
	protected Map<String,ServerPolicyStatus> m_agentOutagesStatuses = new LinkedHashMap<String,ServerPolicyStatus>(); 
	
	/**
	 * Replaced as a whole on each code 138 response.
	 */
	protected Map<String,OutagePolicy> m_outages = new LinkedHashMap<String,OutagePolicy>();	
	protected Map<String,ServerPolicyStatus> m_outagesStatuses = new LinkedHashMap<String,ServerPolicyStatus>(); 

	/**
	 * Written by both the code 234 and the code 148 responses, so whichever arrived last wins.
	 */
	protected Map<String,ExtendedServerPolicy> m_modifyPolicies = new LinkedHashMap<String,ExtendedServerPolicy>();	
	protected Map<String,ServerPolicyStatus> m_modifyPoliciesStatuses = new LinkedHashMap<String,ServerPolicyStatus>(); 
	
	
	/**
	 * Placeholder agent card built in the main constructor, either for a backup server or while
	 * agents are still being requested.
	 */
	protected AgentCard dummyPendingAgentCard = null; 

	/**
	 * Keyed by agent ID through updateAgent and removeAgent.
	 */
	protected Map<String,AgentCard> m_agents = new ConcurrentHashMap<String,AgentCard>();	
	
	private ConcurrentHashMap<String, AgentCardCM> m_agentsCM = new ConcurrentHashMap<String, AgentCardCM>();
	
	/**
	 * Text that setAgentsAsRequesting writes as the OS name of every known agent.
	 */
	protected String m_requestingStatus = null;
	
	/**
	 * Set true by the constructor for scenario 8, so agents are never asked for from a backup
	 * server.
	 */
	protected boolean isAgentsRequested = false;
	
	//network inputs of this slave server
	protected ScGetJson runningDeploymentsJson = null;
	/**
	 * Start time of the last running-deployments request; getRunningDeployments reuses the request
	 * for 3000 ms after it.
	 */
	protected long runningDeploymentsJsonTime	= 0;

	/**
	 * The .slp file this card was read from; setLoadedFrom may rename it.
	 */
	private File loadedFrom = null; // optional.

	private boolean isTLS = false;
	
	/**
	 * Uses fixed test values, creates no slave directory and no dummy agent card, so getSlaveDir
	 * and getDummyPendingAgentCard return null.
	 */
	@Deprecated
	public SlaveServerCard() {
		super("testHost",BM.CLIENT_PORT,"test",0);
		m_passEncrypted  = Cryptor.encrypt2("test");
		m_bc = new SlaveServerClient(this,"SlaveBC");
		m_running = 0;
	}
	

	/**
	 * The superclass first gets the raw scenario; scenarios 4 to 7 are then rewritten here, so for
	 * example 6 gives m_scenario 2 with isTLS true and the isTLS argument is ignored. The slave
	 * folder is created at the end, and an IOException from that escapes the constructor.
	 */
	public SlaveServerCard(String hostname, int port, String user, String pass, int scenario, boolean isTLS) throws IOException {
		super(hostname,port,user,scenario);
		if(scenario > 3 && scenario< 8) { // values 4-7 are the TLS variants of scenarios 0-3
			this.isTLS = true;
			m_scenario = scenario - 4;
		}else
			this.isTLS = isTLS;
		m_passEncrypted  = Cryptor.encrypt2(pass);
		// Compares the raw argument, so only an explicit 8 builds a backup client; the remapped 4
		// to 7 never reach this branch.
		if(8 == scenario) { //backup server
			m_bc = new BackupSlaveServerClient(this,"BackupServerClient");
			setAgentsRequested(true); //don't ask for them.
			dummyPendingAgentCard = AgentCard.getDummyInstance("\u2658");
			dummyPendingAgentCard.setOSName("(BS:"+getScenario()+":"+getHostName()+") Backup server");
			dummyPendingAgentCard.setLabel("\u2658");
			dummyPendingAgentCard.setApproved();
			dummyPendingAgentCard.setDescription("This is a dummy agent.\n Please ignore this agent card.");
			dummyPendingAgentCard.setModeSilently(1);
			dummyPendingAgentCard.setAgentPort(0);
			dummyPendingAgentCard.setRelatedServer(getHostName());
			m_requestingStatus = "(BS:"+getScenario()+":"+getHostName()+") Backup server";
		}else{
			// Seeds the top time from stored indications before the client exists, so the first
			// requests can start from it.
			detectTopTime();
			m_bc = new SlaveServerClient(this,"SlaveBC");
			dummyPendingAgentCard = AgentCard.getDummyInstance(getHostName());
			dummyPendingAgentCard.setOSName("(BS:"+getScenario()+":"+getHostName()+") Requesting Agents...");
			dummyPendingAgentCard.setLabel("Requesting Agents...");
			dummyPendingAgentCard.setApproved();
			dummyPendingAgentCard.setRelatedServer(getHostName());
			m_requestingStatus = "(BS:"+getScenario()+":"+getHostName()+") Requesting Agents...";
		}
		// Folder is mainDir/srv/slaves/ plus getFilename(); for host "h", port 1234 and user "u"
		// the name comes from "h_1234_u".
		Path slaveDir = Paths.get(ServerEngine.getInstance().getMainDir()).resolve("srv").resolve("slaves").resolve(getFilename());
		Files.createDirectories(slaveDir);
		m_slaveDirectory = slaveDir.toString() + File.separator;
	}

	/**
	 * The same name is used for the slave folder and the .slp file name that setLoadedFrom checks,
	 * so changing it moves where both are expected.
	 */
	public String getFilename() {
		return FileUtils.getValidFileName(m_hostname+"_"+m_port+"_"+m_user);
	}
	
	public AgentCard getDummyPendingAgentCard() {
		return dummyPendingAgentCard;
	}

	public void setScenario(int scenario) {
		m_scenario = scenario;	
	}


	/**
	 * Only records the ID; the list variant below also sends the batch.
	 */
	public void addIndicationIdToClose(String id) {
		m_indicationIDs2Close.put(id,id);
	}

	public void addIndicationIdToClose(List<String> ids) {
		for(String id : ids) {
			addIndicationIdToClose(id);
		}
		scheduleCloseIndiCMD();
	}
	
	public void addIndicationIdToArchive(String id) {
		m_indicationIDs2Archive.put(id,id);
	}
	
	public void addIndicationIdToArchive(List<String> ids) {
		for(String id : ids) {
			addIndicationIdToArchive(id);
		}
		scheduleArchiveIndiCMD();
	}
	
	
	
	/**
	 * Snapshots the keys, sends them all as parameters of one ARCH_MSG, then removes only the
	 * snapshot, so IDs added while sending stay for the next batch. An empty set sends nothing.
	 */
	public void scheduleArchiveIndiCMD() {

		List<String> al = new ArrayList<>(m_indicationIDs2Archive.keySet());

		if(al.size() > 0){
			this.getServerClient().start("ARCH_MSG",null,al.toArray(new String[0])); 
			
			m_indicationIDs2Archive.keySet().removeAll(al);
		}
	}

	
	/**
	 * Same batching as scheduleArchiveIndiCMD, but with ACKN_MSG over the IDs to close.
	 */
	public void scheduleCloseIndiCMD() {

		List<String> al = new ArrayList<>(m_indicationIDs2Close.keySet());

		if(al.size() > 0){
			this.getServerClient().start("ACKN_MSG",null,al.toArray(new String[0])); 
			
			m_indicationIDs2Close.keySet().removeAll(al);
		}
	}
	
	/**
	 * Takes the server time of the first indication whose server matches this host (ignoring case)
	 * in the active list, and of the first such one in the acknowledged list; the top time ends as
	 * the largest of those and its current value.
	 */
	protected void detectTopTime() {
		Iterator<SEventFwd> it = ServerEngine.getInstance().getEventsRouter().getEventOperations().getActiveIndications(false).iterator();
		while(it.hasNext()) {
			SEventFwd  sEventFwd = it.next();
			if(m_hostname.equalsIgnoreCase(sEventFwd.getSrv())) {
				compareAndSetTopTime(sEventFwd.getSTime());
				break;
			}
		}
		it = ServerEngine.getInstance().getEventsRouter().getEventOperations().getAcknowledgedIndications(false).iterator();
		while(it.hasNext()) {
			SEventFwd  sEventFwd = it.next();
			if(m_hostname.equalsIgnoreCase(sEventFwd.getSrv())) {
				compareAndSetTopTime(sEventFwd.getSTime());
				break;
			}
			
		}
	}
	
	public Integer getDetectedServerProtocolVersion() {
		return m_detectedServerProtocolVersion;
	}
	
	public void setDetectedServerProtocolVersion(Integer version) {
		m_detectedServerProtocolVersion = version;
	}
	
	public String getSlaveDir() {
		return m_slaveDirectory;
	}
	

	
	/**
	 * Starts the background client before marking the card running and starting the queued client.
	 */
	public void start() {
		m_bc.start();
		m_running = 1;
		RTLogger.print(2, "Slave server initialized: "+m_hostname+ " u:"+m_user);
		startServerClientQ();
	}
	
	private void startServerClientQ() {
		m_mainClient = new ServerClientQ(this);
		m_mainClient.start();
	}

	
	public SlaveServerClient getSlaveServerClient() {
		return m_bc;
	}
	
	/**
	 * Restarts the queued client when it is missing, not running or its thread is dead, stopping
	 * the old one first, so callers always get a fresh client to queue commands on.
	 */
	public ServerClientQ getServerClient() {
		if(m_mainClient == null || !m_mainClient.isRunning() || !m_mainClient.isAlive()) {
			if(m_mainClient != null) {
				stopServerClientQ();
			}
			startServerClientQ();
		}
		return m_mainClient;
	}
	
	/**
	 * Builds a new, untracked client on each call; the card never stops it.
	 */
	public ServerClient getServerClientStandAlone() {   
		return new ServerClient(this);
	}

	public String getAgentVersions() {
		return m_lastAgentVersions;
	}

	public void setAgentVersions(String agentVersions) {
		m_lastAgentVersions = agentVersions;
	}

	/**
	 * Keeps the list free of the master itself, this slave and duplicates; names are compared
	 * without case except in the duplicate check.
	 */
	public void addSlave(String slaveHostanme) {
		if(slaveHostanme != null && !slaveHostanme.equalsIgnoreCase(ServerEngine.getInstance().getServerProps().getHostname()) //not master ;-)
				&& !slaveHostanme.equalsIgnoreCase(m_hostname) && !m_slavesOfSlave.contains(slaveHostanme)) {
			m_slavesOfSlave.add(slaveHostanme);
		}
	}

	public boolean isMasterOfSlave(String slaveHostname){
		return m_slavesOfSlave.contains(slaveHostname);
	}
	
	/**
	 * pairs alternates type and name, so {"T1","N1","T2","N2"} gives two Asn for the same
	 * agentIDs. Each one first takes those agent IDs out of the other three maps, then merges into
	 * or adds to the deploy map. A failing pair is logged and the loop goes on.
	 */
	public void putFailedAsnDeploy(String agentIDs, String[] pairs) {
		for(int i=0;i<pairs.length;i=i+2){
			String type = pairs[i];
			String name = pairs[i+1];
			try{
				Asn asn = new Asn(name,type,agentIDs);
				remove(asn,m_assignmentsToUnDeploy);
				remove(asn,m_assignmentsToDeployDelayed);
				remove(asn,m_assignmentsToUnDeployDelayed);
				Asn cached = m_assignmentsToDeploy.get(asn);
				if(cached != null) { // zones add
					cached.addAgentIDs(asn);
				}else{
					m_assignmentsToDeploy.put(asn, asn);
				}
			}catch(Exception e) {
				RTLogger.print(4,name+"_"+type,e);
			}

		}
	}
	
	/**
	 * Unlike the immediate variant, this only clears the matching agent IDs from the delayed
	 * undeploy map and leaves the immediate maps alone.
	 */
	public void putFailedAsnDeployDelayed(String agentIDs, String[] pairs) {
		for(int i=0;i<pairs.length;i=i+2){
			String type = pairs[i];
			String name = pairs[i+1];
			try{
				Asn asn = new Asn(name,type, agentIDs);
				remove(asn, m_assignmentsToUnDeployDelayed);
				Asn cached = m_assignmentsToDeployDelayed.get(asn);
				if(cached != null) { // zones add
					cached.addAgentIDs(asn);
				}else{
					m_assignmentsToDeployDelayed.put(asn, asn);
				}
			}catch(Exception e) {
				RTLogger.print(4,name+"_"+type,e);
			}

		}
	}
	

	/**
	 * Mirror of putFailedAsnDeploy: clears the other three maps, then caches into the undeploy
	 * map.
	 */
	public void putFailedAsnUndeploy(String agentIDs, String[] pairs) {
		for(int i=0;i<pairs.length;i=i+2){
			String type = pairs[i];
			String name = pairs[i+1];
			try{
				Asn asn = new Asn(name,type, agentIDs);
				remove(asn,m_assignmentsToDeploy);
				remove(asn,m_assignmentsToDeployDelayed);
				remove(asn,m_assignmentsToUnDeployDelayed);
				Asn cached = m_assignmentsToUnDeploy.get(asn);
				if(cached != null) { // zones add
					cached.addAgentIDs(asn);
				}else{
					m_assignmentsToUnDeploy.put(asn,asn);
				}
			}catch(Exception e) {
				RTLogger.print(4,name+"_"+type,e);
			}

		}
	}
	

	/**
	 * Only clears the delayed deploy map before caching into the delayed undeploy map.
	 */
	public void putFailedAsnUndeployDelayed(String agentIDs, String[] pairs) {
		for(int i=0;i<pairs.length;i=i+2){
			String type = pairs[i];
			String name = pairs[i+1];
			try{
				Asn asn = new Asn(name,type, agentIDs);
				remove(asn,m_assignmentsToDeployDelayed);
				Asn cached = m_assignmentsToUnDeployDelayed.get(asn);
				if(cached != null) { // zones add
					cached.addAgentIDs(asn);
				}else{
					m_assignmentsToUnDeployDelayed.put(asn,asn);
				}
			}catch(Exception e) {
				RTLogger.print(4,name+"_"+type,e);
			}

		}
	}
	
	
	/**
	 * Does nothing; a failed cancel is not cached.
	 */
	public void putAsnCancel(String agentIDs, String[] IDs) {   //not supported by server.
	}
	

	/**
	 * Takes the given Asn's agent IDs out of the stored entry and drops the entry once isEmpty
	 * reports true. For example, a stored deploy for agents A and B followed by a failed undeploy
	 * for A leaves a deploy for B only.
	 */
	private void remove(Asn asn, Map<Asn, Asn> map) {
	
		Asn cached1 = map.get(asn);

		if(cached1 != null) { // zones add

			cached1.removeAgentIDs(asn);
			
			if(cached1.isEmpty()){
				map.remove(cached1);
			}

			
		}		
	}


	/**
	 * Maps the command name to a code through CMDS.m_acceptable; an unknown name gives -1, which
	 * matches no case, so nothing is cached.
	 */
	public void handleFailedCommand(ServerClient sc) {
		
		if(sc.m_command == null) {
			return;
		}
		
		if(m_scenario <= 1){   //caching only for slaves and masters by slaves...
			Integer codeI = CMDS.m_acceptable.get(sc.m_command);
			
			int code = -1;
			
			if(codeI != null) { 
				code = codeI;
			}
	
			switch(code){
				case 47:
					putFailedAsnDeploy(sc.m_action,sc.m_parameters);
					break;
				case 48:
					putFailedAsnUndeploy(sc.m_action,sc.m_parameters);
					break;
				case 49:
					putFailedAsnDeployDelayed(sc.m_action,sc.m_parameters);
					break;
				case 50:
					putFailedAsnUndeployDelayed(sc.m_action,sc.m_parameters);
					break;
				case 52:
					putAsnCancel(sc.m_action,sc.m_parameters);
					break;
				
			}
		}
		

	}

	/**
	 * Runs for every scenario; codes other than those listed are ignored.
	 */
	public void handleSucessCommands(ServerClient sc) {
		
		
			Integer codeI = CMDS.m_acceptable.get(sc.m_command);
			
			int code = -1;
			
			if(codeI != null) { 
				code = codeI;
			}
			
			switch(code){
				case 113:
					setAgentVersions((String)sc.getResultObject());
					break;
				case 138:
					
					// Each policy takes the enabled, active, enabledBy and disabledBy values from
					// the status with its ID. The new map replaces the field whole, then the
					// outage manager reads it from this card and every client proxy gets the
					// status command queued.
					ScGetServerPolicies serverPolicies = (ScGetServerPolicies)sc.getResultObject();
					
					LinkedHashMap<String,OutagePolicy> mapOP = new LinkedHashMap<String,OutagePolicy>();
					for(OutagePolicy outagePolicy : serverPolicies.getServerPolicies()) {
						ServerPolicyStatus sps = serverPolicies.getStatuses().get(outagePolicy.getID());
						mapOP.put(outagePolicy.getID(), outagePolicy);
						outagePolicy.setEnabledFORCE(sps.m_enabled);
						outagePolicy.setActiveFORCE(sps.m_active);
						outagePolicy.setEnabledByFORCE(sps.m_enabledBy);
						outagePolicy.setDisabledByFORCE(sps.m_disabledBy);
					}
					m_outages = mapOP;
					m_outagesStatuses = serverPolicies.getStatuses();
					ServerEngine.getInstance().getEventsRouter().getOutageMgr().updatePoliciesFromSlave(this);
					
					ServerEngine.getInstance().getEventsRouter().getEventOperations().getClientProxyMgr().addPendingToALL(new CMD("GET_SERVER_POLICIES_STATUS", null ));
				
					break;

				case 234:
					
					// Same handling as code 138, but for extended policies and the
					// modify-indication manager.
					ScGetExtendedServerPolicies extendedPolicies = (ScGetExtendedServerPolicies)sc.getResultObject();
					
					LinkedHashMap<String,ExtendedServerPolicy> mapMPe = new LinkedHashMap<String,ExtendedServerPolicy>();
					for(ExtendedServerPolicy mp : extendedPolicies.getExtServerPolicies()) {
						ServerPolicyStatus sps = extendedPolicies.getStatuses().get(mp.getID());
						mapMPe.put(mp.getID(), mp);
						mp.setEnabledFORCE(sps.m_enabled);
						mp.setActiveFORCE(sps.m_active);
						mp.setEnabledByFORCE(sps.m_enabledBy);
						mp.setDisabledByFORCE(sps.m_disabledBy);
					}
					m_modifyPolicies = mapMPe;
					m_modifyPoliciesStatuses = extendedPolicies.getStatuses();
					ServerEngine.getInstance().getEventsRouter().getModifyIndicationMgr().updatePoliciesFromSlave(this);

					
					ServerEngine.getInstance().getEventsRouter().getEventOperations().getClientProxyMgr().addPendingToALL(new CMD("GET_SERVER_POLICIES_STATUS_EXT", null));
				
					break;

				case 143:
					
					// Same handling as code 138, but for agent outage policies and the agent
					// outage manager.
					ScGetAgentServerPolicies agentServerPolicies = (ScGetAgentServerPolicies)sc.getResultObject();
					
					LinkedHashMap<String,AgentOutagePolicy> map = new LinkedHashMap<String,AgentOutagePolicy>();
					for(AgentOutagePolicy agentOutagePolicy : agentServerPolicies.getServerPolicies()) {
						ServerPolicyStatus sps = agentServerPolicies.getStatuses().get(agentOutagePolicy.getID());
						map.put(agentOutagePolicy.getID(), agentOutagePolicy);
						agentOutagePolicy.setEnabledFORCE(sps.m_enabled);
						agentOutagePolicy.setActiveFORCE(sps.m_active);
						agentOutagePolicy.setEnabledByFORCE(sps.m_enabledBy);
						agentOutagePolicy.setDisabledByFORCE(sps.m_disabledBy);
					}
					m_agentOutages = map;
					m_agentOutagesStatuses = agentServerPolicies.getStatuses(); //SPS update.
					ServerEngine.getInstance().getEventsRouter().getAgentOutageMgr().updatePoliciesFromSlave(this);

					
					ServerEngine.getInstance().getEventsRouter().getEventOperations().getClientProxyMgr().addPendingToALL(new CMD("GET_SERVER_POLICIES_STATUS_AOP", null));
				
					break;

				case 148:
					
					// Each ModifyServerPolicy is wrapped in an ExtendedServerPolicy, so this
					// response and code 234 fill the same map and notify the same manager.
					ScGetModifyServerPolicies modifyServerPolicies = (ScGetModifyServerPolicies)sc.getResultObject();
					
					LinkedHashMap<String,ExtendedServerPolicy> mapMP = new LinkedHashMap<String,ExtendedServerPolicy>();
					for(ModifyServerPolicy mp : modifyServerPolicies.getServerPolicies()) {
						ExtendedServerPolicy ep = new ExtendedServerPolicy(mp);
						ServerPolicyStatus sps = modifyServerPolicies.getStatuses().get(mp.getID());
						mapMP.put(ep.getID(), ep);
						ep.setEnabledFORCE(sps.m_enabled);
						ep.setActiveFORCE(sps.m_active);
						ep.setEnabledByFORCE(sps.m_enabledBy);
						ep.setDisabledByFORCE(sps.m_disabledBy);
					}
					m_modifyPolicies = mapMP;
					m_modifyPoliciesStatuses = modifyServerPolicies.getStatuses();
					ServerEngine.getInstance().getEventsRouter().getModifyIndicationMgr().updatePoliciesFromSlave(this);

					
					ServerEngine.getInstance().getEventsRouter().getEventOperations().getClientProxyMgr().addPendingToALL(new CMD("GET_SERVER_POLICIES_STATUS_EXT", null));
				
					break;


					
			}
		
	}
	
	
	/**
	 * Undeploys are sent before deploys, immediate before delayed; nothing is sent while the
	 * background client is offline, so the cache is kept until the next call.
	 */
	public void pushCachedDeployments() {
		
		if(m_scenario > 1) {    // cached deployments are resent only in scenarios 0 and 1
			return;
		}
		
		if(!getSlaveServerClient().isOnline()) {
			return;
		}
		
		Map<Asn, Asn> map;
		String command;
		
		map = m_assignmentsToUnDeploy;
		command = "UNDEPLOY";
		upload(map, command);

		map = m_assignmentsToDeploy;
		command = "DEPLOY";
		upload(map, command);

		map = m_assignmentsToUnDeployDelayed;
		command = "UNDEPLOY_DELAYED";
		upload(map, command);

		map = m_assignmentsToDeployDelayed;
		command = "DEPLOY_DELAYED";
		upload(map, command);

	}

	/**
	 * Sends one command per cached Asn, with the agent ID string as action and {type, name} as
	 * parameters, the same layout the putFailed methods read. Each entry is removed right after it
	 * is queued.
	 */
	private void upload(Map<Asn, Asn> map, String command) {
		Asn asn;
		Iterator<Asn> it = map.keySet().iterator();
		while(it.hasNext()){
			asn = it.next();
			getServerClient().start(command,asn.getAgentIDsString(),new String[]{asn.getType(),asn.getName()});
			it.remove();
		}
	}


	public Map<Asn, Asn> getToDeploy() {
		return m_assignmentsToDeploy;
	}
	
	public Map<Asn, Asn> getToUnDeploy() {
		return m_assignmentsToUnDeploy;
	}

	public Map<Asn, Asn> getToDeployDelayed() {
		return m_assignmentsToDeployDelayed;
	}
	
	public Map<Asn, Asn> getToUnDeployDelayed() {
		return m_assignmentsToUnDeployDelayed;
	}
	
	/**
	 * Handshake: sends VALIDATE_CMD and GPV, and on reply "T" sends GPV again and reads the
	 * version as an int; any other reply sets version 1. On an exception the error is logged and
	 * the version is left unchanged.
	 */
	synchronized void detectProtocolVersion(SDataOutputStream os, SDataInputStream is) {
		try {
			os.writeUTF("VALIDATE_CMD");
			os.writeUTF("GPV");
			String status = is.readUTF();
			if(status.equals("T")) {
				os.writeUTF("GPV");
				setDetectedServerProtocolVersion(is.readInt());
			}else {
				setDetectedServerProtocolVersion(1);
			}
			RTLogger.print(1,"Protocol version detected. "+getDetectedServerProtocolVersion()+m_hostname);
		} catch (Throwable e) {
			RTLogger.print(1,"Error protocol version detection. own ver: "+os.getVersion()+" remote ver: "+is.getLastProtocolVersion(),e);
		}
	}
	
	/**
	 * Stops the queued client, then waits up to 50 polls of 100 ms, about five seconds, for the
	 * background client to report stopped. An interrupt only shortens that poll, and the method
	 * returns even if the client never stops.
	 */
	public void stopClients() {
		
		try {
			
			stopServerClientQ();
			
			m_bc.m_running.set(false);
			
			int count = 50;
			while(!m_bc.m_stopped.get() && count>0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					//nothing
				}
				count--;
			}
			
		} catch (Throwable t) {
			RTLogger.print(3,"Error stopping slave clients.",t);
		}
	}
	
	public void stopServerClientQ() {
		
		m_mainClient.stopClient();
				
	}
	
	public long getTopTime() {
		return m_topTime.get();
	}
	
	/**
	 * Only raises the value: after 500, a call with 400 keeps 500 and a call with 600 sets 600.
	 */
	public void compareAndSetTopTime(long topTime) {
		if(topTime > m_topTime.get()) {
			m_topTime.set(topTime);
		}
	}



	/**
	 * Each request method only queues a command on the queued client; handleSucessCommands updates
	 * local policy maps for the codes it knows.
	 */
	public void requestAgentOutagesStatus() {
		getServerClient().start("GET_SERVER_POLICIES_STATUS_AOP", null, (String[])null);
	}

	public void requestServerOutagesStatus() {
		getServerClient().start("GET_SERVER_POLICIES_STATUS", null, (String[])null);
	}

	public void requestModifyPoliciesStatus() {
		getServerClient().start("GET_SERVER_POLICIES_STATUS_MOD", null, (String[])null);
	}

	public void requestExtendedPoliciesStatus() {
		getServerClient().start("GET_SERVER_POLICIES_STATUS_EXT", null, (String[])null);
	}

	public Map<String,AgentOutagePolicy> getAgentOutages() {
		return m_agentOutages;
	}

	public Map<String,ServerPolicyStatus> getAgentOutagesStatuses() {
		return m_agentOutagesStatuses;
	}

	public Map<String,OutagePolicy> getOutages() {
		return m_outages;
	}

	public Map<String,ServerPolicyStatus> getOutagesStatuses() {
		return m_outagesStatuses;
	}

	public Map<String,ExtendedServerPolicy> getModifyPolicies() {
		return m_modifyPolicies;
	}

	public Map<String,ServerPolicyStatus> getModifyPoliciesStatuses() {
		return m_modifyPoliciesStatuses;
	}

	
	
	//IServerAuth -------------------------------------------------------
	
	/**
	 * Implements IServerAuth interface.
	 */
	@Override
	public String getPasswordEncrypted() {
		return m_passEncrypted;
	}

	/**
	 * Implements IServerAuth interface.
	 */
	@Override
	public int getPort() {
		return m_port;
	}

	/**
	 * Implements IServerAuth interface.
	 */
	@Override
	public int getProtocolVersion() {
		// Returns the version found by detectProtocolVersion; the setter below ignores its
		// argument, so only the handshake changes the value.
		return getDetectedServerProtocolVersion();
	}

	/**
	 * Implements IServerAuth interface.
	 */
	@Override
	public String getSessionID() {
		return null;
	}

	/**
	 * Implements IServerAuth interface.
	 */
	@Override
	public void setProtocolVersion(int detectedVersion) {
		
	}

	/**
	 * Implements IServerAuth interface.
	 */
	@Override
	public void setVersionUnknown() {
	}


	public Map<String, AgentCard> getAgents() {
		return m_agents;
	}
	
	public void updateAgent(AgentCard ac) {
		m_agents.put(ac.getAgentID(), ac);
	}
	
	public void removeAgent(AgentCard ac) {
		m_agents.remove(ac.getAgentID());
	}
	
	/**
	 * Overwrites the OS name of every known agent with the requesting status text.
	 */
	public void setAgentsAsRequesting() {
		for(AgentCard ac : m_agents.values()) {
			ac.setOSName(m_requestingStatus);
		}
	}
	
	
	public Map<String, AgentCardCM> getAgentCMs() {
		return m_agentsCM;
	}
	
	public boolean isAgentsRequested() {
		return isAgentsRequested;
	}
	
	public void setAgentsRequested(boolean areAgentsRequested) {
		this.isAgentsRequested = areAgentsRequested;
	}

	/**
	 * Reuses the cached request for up to 3000 ms after it was started; otherwise starts a new
	 * /json/dc request. The post-process step puts the finished command back into the field, so
	 * callers may get a request that has not completed yet.
	 */
	public ScGetJson getRunningDeployments() {
		if(runningDeploymentsJson == null || (System.currentTimeMillis() > runningDeploymentsJsonTime + 3000)) {
			
			runningDeploymentsJson = new ScGetJson(this,"/json/dc",null);
			runningDeploymentsJsonTime = System.currentTimeMillis();
			runningDeploymentsJson.start();
			runningDeploymentsJson.addCmdPostProcess(new ICmdPostProcess<ScGetJson>(){
				@Override
				public void postProcess(ScGetJson sc) {
					runningDeploymentsJson = sc;
				}
			});
			
		}
		return runningDeploymentsJson;
	}



	public boolean isRunning() { // true: works.
		return m_running > 0;
	}



	public File getLoadedFrom() {
		return loadedFrom;
	}

	/**
	 * If the file's base name differs from getFilename(), the file is moved atomically to
	 * getFilename()+".slp" in the same folder and the folder with the old base name is deleted.
	 * For example, "old.slp" for card "h_1234_u" becomes "h_1234_u.slp" and folder "old" goes. If
	 * the move fails, the error is logged and the original file is kept.
	 */
	public void setLoadedFrom(File loadedFrom) {
		try {
			String baseName = loadedFrom.getName().replace(".slp", "");
			if(!getFilename().equals(baseName)) {
				File dest = new File(loadedFrom.getParentFile(), getFilename() + ".slp");
				Files.move(loadedFrom.toPath(), dest.toPath(),
						StandardCopyOption.ATOMIC_MOVE);
				this.loadedFrom = dest;
				try {
					FileUtils.deleteDirectoryRecursive(loadedFrom.getPath().replace(".slp", ""));
				} catch (IOException e) {
					// ignore
				}
				return;
			}
		} catch (Exception e) {
			RTLogger.print(3, "Error rename slp file", e);
		}
		this.loadedFrom = loadedFrom;
	}

	public boolean isTLS() {
		return isTLS;
	}

	/**
	 * Changes only the flag; a client that is already running is not touched.
	 */
	public void setTLS(boolean isTLS) {
		this.isTLS = isTLS;
	}
}
