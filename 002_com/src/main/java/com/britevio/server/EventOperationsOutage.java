/*
 * Holds the event repository used while in outage mode. init reloads events whose earlier DB write
 * failed from a file, sorts them by state into the closed or active map, removes them from the DB,
 * and then fills both maps from the DB readers. New and forwarded messages run through the forward
 * manager's checkAll before the base class stores them. saveDBdata flushes the pending queues to
 * the DB in a fixed order. The policy queries match events whose T8 text contains the policy ID,
 * and can set their locked flag.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.server.db.AnnotationInsertTask;
import com.britevio.server.db.DB;
import com.britevio.server.db.DBException;
import com.britevio.shared.Annotation;
import com.britevio.shared.IEvent;
import com.britevio.shared.SEventFwd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EventOperationsOutage extends EventOperations
{
	public EventOperationsOutage(ServerEngine se,DB db,boolean init) {
		super(se,db,init);
	}

	//==========================================================
	//internal ops

	@Override
	public void init() {
		// Without a DB nothing is loaded, and both maps keep whatever the constructor gave them.
		if (m_db == null) return;
		long start = System.currentTimeMillis();		

		// Every reloaded event is collected by ID, so all of them can be removed from the DB with
		// one call.
		Map<String,SEventFwd> idToDelete = new HashMap();
		m_failedToInsertOrUpdate = m_db.loadFromFile();
		for (Iterator<SEventFwd> it = m_failedToInsertOrUpdate.iterator(); it.hasNext();) {
			SEventFwd sef = it.next();
			idToDelete.put(sef.getID(), sef);
			// State 'A' or 'O' goes to the closed map and '-' goes to the active map; any other
			// state stays only in the failed list and the delete map.
			switch (sef.getState()) {
				case 'A' :
				case 'O' :
					m_closed.put(sef.getID(), sef); break;
				case '-' :
					m_activeAndInsertedAsClosed.put(sef.getID(), sef);
					break;
			}
		}
		// The entries remain in m_failedToInsertOrUpdate, which saveDBdata passes to
		// tryInsertEvent while it is non-empty.
		m_db.deleteInDBSpecial(idToDelete);//but they stay in memory

		// The reloaded active entries are passed into readActiveMessages, and its returned map
		// replaces the field.
		m_activeAndInsertedAsClosed =
			m_db.readActiveMessages(		
				m_serverEngine.getForwardManager(),this,
				m_activeAndInsertedAsClosed);
	
		RTLogger.print(5,"{DBO}**KeysSize "+m_msgkeys.size()+" **ActiveInd "+m_activeAndInsertedAsClosed.size());
		RTLogger.print(3,"{DBO}EvReadActiveDBTime="+(System.currentTimeMillis() - start));

		// The timer is reset so the second log line measures only the acknowledged-message read.
		start = System.currentTimeMillis();
		m_closed = 
			m_db.readAcknowledgedMessages(
				m_serverEngine.getForwardManager(),this,m_closed);	
		
		RTLogger.print(3,"{DBO}EvReadAcknDBTime="+(System.currentTimeMillis() - start));
	}

	@Override
	public void changeMonHosts(int ch,SEventFwd se,boolean skipMsgKey) {
		super.changeMonHosts(ch,se,skipMsgKey);
	}

	/**
	 * super.submitNewMessage calls the base version directly, not the list override below, so
	 * checkAll runs once per message.
	 */
	public void submitNewMessage(SEventFwd sef, AgentCard ac) {
		List<SEventFwd> list = new ArrayList(1);
		list.add(sef);

		if (m_serverEngine.getForwardManager() != null) {
			m_serverEngine.getForwardManager().checkAll(sef,true,false);
		}
        super.submitNewMessage(list,ac);
	}
	
	@Override
	public void submitNewMessage(List<SEventFwd> messages, AgentCard ac) {
        // Unlike the single-message overload, this loop does not check the forward manager for
        // null.
        for(SEventFwd sef : messages) {
			m_serverEngine.getForwardManager().checkAll(sef,true,false);
        }
        super.submitNewMessage(messages,ac);
	}
	
	@Override
    public void submitFwdMessage(List<SEventFwd> messages, SlaveServerCard ssc){ 
		// Only for slave scenarios 2 or lower are closed IDs sent back to the slave.
		boolean closeOnSlave = (ssc.getScenario() <= 2);
		
		// Sorts the caller's list in place, so events are applied in ascending comparator order.
		Collections.sort(messages,m_AscComparator);

		List<String> ids = new LinkedList();
		for(int i=0; i<messages.size(); i++) {
			SEventFwd event = messages.get(i);
			
			// The result tells whether the event ended up closed; only those IDs are acknowledged.
			boolean isClosed = submitFwdMessage(event);
			if (closeOnSlave) {
				if (isClosed) ids.add(event.getID());
			}
		}

		//note: call this after already processed all messages in this list
		try {
			if (ids.size() > 0) {
				try {
					// Any Throwable from the remote call is swallowed, so a failed acknowledgment
					// never aborts the batch; the finally block still logs the active count.
					ssc.getServerClient().start("ACKN_MSG_O",
										null,ids.toArray(new String[0]));
				} catch (Throwable e) {}
			}		
		} catch(DBException e) {
			throw e;
		} finally {
			RTLogger.print(6,"Active message count = " + getActiveMessagesCount());
		}
	}
	
	/**
	 * The copy's ID has each '-' replaced by '.', so "12-3" becomes "12.3", while an ID without
	 * '-' keeps its value; custom attributes are copied explicitly before the clone is registered
	 * as new.
	 */
	public void cloneEvent(SEventFwd sef) {
		if (sef != null) {
			SEventFwd sef2 =
				new SEventFwd(sef);
			sef2.m_CustomAttributes.putAll(sef.m_CustomAttributes);
			sef2.setID(sef2.getID().replace('-','.'));
			
			setNew(sef2);

			getClientProxyMgr().addToClientCachesNoForwardAction(sef2);
		}
	}

	@Override
	public synchronized void saveDBdata() {				
		// With no DB, every pending queue is emptied so that entries do not pile up.
		if (m_db == null) {
			m_DBnewORupdate.clear();
			m_DBnewORupdateEXT.clear();
			m_DBUpdateDuplicateCounts.clear();
			m_DBacknByNewMsg.clear();
			m_DBsetDeleted.clear();
			m_DBannotations.clear();
			m_DBOnlyDeleteNOArchive.clear();
			return;
		}

		//skip entries that are still pending in any other map
		Map<String,SEventFwd> setDeletedSnapshot = setDeletedSnapshot();
						
		//----------------------------------------------------------------
		int ll = 5;
		if (m_DBnewORupdate.size() > 0) {
			if (RTLogger.getCurrentLevel() >= ll) {			
				RTLogger.print(ll,"Save DBO Active "+m_DBnewORupdate.size());
			}			
			// The events returned by saveEvents are handed to markAsNewEXTInDB before the EXT
			// block below runs.
			Map<String,SEventFwd> toExtProcessing =
				m_db.saveEvents(m_DBnewORupdate);
			
			markAsNewEXTInDB(toExtProcessing);
		}
		//----------------------------------------------------------------		
		if (m_DBnewORupdateEXT.size() > 0) {
			if (RTLogger.getCurrentLevel() >= ll) {
				RTLogger.print(ll,"Save DBO ActiveExt "+m_DBnewORupdateEXT.size());
			}			
			
			m_db.saveEventsExt(m_DBnewORupdateEXT);
		}
		//----------------------------------------------------------------
		if (m_DBUpdateDuplicateCounts.size() > 0) {
			if (RTLogger.getCurrentLevel() >= ll) {
				RTLogger.print(ll,"Save DBO dupl "+m_DBUpdateDuplicateCounts.size());		
			}
			m_db.updateActiveDuplicates(m_DBUpdateDuplicateCounts);
		}
		//----------------------------------------------------------------
		if (m_DBacknByNewMsg.size() > 0) {
			if (RTLogger.getCurrentLevel() >= ll) {
				RTLogger.print(ll,"Save DBO Closed "+m_DBacknByNewMsg.size());
			}
			
			m_db.acknowledgeMessagesByMsg(m_DBacknByNewMsg);
		}
		//----------------------------------------------------------------
		if (setDeletedSnapshot.size() > 0) {
			if (RTLogger.getCurrentLevel() >= ll) {			
				RTLogger.print(ll,"Save DBO set Deleted "+setDeletedSnapshot.size());		
			}

			// The snapshot's keys leave m_DBsetDeleted under its lock before archiving; whatever
			// is still in the snapshot afterwards is put back, even when archiveInDB throws.
			synchronized (m_DBsetDeleted) {
				m_DBsetDeleted.keySet().removeAll(setDeletedSnapshot.keySet());
			}
			try {
				m_db.archiveInDB(setDeletedSnapshot);
			} finally {
				if (setDeletedSnapshot.size() > 0) {
					//restore
					synchronized (m_DBsetDeleted) {
						m_DBsetDeleted.putAll(setDeletedSnapshot);
					}
				}
			}
		}
		//------------------------------------------------------------
		if (m_DBOnlyDeleteNOArchive.size() > 0) {
			if (RTLogger.getCurrentLevel() >= ll) {		RTLogger.print(ll,"Save DBO Delete(proxy0) "+m_DBOnlyDeleteNOArchive.size());				
			}
			
			m_db.deleteInDB(m_DBOnlyDeleteNOArchive);
			
			if (RTLogger.getCurrentLevel() >= ll) {		RTLogger.print(ll,"Save DBO Delete(proxy0) done");
			}
		}
		
		//----------------------------------------------------------------
		if ((m_failedToInsertOrUpdate.size() > 0) || m_failedToInsertOrUpdateSAVETrigger.get()) {			
			m_db.tryInsertEvent(m_failedToInsertOrUpdate, m_failedToInsertOrUpdateSAVETrigger);
		}

		// A new insert thread starts only when AnnotationInsertTask's write lock is free, so a
		// second insert does not start while one is running.
		if ((m_DBannotations.size() > 0) && !AnnotationInsertTask.m_lock.isWriteLocked()) {
			Thread annInsThread = new Thread(m_annInsTask,"OAnnoIns");
			annInsThread.start();
		}
	}

	@Override
	void dBdown(DBException dbe) {
		// compareAndSet emits the error message only on the change from up to down, so repeated
		// failures do not resend it.
		if (m_DBConnectionOK.compareAndSet(true,false)) {
			SEventFwd sm = 
	           	SMessage.createMessage(
    	        	5,1, "BOOM_SERVER",
        	        "DBO","RUNTIME","DB Error: "+dbe.getMessage());    
			sm.setKey("BOOM_SERVER:RUNTIME:DB:ERROR");
			// The error and clear messages share this close mask, which lets each one close the
			// other.
			sm.setCloseMask("BOOM_SERVER:RUNTIME:DB:<*>");
				
			submitNewMessageInternal(sm);
		}
	}
	@Override
	void dBup() {
		// The "online" message is sent only on the change from down to up.
		if (m_DBConnectionOK.compareAndSet(false,true)) {
			SEventFwd sm = 
            	SMessage.createMessage(
					1, 1, "BOOM_SERVER", 
    	            "DBO","RUNTIME","Server DB is online");		
			sm.setKey("BOOM_SERVER:RUNTIME:DB:CLEAR");
			sm.setCloseMask("BOOM_SERVER:RUNTIME:DB:<*>");
				
    	    submitNewMessageInternal(sm);
		}
	}
	
	/**
	 * deleteOnly queues a plain delete; otherwise the IDs are queued for archiving, which
	 * saveDBdata performs. Either way updateClosed runs afterwards.
	 */
	public void archive2(List<String> messageIDs, boolean deleteOnly) {
		if (deleteOnly) {
			markToDelete(messageIDs);
		} else {
			markToSetDeleted(messageIDs);
		}
		updateClosed(messageIDs);
	}
	
	/**
	 * Each event is acknowledged in the target repository before it is set active again and pushed
	 * to its client caches.
	 */
	public void moveToActive(EventOperations targetRepo,List<SEventFwd> events) {
		for(SEventFwd sef : events) {
			targetRepo.acknowledgeLastBeforeOutage(sef);
			//activate it again
			targetRepo.setNew(sef);

			targetRepo.getClientProxyMgr().addToClientCachesNoForwardAction(sef);
		}
	}
	
	/**
	 * Same steps as moveToActive, except that the event is published as closed in the target.
	 */
	public void moveToClosed(EventOperations targetRepo,List<SEventFwd> events) {
		for(SEventFwd sef : events) {
			targetRepo.acknowledgeLastBeforeOutage(sef);
			//activate it again and acknowledge
			targetRepo.setClosedPublishedFromOutage(sef);					

			targetRepo.getClientProxyMgr().addToClientCachesNoForwardAction(sef);
		}
	}
	
	/**
	 * getClosedIDs also returns entries of the active map whose state is not '-', so this second
	 * pass removes those as well. Any failure is only logged at level 4.
	 */
	public void archive3(String policyID) {
		//active first
		try {
			List<String> ids = getActiveIDs(policyID,false);
			markToDelete(ids);
			updateClosed(ids);

			ids = getClosedIDs(policyID,false);
			markToDelete(ids);
			updateClosed(ids);
		} catch (Throwable e) {
			RTLogger.print(4,"",e);
		}
	}

	/**
	 * Matching is by substring, so policy "P1" also matches T8 "P10". Only entries in state '-'
	 * are taken.
	 */
	public List<String> getActiveIDs(String policyID,boolean markLocked) {
		List<String> ids = new LinkedList();
		for(Iterator<Map.Entry<String, SEventFwd>> it = m_activeAndInsertedAsClosed.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, SEventFwd> entry = it.next();

			if (entry.getValue().getState() == '-') {
				String t8 = entry.getValue().getT8();
				if (t8 != null) {
					if (t8.contains(policyID)) {
						if (markLocked) {
							entry.getValue().setLockedFlag(true);
						}
						ids.add(entry.getKey());
					}
				}
			}
		}
		return ids;
	}

	//IDs sorted ascending
	public List<String> getActiveAndInsertedAsClosedIDs(String policyID,boolean markLocked) {
		List<SEventFwd> events = new LinkedList();		
		for(Iterator<Map.Entry<String, SEventFwd>> it = m_activeAndInsertedAsClosed.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, SEventFwd> entry = it.next();

			String t8 = entry.getValue().getT8();
			if (t8 != null) {
				if (t8.contains(policyID)) {
					if (markLocked) {
						entry.getValue().setLockedFlag(true);
					}
					events.add(entry.getValue());
				}
			}			
		}
		Collections.sort(events,m_AscComparator);
		List<String> ids = new ArrayList(events.size());
		for(SEventFwd sef : events) ids.add(sef.getID());
		return ids;
	}


	/**
	 * markLocked is applied only in the first loop, over m_closed.
	 */
	public List<String> getClosedIDs(String policyID,boolean markLocked) {
		List<String> ids = new LinkedList();
		
		for(Iterator<Map.Entry<String, SEventFwd>> it = m_closed.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, SEventFwd> entry = it.next();
			String t8 = entry.getValue().getT8();
			if (t8 != null) {
				if (t8.contains(policyID)) {
					if (markLocked) {
						entry.getValue().setLockedFlag(true);
					}
					ids.add(entry.getKey());					
				}
			}
		}
		for(Iterator<Map.Entry<String, SEventFwd>> it = m_activeAndInsertedAsClosed.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, SEventFwd> entry = it.next();
			
			if (entry.getValue().getState() != '-') {
				String t8 = entry.getValue().getT8();
				if (t8 != null) {
					if (t8.contains(policyID)) {
						ids.add(entry.getKey());
					}
				}
			}
		}
		
		return ids;
	}

	//IDs of all closed events sorted ascending
	public List<String> getClosed_ButNoInsertedAsClosedIDs(String policyID,boolean markLocked) {
		List<SEventFwd> events = new LinkedList();
		
		for(Iterator<Map.Entry<String, SEventFwd>> it = m_closed.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, SEventFwd> entry = it.next();

			events.add(entry.getValue());		
			String t8 = entry.getValue().getT8();
			if (t8 != null) {
				if (t8.contains(policyID)) {
					if (markLocked) {
						entry.getValue().setLockedFlag(true);
					}
				}
			}
		}
		Collections.sort(events,m_AscComparator);
		List<String> ids = new ArrayList(events.size());
		for(SEventFwd sef : events) ids.add(sef.getID());
		return ids;
	}

	@Override
	protected void startAA(IEvent mv,AgentCard ac) {
		Annotation ann = 
			new Annotation(
    			"Remote action can't be processed during Outage.",System.currentTimeMillis(),
        	    "AAF");
		markToSaveAnnotations(mv.getID(),ann);
		setAnnotationFlag(mv.getID());
	}
}
