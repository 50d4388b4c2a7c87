package com.britevio.server;

import com.britevio.ctrl.sc.CMD;
import com.britevio.ctrl.sc.in.ScDeletePowerGroup;
import com.britevio.ctrl.sc.in.ScGetAgentCMLabels;
import com.britevio.ctrl.sc.in.ScGetAgentCardSingle;
import com.britevio.ctrl.sc.in.ScGetAgentPolicies;
import com.britevio.ctrl.sc.in.ScGetAgentsCM;
import com.britevio.ctrl.sc.in.ScGetAsnPermissionTree;
import com.britevio.ctrl.sc.in.ScGetBinaryTreeMD5;
import com.britevio.ctrl.sc.in.ScGetNodeGroupPermissionTree;
import com.britevio.ctrl.sc.in.ScGetPolicyGroupsXml;
import com.britevio.ctrl.sc.in.ScGetPolicyPermissionTree;
import com.britevio.ctrl.sc.in.ScGetPolicyTreeMD5;
import com.britevio.ctrl.sc.in.ScGetPowerGroups;
import com.britevio.ctrl.sc.in.ScGetUsersConnected;
import com.britevio.ctrl.sc.in.ScPushIndi2Notifier;
import com.britevio.ctrl.sc.in.ScPutPowerGroups;
import com.britevio.ctrl.sc.in.ScSetAgentAttribute;
import com.britevio.log.RTLogger;
import com.britevio.server.correlation.IServerPolicyManager;
import com.britevio.server.jetty.InternalHttpRequest;
import com.britevio.server.jetty.InternalHttpResponse;
import com.britevio.server.jetty.OldNanoHandler;
import com.britevio.server.notify.NotifierManager;
import com.britevio.shared.BM;
import com.britevio.shared.PolicyDeployed;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.Severity;
import com.britevio.shared.ext.ExtendedServerPolicy;
import com.britevio.shared.ext.OutagePolicy;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.sc.CMDS;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.eclipse.jetty.util.MultiMap;

public class GUIWorker extends CMDS implements Runnable{
    
	private final ServerEngine m_serverEngine;
	private String m_login = null;
	public Map<String, String> m_COMMAND_OPTIONS = new LinkedHashMap<String, String>();
	
