/*
 * Routes event operations between a main event store (eo) and an optional outage store (eoOutage),
 * and passes incoming messages through a chain of correlation processors before the main store
 * sees them. Bulk operations split the caller's list: entries found in the outage store are
 * removed from that list and handled there, and whatever remains goes to the main store. Single-ID
 * lookups try the main store first and fall back to the outage store. The constructor fixes the
 * processor order and starts a policy-checking thread on the modify-indication manager, which
 * stop() later interrupts.
 */
package com.britevio.server;

import com.britevio.ctrl.sc.CMD;
import com.britevio.log.RTLogger;
import com.britevio.sa.FA;
import com.britevio.server.correlation.AgentOutageManager;
import com.britevio.server.correlation.CorrelationEvents;
import com.britevio.server.correlation.ExternalHostsDropProcessor;
import com.britevio.server.correlation.IServerCorrelationProcessor;
import com.britevio.server.correlation.ModifyIndicationManager;
import com.britevio.server.correlation.OutageManager;
import com.britevio.server.db.DB;
import com.britevio.shared.Annotation;
import com.britevio.shared.IUiNotificator;
import com.britevio.shared.SEventFwd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class EventsRouter implements IEventProcessor, IUiNotificator {
	
	EventOperations eo = null;
	EventOperationsOutage eoOutage = null;
	
	ModifyIndicationManager modifyMgr = null;
	AgentOutageManager agentOutageMgr = null;
	OutageManager outageMgr = null;
	
	/**
	 * Order matters: in the submit methods the first processor that claims a message and stops it
	 * (or marks it 'D') ends the chain for that message, so later processors never see it.
	 */
	List<IServerCorrelationProcessor> processors = new ArrayList<IServerCorrelationProcessor>();

	private final Thread awaitServerPolicies;
	
	private String serverPoliciesDirectory = "srv/srv_policies";
	
	public EventsRouter(ServerEngine se, String serverPoliciesDirectory){
		if(serverPoliciesDirectory != null)
			this.serverPoliciesDirectory = serverPoliciesDirectory;
		
		// Built unconditionally; most routing methods call eo without a null check.
		eo = new EventOperations(se, se.getDB(), true);
		
		//modify indication manager
		try {
			modifyMgr = new ModifyIndicationManager(this, this.serverPoliciesDirectory);
			processors.add(modifyMgr);
		} catch (Exception e) {
			RTLogger.print(1, "ModifyIndication Mgr initialization error", e);
		}
		
		//dummy processor used to drop signalling messages from external hosts
		processors.add(new ExternalHostsDropProcessor(se.getAgentRepository()));
		
		//unacknowledged events outage file 
		DB dbOutage = se.getDB_OUTAGE();
		
		// Without an outage DB, eoOutage and both outage managers stay null, and every outage
		// branch below is skipped by its null check.
		if(dbOutage != null){ //store outage unacknowledged messages in a separate file
			//create outage DB map
			eoOutage = new EventOperationsOutage(se, dbOutage, true);
			//agent outage manager
			try {
				agentOutageMgr = new AgentOutageManager(eoOutage);
				processors.add(agentOutageMgr);
			} catch (Exception e) {
				RTLogger.print(1, "Agent Outage Mgr initialization error", e);
			}
			
			//main outage manager
			try {
				outageMgr = new OutageManager(eoOutage, this.serverPoliciesDirectory);
				processors.add(outageMgr);
			} catch (Exception e) {
				RTLogger.print(1, "Outage Mgr initialization error", e);
			}
			
		}
		
		// If the ModifyIndicationManager constructor threw, modifyMgr is null and the thread is
		// created with no target, so its run returns at once.
		awaitServerPolicies = new Thread(modifyMgr, "AwaitPoliciesChecker"); 
		awaitServerPolicies.start();
	
	}

	public EventOperations getEventOperations() {
		return eo;
	}

	public EventOperationsOutage getEventOperationsOutage() {
		return eoOutage;
	}
	
	public OutageManager getOutageMgr() {
		return outageMgr;
	}

	public AgentOutageManager getAgentOutageMgr() {
		return agentOutageMgr;
	}
	
	public ModifyIndicationManager getModifyIndicationMgr(){
		return modifyMgr;
	}
	
	/**
	 * Interrupts the checker and waits at most 1000 ms for it to end; if the calling thread is
	 * interrupted while joining, its interrupt flag is restored.
	 */
	public void stop(){
		if(awaitServerPolicies != null && !awaitServerPolicies.isInterrupted()){
			try {
				awaitServerPolicies.interrupt();
			} catch (Exception ee) {
			}
			try {
				awaitServerPolicies.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
		
	@Override
	public void acknowledge2(List<String> messageIDs, String operator){
		// The outage store is searched only when it holds messages, which skips one lookup per ID
		// when it is empty; messageIDs is modified in place by the split.
		if(messageIDs == null)
			return;
		
		//forward acknowledgement request to outage database if necessary
		if(eoOutage != null && eoOutage.getMessagesCount() > 0){
			//split messages belonging to different collections
			List<String> toOutage = splitOutageEvents(messageIDs);
			if(!toOutage.isEmpty())
				eoOutage.acknowledge2(toOutage, operator);
		}
				
		if(!messageIDs.isEmpty()){
			//acknowledge messages in main collection
			eo.acknowledge2(messageIDs, operator);
		}
	}
	
	/**
	 * Moves every ID present in the outage store out of the given collection, which must therefore
	 * support Iterator.remove. Example: IDs [a, b, c] with b in the outage store returns [b] and
	 * leaves [a, c] for the main store.
	 */
	protected List<String> splitOutageEvents(Collection<String> messageIDs){
		List<String> toOutage = new LinkedList<String>();
		
		Iterator<String> it = messageIDs.iterator();
		String id;
		while(it.hasNext()){
			id = it.next();
			if(eoOutage.getEvent(id) != null){
				it.remove();
				toOutage.add(id);
			}
		}
		
		return toOutage;
	}

	@Override
	public void acknowledgeFwd(String ID, char state, String t9Attr) {
		eo.acknowledgeFwd(ID, state, t9Attr);
		if(eoOutage != null){
			eoOutage.acknowledgeFwd(ID, state, t9Attr);
		}		
	}

	@Override
	public void acknowledgeFwd(List<SEventFwd> list, SlaveServerCard ssc) {
		if(list == null)
			return;
		
		if(eoOutage != null && eoOutage.getMessagesCount() > 0){
			List<SEventFwd> toOutage = splitOutageEventsFwd(list);
			
			if(!toOutage.isEmpty())
				eoOutage.acknowledgeFwd(toOutage, ssc);
		}
		
		if(!list.isEmpty()){
			eo.acknowledgeFwd(list, ssc);
		}		
	}
	
	/**
	 * Events whose T8 attribute is "R" lose that attribute, are queued for deletion from the
	 * outage store and, because of the continue, stay in the input list for the main store. Other
	 * events found in the outage store are moved to the returned list. archive2 on the outage
	 * store runs on every call, even with an empty deletion list.
	 */
	protected List<SEventFwd> splitOutageEventsFwd(List<SEventFwd> list){
		List<SEventFwd> toOutage = new LinkedList<SEventFwd>();
		List<String> toArchiveOutage = new LinkedList<String>();
		
		Iterator<SEventFwd> it = list.iterator();
		while(it.hasNext()){
			SEventFwd sef = it.next();
			if("R".equals(sef.getT8())){
				sef.m_CustomAttributes.remove("T8");
				toArchiveOutage.add(sef.getID());
				continue;
			}
			if(eoOutage.getEvent(sef.getID()) != null){
				toOutage.add(sef);
				it.remove();
			}
		}
		
		//delete this messages from outage file
		getEventOperationsOutage().archive2(toArchiveOutage, true);
		
		return toOutage;
	}

	@Override
	public void archive2(Collection<String> messageIDs, boolean deleteOnly) {
		if(messageIDs == null)
			return;
		
		if(eoOutage != null && eoOutage.getMessagesCount() > 0){
			List<String> toOutage = splitOutageEvents(messageIDs);
			if(!toOutage.isEmpty())
				eoOutage.archive2(toOutage, deleteOnly);
		}
		
		if(!messageIDs.isEmpty()){
			eo.archive2(messageIDs, deleteOnly);
		}
	}

	@Override
	public SEventFwd getAcknowledged(String id) {
		// Main store first; the outage store is asked only when the main store returns null.
		SEventFwd sef = eo.getAcknowledged(id);
		if(sef == null && eoOutage != null)
			sef = eoOutage.getAcknowledged(id);
		
		return sef;
	}

	@Override
	public SEventFwd getActive(String id) {
		SEventFwd sef = eo.getActive(id);
		if(sef == null && eoOutage != null)
			sef = eoOutage.getActive(id);
		
		return sef;
	}

	@Override
	public SEventFwd getEvent(String id) {
		SEventFwd sef = eo.getEvent(id);
		if(sef == null && eoOutage != null)
			sef = eoOutage.getEvent(id);
		
		return sef;
	}

	@Override
	public boolean isAvailable() {
		// Availability reflects only the main store.
		return getEventOperations().isAvailable();
	}
	
	@Override
	public void reopenIndi(List<String> ids, String user){
		if(ids == null)
			return;
		
		if(eoOutage != null && eoOutage.getMessagesCount() > 0){
			List<String> toOutage = splitOutageEvents(ids);
			if(!toOutage.isEmpty())
				eoOutage.reopenIndi(toOutage, user);
		}
		
		if(!ids.isEmpty()){
			
			eo.reopenIndi(ids, user);
		}
	}
	
	@Override
	public void setAlertFinished(List<FA> fas){
		if(fas == null)
			return;
		
		if(eoOutage != null && eoOutage.getMessagesCount() > 0){
			List<FA> toOutage = splitOutageFinishedAlerts(fas);
			if(!toOutage.isEmpty()){
				eoOutage.setAlertFinished(toOutage);
			}
		}
		
		if(!fas.isEmpty()){
			eo.setAlertFinished(fas);
		}
	}
	
	protected List<FA> splitOutageFinishedAlerts(List<FA> fas){
		List<FA> toOutage = new LinkedList<FA>();		
		
		Iterator<FA> it = fas.iterator();
		while(it.hasNext()){
			FA fa = it.next();
			
			if(eoOutage.getEvent(fa.m_uuid) != null){
				toOutage.add(fa);
				it.remove();
			}
		}	
		
		return toOutage;
	}

	@Override
	public void submitFwdMessage(List<SEventFwd> messages, SlaveServerCard ssc) {
		//check certain messages for outage event
		if(eoOutage != null && eoOutage.getMessagesCount() > 0){
			List<SEventFwd> toOutage = splitOutageEventsFwd(messages);
			if(!toOutage.isEmpty())
				eoOutage.updateEvents(toOutage, true);
		}
		
		//check if one of the correlation processors wants to drop a message
		Iterator<SEventFwd> it = messages.iterator();
		while(it.hasNext()){
			SEventFwd sEventFwd = it.next();
			for(IServerCorrelationProcessor processor : processors){
				if(processor != null && processor.checkAndProcessInternal(sEventFwd) && //if not managed - then handle in main event management
						(processor.isStopProcessing() || sEventFwd.getState() == 'D')){ //or if requested drop down state - remove for handling
					it.remove();
					break; //break from inner loop
				}
			}
		}
		
		// For scenarios up to 2 the slave is asked to archive its own indications; the forwarded
		// messages are still submitted to the main store below.
		if(ssc.getScenario() <= 2){
			//request archiving of the slave's indications
			ssc.scheduleArchiveIndiCMD();
		}
		
		eo.submitFwdMessage(messages, ssc);
	}

	@Override
	public void submitNewMessage(List<SEventFwd> messages, AgentCard ac) {
		// Taken before the processor pass, so the start time handed to eo includes the time spent
		// in correlation.
		long tstart = System.currentTimeMillis();

		Iterator<SEventFwd> it = messages.iterator();
		while(it.hasNext()){
			SEventFwd sEventFwd = it.next();
			for(IServerCorrelationProcessor processor : processors){
				if(processor != null && processor.checkAndProcess(sEventFwd, ac) && //if not managed - then handle in main event management
						(processor.isStopProcessing() || sEventFwd.getState() == 'D')){ //or if requested drop down state - remove for handling
					it.remove();
					break; //break from inner loop
				}
			}
		}
		
		eo.submitNewMessage(messages, ac, tstart);
	}
			
	@Override
	public void submitNewMessageInternal(SEventFwd mv) {
		
		// Deduplication is switched on only when neither full deduplication nor key-only
		// deduplication is already set, so a key-only request is kept as it is.
		if( ! ( mv.getDeduplication() || mv.getDeDuplicationKeyOnly()) ){
			mv.setDeduplication(true);
		}
				
		for(IServerCorrelationProcessor processor : processors){
			if(processor != null && processor.checkAndProcessInternal(mv) && //if not managed - then handle in main event management
					(processor.isStopProcessing() || mv.getState() == 'D')){ //or if requested drop down state - remove for handling
				return;
			}
		}
		
		eo.submitNewMessageInternal(mv);
	}
	
	@Override
	public List<String> updateEvents(List<SEventFwd> events, boolean fromSlave){
		List<String> ids = new ArrayList<String>();
		
		if(events == null)
			return new ArrayList<String>(1);
		
		if(eoOutage != null && eoOutage.getMessagesCount() > 0){
			//check if we have messages in outage file
			List<SEventFwd> toOutage = splitOutageEventsFwd(events);
			if(!toOutage.isEmpty()){
				ids = eoOutage.updateEvents(toOutage, fromSlave);
			}
		}
		
		if(!events.isEmpty()){
			List<String> ids2 = eo.updateEvents(events, fromSlave);
			if(ids2 != null)
				ids.addAll(ids2);
		}
		
		return ids;
	}
	
	@Override
	public void updateEventsManual(List<SEventFwd> events, String user){
		if(events == null)
			return;
		
		if(eoOutage != null && eoOutage.getMessagesCount() > 0){
			//check if we have messages in outage file
			List<SEventFwd> toOutage = splitOutageEventsFwd(events);
			if(!toOutage.isEmpty())
				eoOutage.updateEventsManual(toOutage, user);
		}
		
		if(!events.isEmpty()){
			eo.updateEventsManual(events, user);
		}
	}
	
	@Override
	public void addPendingToALL(CMD cmd) {
		getClientProxyMgr().addPendingToALL(cmd);
	}
	
	public GUIClientProxyMgr getClientProxyMgr(){
		return eo.getClientProxyMgr();
	}
		
	@Override
	public void addPendingToALL(String cmdsCommand) {
		CMD cmd = new CMD(cmdsCommand, null, (String[]) null);
		getClientProxyMgr().addPendingToALL(cmd);
	}	
	
	@Override
	public boolean addPendingToUser(CMD cmd, String user){
		boolean foundUser = false;
		GUIClientProxy clientCache = getClientProxyMgr().getClientCache(user);
		if(clientCache != null){
			clientCache.addPending(cmd);
			foundUser = true;
		}
		
		return foundUser;
	}
	
	@Override
	public boolean addPendingToUser(String cmdsCommand, String user){
		boolean foundUser = false;
		CMD cmd = new CMD(cmdsCommand, null, (String[]) null);
		GUIClientProxy clientCache = getClientProxyMgr().getClientCache(user);
		if(clientCache != null){
			clientCache.addPending(cmd);
			foundUser = true;
		}
		
		return foundUser;
	}
	
	/**
	 * Returns the main store if it holds the ID, else the outage store if it does, else null; an
	 * EventOperationsOutage can be returned here because it is assignable to EventOperations.
	 */
	public EventOperations detectEventOperations(String messageID){
		EventOperations eventsOp = null;
		if(getEventOperations().getEvent(messageID) != null)
			eventsOp = getEventOperations();
		else{
			//try in outage
			if(getEventOperationsOutage() != null && getEventOperationsOutage().getEvent(messageID) != null)
				eventsOp = getEventOperationsOutage();
		}
		
		return eventsOp;
	}
	
	@Override
	public List<String> getAnnotations(String messageID) {
		EventOperations eventsOp = detectEventOperations(messageID);
		if(eventsOp != null){
			return eventsOp.getAnnotations(messageID);
		}
		
		return getEventOperations().getAnnotations(messageID);
	}
	
	@Override
	public void markToSaveAnnotations(String messageID, Annotation ann) {
		EventOperations eventsOp = detectEventOperations(messageID);
		// Annotations for an ID found in neither store are dropped without notice.
		if(eventsOp != null)
			eventsOp.markToSaveAnnotations(messageID, ann);		
	}
	
	@Override
	public void markToSaveAnnotations(String messageID, List<Annotation> listOfAnnotations) {
		EventOperations eventsOp = detectEventOperations(messageID);
		if(eventsOp != null)
			eventsOp.markToSaveAnnotations(messageID, listOfAnnotations);	
	}
	
	@Override
	public void setAnnotationFlag(String messageID) {
		EventOperations eventsOp = detectEventOperations(messageID);
		if(eventsOp != null)
			eventsOp.setAnnotationFlag(messageID);
	}

	/**
	 * Each processor hears about the node-group change before the groups are pushed to the slave
	 * servers.
	 */
	public void notifyNodeGroupChange() {
		for(IServerCorrelationProcessor processor : processors){
			processor.onEvent(CorrelationEvents.NODEGROUP_CHANGE);
		}
		ServerEngine.getInstance().getSlaveServerFactory().pushNodeGroupsToSlaves();
	}

}
