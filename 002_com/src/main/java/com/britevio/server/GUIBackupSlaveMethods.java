/*
 * Applies state pushed from a primary server to this backup server. processOutages reads a type
 * code from the stream and dispatches on it. Agents, assignments, and the outage and modify-policy
 * sets each arrive as one JSON string and are reconciled against local repositories with Diff: new
 * entries are created, changed ones updated, and missing ones deleted. Indications are synced
 * through a hash-based request and response exchange on the same streams. Each handler replies on
 * the output stream, normally with "T". The read and write order in every method must mirror the
 * sender exactly, or the stream falls out of step.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.server.correlation.AgentOutageManager;
import com.britevio.server.correlation.ModifyIndicationManager;
import com.britevio.server.correlation.OutageManager;
import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.AgentCardCM;
import com.britevio.shared.Assignment;
import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.SEventFwdCompare;
import com.britevio.shared.ext.AgentOutagePolicy;
import com.britevio.shared.ext.ExtendedServerPolicy;
import com.britevio.shared.ext.OutagePolicy;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.Diff;
import com.dalsano.server.AgentAfoB2BList;
import com.dalsano.server.AgentCardB2B;
import com.dalsano.server.AgentCardB2BList;
import com.dalsano.server.AgentOutagesB2B;
import com.dalsano.server.AssignmentsB2B;
import com.dalsano.server.ModifyServerPoliciesB2B;
import com.dalsano.server.ServerOutagesB2B;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class GUIBackupSlaveMethods {

	/**
	 * Type codes arrive as the first int of each request; codes 2 to 4 are handled by the
	 * processOutages(int, String, String) overload.
	 */
	public static final int AGENTS=1;
	public static final int AGENT_OUTAGES=2;
	public static final int SERVER_OUTAGES=3;
	public static final int MODIFY_POLICIES=4;
	public static final int AGENTS_FIREWALLED_ONLINE=5;
	public static final int ASSIGNMENTS=10;
	public static final int INDICATIONS=20;
	public static final int INDICATIONS_UPDATES=21;

	public static void processOutages(SDataInputStream in,SDataOutputStream out,String user )throws IOException{
		try{
			final int	typeOfData	=in.readInt();
			switch (typeOfData) {
			case AGENTS:
				final String		json=in.readUTF();
				processAgents(json, user);
				out.writeUTF("T");
				break;
			case ASSIGNMENTS:
				final String		json1=in.readUTF();
				processAssignments(json1, user);
				out.writeUTF("T");
				break;
			// The indication cases write their own replies inside the called methods, so no extra
			// "T" is sent here.
			case INDICATIONS:
				processFullIndiSync(in, out, ServerEngine.getInstance().getEventsRouter().getEventOperations(),
						ServerEngine.getInstance().getEventsRouter().getEventOperationsOutage());
				break;
			case INDICATIONS_UPDATES:
				processIndiUpdates(out, in, ServerEngine.getInstance().getEventsRouter().getEventOperations());
				processIndiUpdates(out, in, ServerEngine.getInstance().getEventsRouter().getEventOperationsOutage());
				break;
			case AGENTS_FIREWALLED_ONLINE:
				final String		jsonAfo=in.readUTF();
				processAfo(jsonAfo);
				out.writeUTF("T");
				break;
			// Any other code still has its JSON string read before it is checked, which keeps the
			// stream aligned even when the type is rejected.
			default:
				final String		json2=in.readUTF();
				boolean isUnknownType=processOutages(typeOfData, json2, user);
				if(isUnknownType){
					out.writeUTF("Unknown type="+typeOfData);
				}else{
					out.writeUTF("T");
				}
				break;
			}
		}catch(Exception e){
			out.writeUTF(e.getMessage()==null?"F":e.getMessage());
		}
	}

	public static void processFullIndiSync(SDataInputStream in, SDataOutputStream out,
			EventOperations eventOperations, EventOperationsOutage eventOperationsOutage) throws IOException {
		// The primary sends four indication sections in this fixed order: active, closed, outage
		// active, outage closed.
		Set<String> processedIDs=processIndis(in,out,eventOperations::getEvent,eventOperations::submitFromPrimaryActive, true);
		Set<String> processedClosedIDs=processIndis(in,out,eventOperations::getEvent,eventOperations::submitFromPrimaryClosed, true);
		// Local events of server type "P" that the primary listed in neither the active nor the
		// closed section are collected here for archiving.
		Set<String> notProcessed=Stream.concat(
				eventOperations.getActiveAndInsertedAsClosedStream(),
				eventOperations.getClosedStream()
			).filter(s->"P".equals(s.getSrvtype())).map(SEvent::getID)
			.filter(id-> !(processedIDs.contains(id) || processedClosedIDs.contains(id)))
			.collect(Collectors.toSet());
		eventOperations.archive2(notProcessed, true);
		Set<String> processedIDsOutage=processIndis(in,out,eventOperationsOutage::getEvent,eventOperationsOutage::submitFromPrimaryActive, true);
		Set<String> processedClosedIDsOutage=processIndis(in,out,eventOperationsOutage::getEvent,eventOperationsOutage::submitFromPrimaryClosed, true);
		Set<String> notProcessedOutage=Stream.concat(
				eventOperationsOutage.getActiveAndInsertedAsClosedStream(),
				eventOperationsOutage.getClosedStream()
				).filter(s->"P".equals(s.getSrvtype())).map(SEvent::getID)
				.filter(id-> !(processedIDsOutage.contains(id) || processedClosedIDsOutage.contains(id)))
				.collect(Collectors.toSet());
		eventOperationsOutage.archive2(notProcessedOutage, true);
	}

	/**
	 * Reads one server name, then four sections. Each section starts with an int that is read but
	 * not otherwise used, followed by a list ended by a false boolean. The sections are new active
	 * events, updated events, acknowledgements and ids to archive. Each section is answered with
	 * "T" once it has been fully read.
	 */
	public static void processIndiUpdates(SDataOutputStream os, SDataInputStream is, EventOperations eo)
			throws Exception {
		String serverName=is.readUTF();
		int placeholderCount=is.readInt();
		while(is.readBoolean()){
			SEventFwd sef=new SEventFwd();
			sef.readSv2(is);
			eo.submitFromPrimaryActive(sef, serverName);
		}
		os.writeUTF("T");
		placeholderCount=is.readInt();
		while(is.readBoolean()){
			SEventFwd sef=new SEventFwd();
			sef.readSv2(is);
			// The updated list holds open and closed events alike.
			if(sef.isActive())
				eo.submitFromPrimaryActive(sef, serverName);
			else
				eo.submitFromPrimaryClosed(sef, serverName);
		}
		os.writeUTF("T");
		placeholderCount=is.readInt();
		while(is.readBoolean()){
			String id=null;
			String input=is.readUTF();
			char state='A';
			String t9Attr=null;
			// An acknowledgement longer than 36 characters holds a 36-character id, a state
			// character and an optional tail. For example, a 36-character id plus "C" gives state
			// 'C' and no t9Attr. A string of 36 or fewer characters is taken whole as the id, with
			// state 'A'.
			if(input.length()>36){
				id=input.substring(0,36);
				state=input.charAt(36);
				if(input.length()>37)
				{
					t9Attr=input.substring(37);
				}
			}else
			{
				id=input;
			}
			eo.acknowledgeFwd(id,state,t9Attr);
		}
		os.writeUTF("T");
		List<String> idsToArchive=new ArrayList<String>(500);
		placeholderCount=is.readInt();
		while(is.readBoolean()){
			idsToArchive.add(is.readUTF());
		}
		os.writeUTF("T");
		// Archiving runs only after the final "T" has been sent.
		eo.archive2(idsToArchive,false);
	}

	/**
	 * Returns true only for a code other than AGENT_OUTAGES, SERVER_OUTAGES and MODIFY_POLICIES;
	 * known codes return false even when their handler logs failures.
	 */
	public static boolean processOutages(int typeOfData, String json, String user) {
		boolean isUnknownType=false;
		switch (typeOfData) {
		case AGENT_OUTAGES:
			processAgentOutages(json, user);
			break;
		case SERVER_OUTAGES:
			processServerOutages(json, user);
			break;
		case MODIFY_POLICIES:
			processModifyPolicies(json, user);
			break;
		default:
			isUnknownType=true;
			break;
		}
		return isUnknownType;
	}

	/**
	 * Reconciles local agent cards with the primary's list, using Diff against the cards currently
	 * in the repository. New and updated cards store a certificate when one is sent, and replace
	 * custom attributes when these are non-null. A failure on one card is logged and the rest
	 * continue. Deletion has no such guard, so an exception there reaches processOutages and is
	 * sent back as the reply.
	 */
	public static void processAgents(String json, String user) throws Exception {
		AgentCardB2BList	agents=new GsonBuilder().create().fromJson(json, AgentCardB2BList.class);
		List<AgentCardB2B> localList = ServerEngine.getInstance().getAgentRepository()
				.getAgentCards()
				.values()
				.stream()
				.map(AgentCardB2B::new)
				.collect(Collectors.toList());
		Diff<AgentCardB2B> diff = new Diff<AgentCardB2B>(agents.getAgents(), localList);
		diff.newObjects.values().forEach(acb->{
			try{
				if(acb.getCertificate()!=null)
					ServerEngine.getInstance().getAgentCertificates().storeSignedCertToTrustStore(acb.getAgentID(), acb.getCertificate().getBytes());
				ServerEngine.getInstance().getAgentRepository().createAgentCard(getAsAgentCard(acb), user);
				if(acb.getAttributes()!=null)
					updateACM(acb);
			}catch(Exception e){
				RTLogger.getStaticLogger().warn("Error creating Agent card {}",acb,e);
			}
		});
		diff.updated.keySet().forEach(acb->{
			try{
				if(acb.getCertificate()!=null)
					ServerEngine.getInstance().getAgentCertificates().storeSignedCertToTrustStore(acb.getAgentID(), acb.getCertificate().getBytes());
				ServerEngine.getInstance().getAgentRepository().updateFrom(getAsAgentCard(acb), "PRIMARY_SERVER");
				if(acb.getAttributes()!=null)
					updateACM(acb);
			}catch(Exception e){
				RTLogger.getStaticLogger().warn("Error update Agent card {}",acb,e);
			}
		});
		diff.deletedObjects.keySet().forEach(id->{
			ServerEngine.getInstance().getAgentRepository().deleteAgent(id);
		});
		// Firewalled agents that the primary reports online get their local last-online time
		// refreshed; ids with no local card are skipped.
		agents.getAgents().stream()
			.filter(AbstractAgentCard::isFirewalled)
			.filter(AbstractAgentCard::isOnline)
			.map((agentCardB2B)->
			ServerEngine.getInstance().getAgentRepository().getAgentCardByID(agentCardB2B.getAgentID()))
			.filter(Objects::nonNull)
			.forEach(AgentCard::setLastTimeOnline);
	}

	/**
	 * Incoming attributes replace the stored ones completely; an agent with no CM record yet gets
	 * a new one, which is then saved.
	 */
	private static void updateACM(AgentCardB2B acb) throws Exception {
		AgentCardCM acm = ServerEngine.getInstance().getAgentRepository().getAgentCardCM(acb.getAgentID());
		if(acm!=null){
			acm.getAttributes().clear();
			acm.getAttributes().putAll(acb.getAttributes());
		}else{
			acm = new AgentCardCM(acb.getAgentID());
			acm.getAttributes().putAll(acb.getAttributes());
			ServerEngine.getInstance().getAgentRepository().saveAgentCardCM(acm);
		}
	}

	/**
	 * Each incoming policy not in diff.deletedObjects is written with replaceServerPolicy, whether
	 * it is new, changed or unchanged. Afterwards each deleted id is removed, with every failure
	 * logged per policy. A null payload or null list changes nothing. The server-outage and
	 * modify-policy methods below follow the same pattern.
	 */
	private static void processAgentOutages(String json, String user) {
		AgentOutagesB2B agtOutages=new GsonBuilder().create().fromJson(json, AgentOutagesB2B.class);
		if(agtOutages!=null && agtOutages.getAgtOutages()!=null){
			AgentOutageManager agentOutageMgr = ServerEngine.getInstance().getEventsRouter().getAgentOutageMgr();
			List<AgentOutagePolicy> policies = new ArrayList<AgentOutagePolicy>(agentOutageMgr.getAllPolicies().values());
			Diff<AgentOutagePolicy> diff	=	new Diff<AgentOutagePolicy>(agtOutages.getAgtOutages(),policies);
			agtOutages.getAgtOutages().stream().filter(pol->!diff.deletedObjects.containsKey(pol.getID())).forEach(pol->{
				try {
					agentOutageMgr.replaceServerPolicy(pol);
				} catch (Exception e) {
					RTLogger.getStaticLogger().warn("Error delete outage id: {}", pol.getID(), e);
				}
			});
			diff.deletedObjects.forEach((id,pol)->{
				try {
					agentOutageMgr.deletePolicy(id);
				} catch (Exception e) {
					RTLogger.getStaticLogger().warn("Error delete outage id: {}", id, e);
				}
			});
		}
	}

	private static void processServerOutages(String json, String user) {
		ServerOutagesB2B outages=new GsonBuilder().create().fromJson(json, ServerOutagesB2B.class);
		if(outages!=null && outages.getSrvOutages()!=null){
			OutageManager outageMgr = ServerEngine.getInstance().getEventsRouter().getOutageMgr();
			List<OutagePolicy> policies = new ArrayList<OutagePolicy>(outageMgr.getAllPolicies().values());
			Diff<OutagePolicy> diff	=	new Diff<>(outages.getSrvOutages(),policies);
			outages.getSrvOutages().stream().filter(pol->!diff.deletedObjects.containsKey(pol.getID())).forEach(pol->{
				try {
					outageMgr.replaceServerPolicy(pol);
				} catch (Exception e) {
					RTLogger.getStaticLogger().debug("Error add outage policy {}", pol.getID(), e);
				}
			});
			diff.deletedObjects.forEach((id,pol)->{
				try {
					outageMgr.deletePolicy(id);
				} catch (Exception e) {
					RTLogger.getStaticLogger().debug("Error update outage policy {}", id, e);
				}
			});
		}
	}

	public static void processModifyPolicies(String json, String user) {
		ModifyServerPoliciesB2B outages=new GsonBuilder().create().fromJson(json, ModifyServerPoliciesB2B.class);
		if(outages!=null && outages.getModPolicies()!=null){
			ModifyIndicationManager modifyIndicationMgr = ServerEngine.getInstance().getEventsRouter().getModifyIndicationMgr();
			List<ExtendedServerPolicy> policies = new ArrayList<>(modifyIndicationMgr.getAllPolicies().values());
			Diff<ExtendedServerPolicy> diff	=	new Diff<ExtendedServerPolicy>(outages.getModPolicies(),policies);
			outages.getModPolicies().stream().filter(pol->!diff.deletedObjects.containsKey(pol.getID())).forEach(pol->{
				try {
					modifyIndicationMgr.replaceServerPolicy(pol);
				} catch (Exception e) {
					RTLogger.getStaticLogger().debug("Error add outage policy {}", pol.getID(), e);
				}
			});
			diff.deletedObjects.forEach((id,pol)->{
				try {
					modifyIndicationMgr.deletePolicy(id);
				} catch (Exception e) {
					RTLogger.getStaticLogger().debug("Error update outage policy {}", id, e);
				}
			});
		}
	}
	/**
	 * New and updated assignments go through the same add call. Deletions are collected in one
	 * AsnDbUpdate and written with a single saveDB after all of them.
	 */
	public static void processAssignments(String json, String user) {
		AssignmentsB2B payload=new GsonBuilder().create().fromJson(json, AssignmentsB2B.class);
		if(payload!=null && payload.getAssignments()!=null){
			SAssignmentRepository repo = ServerEngine.getInstance().getAssignmentRepository();
			List<Assignment> asns = repo.getAssignments();
			Diff<Assignment> diff	=	new Diff<Assignment>(payload.getAssignments(),asns);
			diff.newObjects.values().forEach(asn->repo.addAssignment(asn,true));
			diff.updated.keySet().forEach(asn->repo.addAssignment(asn,true));
			AsnDbUpdate adu=new AsnDbUpdate();
			diff.deletedObjects.values().forEach(asn->repo.deleteAssignment(adu,"PRIMARY_SERVER",asn.getName(),asn.getType(),asn.getAgentID(),true));
			adu.saveDB(ServerEngine.getInstance());
		}
	}
	/**
	 * Runs one hash-sync section: read the server name, reply with long 0, then handle batches
	 * while the peer sends true. Each batch is a list of id/hash pairs ended by false. Ids whose
	 * events are missing locally or out of date are requested, and the returned events are handed
	 * to newEventConsumer with the server name. Returns every id the peer listed, requested or
	 * not, so callers can find local events the primary no longer has.
	 */
	public static Set<String> processIndis(SDataInputStream is, SDataOutputStream os, Function<String,SEventFwd> eventLookup,
			BiConsumer<SEventFwd,String> newEventConsumer, boolean isInitSync) throws IOException {
		String serverName=is.readUTF();
		os.writeLong(0);
		Set<String> knownIDs=new HashSet<String>();
		while(is.readBoolean()){
			Map<String,String> idToHash=new HashMap<String,String>();
			while(is.readBoolean()){
				String id=is.readUTF();
				// A duplicate id within a batch keeps only its last hash and is counted once.
				knownIDs.add(id);
				String hash=is.readUTF();
				idToHash.put(id, hash);
			}
			List<String> idsToRequest=
			idToHash.entrySet().stream().filter(en->{
				SEventFwd sef=eventLookup.apply(en.getKey());
				// An id is requested when no local event exists or when its SEventFwdCompare hash
				// differs from the sent one.
				return sef==null || !(SEventFwdCompare.hash(sef).equals(en.getValue()));
			}).map(Map.Entry::getKey).collect(Collectors.toList());
			if(!idsToRequest.isEmpty()){
				RTLogger.getStaticLogger().debug(" Changes in {} indications according to hash",idsToRequest.size());
				os.writeBoolean(true);
				// More than 80 percent changed requests the whole batch instead of a list, using
				// an integer percent: 9 of 10 gives 90 and requests all, while 8 of 10 gives
				// exactly 80 and sends the 8 ids. idToHash cannot be empty here, because
				// idsToRequest is not.
				boolean isRequestAll=100*idsToRequest.size()/idToHash.size()>80;
				os.writeBoolean(isRequestAll);
				if(!isRequestAll){
					for(String id:idsToRequest){
						os.writeBoolean(true);
						os.writeUTF(id);
					}
					RTLogger.getStaticLogger().trace("asked: {}",idsToRequest);
					os.writeBoolean(false);
				}
				while(is.readBoolean()){
					SEventFwd sef=new SEventFwd();
					sef.readSv2(is);
					newEventConsumer.accept(sef,serverName);
				}
			}else{
				RTLogger.getStaticLogger().trace("Backup need no events");
				// A false tells the peer that this batch needs no events, and no event list
				// follows.
				os.writeBoolean(false);
			}
		}

		return knownIDs;
	}
	/**
	 * Each listed agent that exists locally gets mode 8 set silently and a ping timestamp equal to
	 * its last update from the agent; unknown ids are skipped.
	 */
	private static void processAfo(String afoJson) {
		AgentAfoB2BList agentsFirewalledOnline=new GsonBuilder().create().fromJson(afoJson, AgentAfoB2BList.class);
		agentsFirewalledOnline.afo.forEach(afo->{
			AgentCard ac = ServerEngine.getInstance().getAgentRepository().getAgentCardByID(afo.id);
			if(ac!=null){
				ac.setModeSilently(8);
				ac.setLastPingFromAgentTimestamp(ac.m_lastTimeUpdatedFromAgent);
			}
		});
	}
	/**
	 * Copies only the card fields set below; certificate and custom attributes are handled
	 * separately in processAgents.
	 */
	private static AgentCard getAsAgentCard(AgentCardB2B acb) {
		AgentCard ac = new AgentCard(acb.getAgentID(),acb.getAgentHost(),acb.getAgentIP(), acb.getLabel(), acb.getDescription());
		ac.setDisabled(acb.isDisabled());
		ac.setModeSilently(acb.getMode());
		ac.setAgentFlags(acb.getAgentFlags());
		if(acb.isApproved())
			ac.setApproved();
		else
			ac.setUnApproved();
		ac.setOSName(acb.getOSName());
		ac.setAgentPort(acb.getAgentPort());
		ac.setDefaultMode(acb.getDefaultMode());
		return ac;
	}
}