	protected boolean processCommand2(String command, SDataOutputStream out, SDataInputStream in, String user){
		boolean knownCMD = true;
		try{
		  m_COMMAND_OPTIONS.clear(); // clearing cmd options at first
		  if( RTLogger.getCurrentLevel() >= 7 ) RTLogger.print(7, "GUICMD: " + command);
		  Integer numm = m_acceptable.get(command);
		  if( numm == null ) numm = -1;
		  int number = numm;
		  if( number == 158 ) { // all cmd options between 158 and last cmd
			  // parsing
			  while( in.readBoolean() ){
				  String name=in.readUTF();
				  String value=in.readUTF();
				  m_COMMAND_OPTIONS.put(name, value);
			  }
			  command = in.readUTF();
			  numm = m_acceptable.get(command);
			  if( numm == null ) numm = -1;
			  number = numm;
		  }
		  switch(number){
			  case 1: case 71:processGetFreshAcknMsgs(out, user);break;
			  case 2: processGetFreshAcknMsgsEXT(out, user);break;
			  case 3: processGetFreshAcknMsgsEXT_ZIP(out, user, in.getLastProtocolVersion(), m_serverEngine.getEventsRouter().getEventOperations());break;
			  case 4: processGetFreshActiveMsgs(out, user);break;
			  case 5: processGetFreshActiveMsgsEXT(out, user);break;
			  case 6: processGetFreshActiveMsgsEXT_ZIP(out, user, in.getLastProtocolVersion(), m_serverEngine.getEventsRouter().getEventOperations());break;
			  case 7: out.writeUTF("valid");break;
			  case 8:  processGetNewMsgs(out, user);break;
			  case 9:  processGetNewMsgsEXT(out, user, m_serverEngine.getEventsRouter().getEventOperations()); break;
			  case 10: processGetAcknowledgedMsgs(out, user, m_serverEngine.getEventsRouter().getEventOperations());break;
			  case 11: processGetAcknowledgedMsgsB(out, user);break;
			  case 12: processGetUpdatedMessages(out, user);break;
			  case 13: processGetUpdatedMessagesEXT(out, user, m_serverEngine.getEventsRouter().getEventOperations());break;
			  case 14: processClearPending(out);break;
			  case 15: processGetArchivedMessages(out, user, m_serverEngine.getEventsRouter().getEventOperations());break;
			  case 16: processRemoteAction(out, in);break;
			  case 17: processingJob(out, in);break;
			  case 24: processGetAgentCard(out);break;
			  case 27: // ScGetPolicyGroupsXml
				  File policyGroups_xml = new File(SPolicyRepository.getPolicyGroupsFile());
				  new ScGetPolicyGroupsXml().runCommandOnServer(policyGroups_xml, out);
			break;
			  case 28: processGetAssignments(out);break;
			  case 29: processGetAllAssignments(out);break;
			  case 30: processUpdatePolicy(out, in, false);break;
			  case 31: processDeletePolicy(out, in);break;
			  case 34: processAssignmentTreeUpdate2(out, in);break;
			  case 35: processGetFile(out, in);break;
			  case 36: processGetFileSlave(out, in);break;
			  case 37: processGetActions(out);break;
			  case 38: processGetFreshActiveMsgsEXT_ZIP(out, user, in.getLastProtocolVersion(), m_serverEngine.getEventsRouter().getEventOperationsOutage());break;
			  case 39: processGetFreshAcknMsgsEXT_ZIP(out, user, in.getLastProtocolVersion(), m_serverEngine.getEventsRouter().getEventOperationsOutage());break;
			  case 40: processGetNewMsgsEXT(out, user, m_serverEngine.getEventsRouter().getEventOperationsOutage()); break;
			  case 41: processGetAcknowledgedMsgs(out, user, m_serverEngine.getEventsRouter().getEventOperationsOutage());break;
			  case 42: processGetUpdatedMessagesEXT(out, user, m_serverEngine.getEventsRouter().getEventOperationsOutage());break;
			  case 43: processGetArchivedMessages(out, user, m_serverEngine.getEventsRouter().getEventOperationsOutage());break;
			  case 44: m_serverEngine.getEventsRouter().getEventOperationsOutage().getClientProxyMgr().removeClientCache(user); out.writeUTF("T"); break; // disconnection
			  // deploy stuff
			  case 47: processDeploy(out, in);break;
			  case 48: processUnDeploy(out, in);break;
			  case 49: processDeployDelayed(out, in);break;
			  case 50: processUnDeployDelayed(out, in);break;
			  case 51: processDeploymentTrigger(out, in);break;
			  case 52: processDeploymentCancel(out, in);break;
			  case 53: processAcknMsg(out, in, m_serverEngine.getEventsRouter(), "ACKN_MSG");break;
			  case 54:
			  case 61:
				  processArchMsg(out, in, m_serverEngine.getEventsRouter()); break;
			  case 55: 
			  case 62: 
				  processDeleteMsg(out, in, m_serverEngine.getEventsRouter());break;
			  case 56: processGetAssigned(out, in);break;
			  case 57: processGetPending(out);break;
			  case 58: processUpdateActions(out, in);break;
			  case 59: processUpdateActionTree(out, in);break;
			  case 60: processAcknMsg(out, in, m_serverEngine.getEventsRouter(), "ACKN_MSG_O");break;
			  case 65: processPutFile(out, in);break;
			  case 66: processRenameFile(out, in);break;
			  case 67: processDeleteFile(out, in);break;
			  case 68: processCreateFile(out, in);break;
			  case 69: processCreateFolder(out, in);break;
			  case 70: processRenamePkg(out, in);break;
			  case 73: processGetAcknIDs(out);break;
			  case 74: processGetAcknIDsA(out);break;
			  case 75: processGetAcknIDsB(out, user);break;
			  case 76: processGetHelps(out);break;
			  case 77: processGetHelp(out, in);break;
			  case 78: processGetVersions(out, in);break;
			  case 79: processGetUserRole(out, in);break;
			  case 80: processGetUsers(out);break;
			  case 81: processGetUserRoles(out);break;
			  case 82: processGetUItems(out); break;
			  case 83: // processGetObjects
			  case 84: // processGetEventUrls:
			  case 85: // processGetProcesses
				  processObjects(out, in, command); break;
			  
			  case 89: processGetAnnotation(out, in); break;
			  case 90: processPutAnnotation(out, in); break;
			  case 91: processGetForwardFilters(out);break;
			  case 92: processPutForwardFilters(out, in);break;
			  case 93: processGetForwardPolicies(out); break;
			  case 94: processUpdateForwardPolicies(out, in);break;
			  case 95: processDeleteForwardPolicies(out, in);break;
			  case 96: processActivateForwardPolicy(out, in); break;
			  case 97: processRenamePolicyHistory(out, in); break;
			  case 98: processCheckUpdate(out, in); break;
			  case 99: processGUIUpdate(out);break;
			  case 100: try{
			  processGetArchived(out, in);}catch(Throwable t){ knownCMD = false; }; break;
			  case 101: processGetAgentInventoryCard(out, in); break;
			  case 102: processTriggerAgentInventoryCard(out, in); break;
			  case 103: processAnyUpdate(out, in); break;
			  case 104: processGetPolicyDetails(out); break;
			  case 105: processGetAgentCardList(out, in); break;
			  case 106: processMasterUpdate(out, in); break;
			  case 107: processGetLastWeekArchivedIDs(out);  break;
			  case 108: try {
			  processGetMIBS(out);}catch(Throwable t){ knownCMD = false; } break;
			  case 109: processGetUIProfile(out); break;
			  case 110: processUpdateIndication(out, in); break;
			  case 111: processMasterUpdateTrigger(out, in); break;
			  case 112: processMasterUpdateTriggerSync(out, in); break;
			  case 113: processGetAgentVersions(out); break;
			  case 114: processGetPolicyVersions(out); break;
			  case 115: processGetBinaryPackage(out, in); break;
			  // validate policy
			  case 116: processValidate(out, in); break;
			  
			  case 117: processDeployVirtual(out, in); break;
			  case 118: processDeleteFolder(out, in); break;
			  
			  case 119: this.listSJobs(out); break;
			  case 120: this.reloadSJobs(out); break;
			  case 121: this.activateSJob(out, in); break;
			  case 122: this.runSJobOnce(out, in); break;
			  case 123: this.getSJobConfig(out, in); break;
			  case 124: this.setSJobConfig(out, in); break;
			  case 125: this.sendCMDtoUI(out, in); break;
			  case 126: this.getConnectedUsers(out); break;
			  case 127: processDeploymentTriggerFiltered(out, in); break;
			  case 128: this.getDirHash(out, in); break;
			  case 129: this.getDirHashShort(out, in); break;
			  case 130: processSearchPolicies(out, in); break;
			  case 131:
			  case 132: ownIndi(out, in, number); break;
			  case 133: out.writeInt(out.getVersion()); RTLogger.print(5, "GUIWorker: " + m_login + " protocol version: " + out.getVersion());break;
			  
			  // outage policies:
			  // MONITORING
			  case 134: processGetServerPolicy(m_serverEngine.getEventsRouter().getOutageMgr(), out, in); break;
			  case 135: processSaveServerPolicies(m_serverEngine.getEventsRouter().getOutageMgr(), out, in, user, number); break;
			  case 136: processEnableDisableServerPolicy(m_serverEngine.getEventsRouter().getOutageMgr(),out, in, user); break;
			  case 137: processDeleteServerPolicies(m_serverEngine.getEventsRouter().getOutageMgr(), out, in); break;
			  case 138: 
				  processGetServerPoliciesStatus(m_serverEngine.getEventsRouter().getOutageMgr(), out);
				  break;
			  // AGENTs
			  case 139: processGetServerPolicy(m_serverEngine.getEventsRouter().getAgentOutageMgr(), out, in); break;
			  case 140: processSaveServerPolicies(m_serverEngine.getEventsRouter().getAgentOutageMgr(), out, in, user, number); break;
			  case 141: processEnableDisableServerPolicy(m_serverEngine.getEventsRouter().getAgentOutageMgr(),out, in, user); break;
			  case 142: processDeleteServerPolicies(m_serverEngine.getEventsRouter().getAgentOutageMgr(), out, in); break;
			  case 143: processGetServerPoliciesStatus(m_serverEngine.getEventsRouter().getAgentOutageMgr(), out); break;
			  // agent password
			  case 144: in.readUTF(); /*country*/ out.writeInt(-1); break;
			  // EVENT MODIFICATION
			  case 145:
		  case 231:
		  processSaveServerPolicies(m_serverEngine.getEventsRouter().getModifyIndicationMgr(), out, in, user, number); break;
		  case 146:
		  case 232:
		  processEnableDisableServerPolicy(m_serverEngine.getEventsRouter().getModifyIndicationMgr(),out, in, user); break;
		  case 147:
		  case 233:
		  processDeleteServerPolicies(m_serverEngine.getEventsRouter().getModifyIndicationMgr(), out, in); break;
		  case 148:
			  processGetModifyServerPoliciesStatusReadOnly(m_serverEngine.getEventsRouter().getModifyIndicationMgr(), out); break;
			  // MONITORING
			  case 149: IServerPolicyManager<OutagePolicy> ip = m_serverEngine.getEventsRouter().getOutageMgr(); processSetServerPoliciesOrder(out, in, ip); break;
			  
			  case 151: { Date d = new Date(); SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z(Z)", Locale.ENGLISH); out.writeUTF(sdf.format(d)); } break;
			  case 152: processGetUserAttributes(out); break;
			  
			  
			  // SLAVE
			  case 153: processSetSlavePoliciesOrder(out, in); break;
		  case 154:
		  case 236:
		  processSetSlavePoliciesOrderMod(out, in); break;
			  
			  case 155: processSaveOutagePoliciesSlave(out, in); break;
		  case 156: processSaveModifyPoliciesSlave(out, in); break;
			  case 157: processGetSlaves(out); break;
			  
			  // 158 (0x9e) is reserved for CMD options
			  case 159: userAuth(out, in); break;
			  
			  case 200: processGetMemAnnotations(out, in); break;
			  case 201: processPutFileSlave(out, in); break;
			  case 202: processGetVersions2(out, in); break;
			  case 203: reopenIndi(out, in); break;
			  case 204: processUpdatePolicy(out, in, true); break;
			  case 205: this.getINotifyList(out); break;
			  case 206: startNotifier(out, in); break;
			  case 207: stopNotifier(out, in); break;
			  case 208: saveNotifierConfig(out, in); break;
			  case 209: this.deleteNotifierConfig(out, in); break;
			  case 210: testNotifierConfig(out, in); break;
			  case 211: this.getAvailableSmsTransports(out); break;
			  case 212: processGetStrings(out, in); break;
			  case 213: processGetIODataStreamObject(out, in); break;
			  // 214  - ScGetPolicyPermissionTree
			  case 214: new ScGetPolicyPermissionTree(null).runCommandServer(in , out, 
						UserManager.getInstance().getPolicyTreePermissions(m_login)); break;
			  // 216  - ScGetPowerGroups
			  case 216: new ScGetPowerGroups(null, null).runCommandServer(in , out, UserManager.getInstance()); break;
			  // 217  - ScPutPowerGroups
			  case 217: new ScPutPowerGroups(null, null, null).runCommandServer(in , out, UserManager.getInstance()); break;
			  // 218  - ScDeletePowerGroup
			  case 218: new ScDeletePowerGroup(null, null, null).runCommandServer(in , out, UserManager.getInstance()); break;
			  // 219  - resetPowerGroups
			  case 219: 
				  
				  UserManager.getInstance().loadPowerGroups(); 
				  m_serverEngine.getEventsRouter().addPendingToALL("GET_POLICYTREEPERMISSIONS");
				  m_serverEngine.getEventsRouter().addPendingToALL("GET_ASNTREEPERMISSIONS");
				  m_serverEngine.getEventsRouter().addPendingToALL("GET_NODEGROUPTREEPERMISSIONS");
				  m_serverEngine.getEventsRouter().addPendingToALL("GET_POWERGROUPS");

			break;
			  // 220  - ScPushIndi2Notifier
			  case 220:
				  ScPushIndi2Notifier sc = new ScPushIndi2Notifier(null, null, null);
				  sc.runCommandServer(in , out, NotifierManager.getInstance(), m_serverEngine.getEventsRouter(), m_login);
			break;
			  // 221  - ScGetAsnPermissionTree
			  case 221: new ScGetAsnPermissionTree(null).runCommandServer(in , out, 
						UserManager.getInstance().getAsnTreePermissions(m_login)); break;

			  // 222  - ScGetPolicyTreeMD5
			  case 222:
				  ScGetPolicyTreeMD5 scPTMD5 = new ScGetPolicyTreeMD5(null);
				  scPTMD5.runCommandServer(in , out, m_serverEngine.getPolicyRepository().getPolicyTreeWithMD5());
				  break;
			  // 223  - ScGetBinaryTreeMD5
			  case 223:
				  ScGetBinaryTreeMD5 scBTMD5 = new ScGetBinaryTreeMD5(null);
				  scBTMD5.runCommandServer(in , out, m_serverEngine.getBinariesRepository().getBinaryTreeWithMD5());
				  break;
			  // 224  - ScGetAgentCMLabels
			  case 224: 
				  if( UserManager.getInstance().getRights(2015, user) >= 2 ){
					  out.writeUTF("T");
					  ScGetAgentCMLabels sc226 = new ScGetAgentCMLabels(null);
					  sc226.runCommandOnServer(out, m_serverEngine.getAgentRepository().getAgentCardCMLabels() );
				  }else{
					  out.writeUTF("Insufficient rights");
				  }
			  break;
			  
			  // 226  - ScGetAgentsCM
			  case 226:
				  if( UserManager.getInstance().getRights(2015, user) >= 2 ){
					  out.writeUTF("T");
					  ScGetAgentsCM sc226 = new ScGetAgentsCM(null);
					  sc226.runCommandOnServer(in , out, m_serverEngine.getAgentRepository().getAgentCardCM());
				  }else{
					  out.writeUTF("Insufficient rights");
				  }
			  break;
			  case 227: processSetAgentAttributes(out, in, user); break;
			  // Get OutagePolicies for ModifyIndication, READ Access
			  case 230: processGetServerPolicy(m_serverEngine.getEventsRouter().getModifyIndicationMgr(),out, in); break;
			  // 231 - processSaveServerPolicies
			  // 232 - processEnableDisableServerPolicy
			  // 233 - processDeleteServerPolicies
			  // 234 - processGetServerPoliciesStatus
			  case 234:
				  processGetServerPoliciesStatus(m_serverEngine.getEventsRouter().getModifyIndicationMgr(), out);
			  break;
			  // 235 - processSetServerPoliciesOrder
			  case 150:
			  case 235:
				  IServerPolicyManager<ExtendedServerPolicy> ipm = m_serverEngine.getEventsRouter().getModifyIndicationMgr();
				  processSetServerPoliciesOrder(out, in, ipm); 
			  break;
			  // 236 - processSetSlavePoliciesOrderMod
			  // 237 - processSaveExtendedPoliciesSlave
			  case 237: processSaveExtendedPoliciesSlave(out, in); break;
			  // 238 - ScGetAgentCardSingle
			  case 238:
				  ScGetAgentCardSingle scgacs = new ScGetAgentCardSingle(null, null, null);
				  scgacs.runCommandServer(in , out, m_serverEngine.getAgentRepository());
			  break;
			  case 239: processAddNodeGroups(out, in);					break;
			  case 240: processDeleteNodeGroups(out, in);				break;
			  case 241: processRenameNodeGroup(out, in);				break;
			  case 242: processLinkAgents(out, in);						break; // link agent(s) to node group
			  case 243: processUnlinkAgents(out, in);					break; // unlink banched agent(s) from a node group
			  case 244: processUpdateIndiAttributes(out, in);			break;
			  
			  case 245: ScGetUsersConnected scguc = new ScGetUsersConnected(null);
			  GUIClientProxyMgr mgr = m_serverEngine.getEventsRouter().getClientProxyMgr();
			  // sorting based on login
			  TreeSet<GUIClientProxy> set = new TreeSet<GUIClientProxy>(Comparator.comparing( GUIClientProxy::getUserLogin));
			  set.addAll(mgr.getClientCaches().values());
			  StringBuilder sb = new StringBuilder();
			  for( GUIClientProxy client : set ){
				  if( sb.length() > 0 ) sb.append( '\n' );
				  sb.append( client.getUserLogin() ).append( "\t(" ).append( client.getIP() ).append( ")\t" ).append( client.getConnectionTimeString() );
			  }
			  scguc.runCommandOnServer(in, out, sb.toString());
			  break;
			  
			  case 246: 
			  {
				  String agentID = in.readUTF();
				  AgentCard ac = m_serverEngine.getAgentRepository().getAgentCardByID(agentID);
				  String error = null;
				  List<PolicyDeployed> policyList = new LinkedList<PolicyDeployed>();
				  if( ac.isLocalAgent() ){
					  // get list from local agent
					  if( !ac.isOnline() )
						  error = "Agent is offline";
					  else { // check version, if error deployed policies not supported - will return null
						  Map<String, String> mons = null;
						  try{ mons = ac.getDeployedMonitorPolicies(); }catch(Throwable e ){}
						  if( mons == null )
							  error = "Agent is offline";
						  else {
							  Map<String, String> msgs = ac.getDeployedMessagePolicies();
							  Map<String, String> disabled = ac.getDisabledPolicies();
							  
							  policyList.addAll( this.getPolicyDeployedByType(ac, mons, "mon", disabled.keySet()) );
							  policyList.addAll( this.getPolicyDeployedByType(ac, msgs, "msg", disabled.keySet()) );
							  
						  }
					  }
				  }else{
					  // get p's from slave
					  SlaveServerCard ssc = m_serverEngine.getSlave(ac.getRelatedServer());
					  ScGetAgentPolicies scSlave = new ScGetAgentPolicies(ssc, agentID);
					  scSlave.run();
					  if( scSlave.isSuccess() )
						  policyList = (List<PolicyDeployed>)scSlave.getResultObject();
					  else{
						  try{ error = scSlave.getLastException().getMessage() ; }catch(Throwable e ){
							  error = "Error accessing slave server"; };
					  }
				  }
				  if( error != null ){
					  out.writeUTF(error);
				  }else{
					  out.writeUTF("T");
					  for(PolicyDeployed policyDeployed : policyList){
						  out.writeBoolean(true);
						  out.writeUTF(policyDeployed.getPolicyName());
						  out.writeUTF(policyDeployed.getPolicyType());
						  out.writeUTF(policyDeployed.getPolicyVersionAgent());
						  out.writeUTF(policyDeployed.getPolicyVersionServer());
						  out.writeBoolean(policyDeployed.isPolicyDisabled());
					  }
					  out.writeBoolean(false);
					  
					  out.writeUTF("T");
				  }
				  
			  }
			  break;
			  
			  case 247:{ // p/u agent labels
				  ScSetAgentAttribute scaa = new ScSetAgentAttribute(null, null, null, null);
				  scaa.runCommandOnServer(in , out, m_serverEngine.getAgentRepository(), m_serverEngine.getAgentRepository().getAgentCardCMLabels());
			  }
			  break;
			  // showMessage
			  case 248:
			  String message = in.readUTF();
			  String userName = in.readUTF();
			  String errorUImsg = null;
			  message = "------- " + m_login + " : " + BM.m_sdf.format( new Date() ) + " -------\r\n" + message;
			  if( "".equals(userName) ){
				  // to all online users
				  m_serverEngine.getEventsRouter().addPendingToALL( new CMD( "SHOW_MESSAGE", m_login, new String[]{message}));
			  }else{
				  boolean foundUser = m_serverEngine.getEventsRouter().addPendingToUser( new CMD( "SHOW_MESSAGE", m_login, new String[]{message}), userName );
				  if( !foundUser )
					  errorUImsg = "User is not online: " + userName;
			  }
			  if( errorUImsg != null ){
				  out.writeUTF(errorUImsg);
			  } else
				  out.writeUTF("T");
			  break;
			  // internal Jetty web services
			  case 251:
			  String url = in.readUTF();
			  int countParamName = (int)(in.read());
			  MultiMap<String> mm = new MultiMap<String>();
			  for(int i = 0; i < countParamName; i++){
				  String name = in.readUTF();
				  int countValuesForParam = (int)(in.read());
				  for(int j = 0; j < countValuesForParam; j++){
					  String val = in.readUTF();
					  mm.add(name, val);
				  }
			  }
			  InternalHttpRequest hreq = new InternalHttpRequest(user);
			  hreq.setParameters(mm);
			  InternalHttpResponse hres = new InternalHttpResponse(out);
			  OldNanoHandler ha = new OldNanoHandler();
			  try{
			  ha.processJsonURLs(url, hreq, new Properties(), hres);
			  }catch(Throwable t){
			  	out.writeUTF("F"); out.writeUTF(t.getMessage());
			  }
			  break;
			  // 252  - ScGetNodeGroupPermissionTree
			  case 252: new ScGetNodeGroupPermissionTree(null)
							.runCommandServer(in, out, UserManager.getInstance().getNodeGroupsTreePermissions(user) ); break;
			  
			  case 256: 
				  GUIWorkerMethods gwm = new GUIWorkerMethods(m_serverEngine, m_login);
				  gwm.processPolicyTreeUpdateWithType(out, in);
			  break;
			  case 257: processUndeployAll(in,out); break;
			  case 258:
				  // create message
				  String agtID = in.readUTF();
				  AgentCard acRslvd = m_serverEngine.getAgentRepository().getAgentCardByID(agtID);
				  String sev = in.readUTF();
				  String host = in.readUTF();
				  String grp = in.readUTF();
				  String app = in.readUTF();
				  String obj = in.readUTF();
				  String txt = in.readUTF();
				  String agtHost = in.readUTF();
					String source = in.readUTF();
					String key = in.readUTF();
					String closeMask = in.readUTF();

			  SEventFwd sm = SMessage.createMessage( Severity.getSeverity(sev), 0, host, app, obj, grp, txt);
			  sm.setNode(host);
					sm.setT1(agtID);
					sm.setAgentNode(agtHost);
					sm.setSource(source);
					sm.setKey(key);
					sm.setCloseMask(closeMask);

				if( acRslvd != null ) // submit via agent
					ServerEngine.getInstance().getEventsRouter().submitNewMessage( Collections.singletonList(sm), acRslvd );
				else // submit only to servers
					ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal( sm );
				
			  out.writeUTF(sm.getID());
			  out.writeUTF("T");
			  break;
			  case 259:
			  GUIBackupSlaveMethods.processOutages(in, out, m_login); break;
			  default:
				  knownCMD = false;
				  RTLogger.print(2, "unknown command: " + command);
		  }
		}
		catch(IOException ioe){
		  RTLogger.print(3, "Client connection failed", ioe);
		}
		catch(Throwable e){
		  RTLogger.print(2, "error0256 ", e);
		  try{
			  String message = e.getMessage();
			  out.writeUTF(message);
			  try{ out.writeUTF("T"); }catch(Throwable e1 ){}
		  }catch(Throwable e1 ){}
		}
		return knownCMD;
	}
}
