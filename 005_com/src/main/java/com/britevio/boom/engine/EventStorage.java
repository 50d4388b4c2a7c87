/*
 * Keeps the client's in-memory store of monitoring events and their statistics. Producers call
 * addEvent, removeID and removeClosedID, which only queue work in concurrent maps. fillTable later
 * drains those queues in order (adds, then closes, then archives), moving events between the
 * active and closed maps and keeping the severity totals and per-host, application, group and
 * object counters in step. Changes are passed to registered ISEventUpdateListener objects, and
 * fillTable ends by scheduling a UI job that refreshes registered components, host viewers and
 * message browser tables. One shared instance is reached through getInstance.
 */
package com.britevio.boom.engine;

import com.britevio.boom.gui.ApplicationActionBarAdvisor;
import com.britevio.boom.gui.dialogs.IRefreshable;
import com.britevio.boom.gui.dialogs.ISEventUpdateListener;
import com.britevio.boom.gui.views.CleaningModeView;
import com.britevio.boom.gui.views.MessageBrowserTab;
import com.britevio.log.RTLogger;
import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.HashMapArray;
import com.britevio.shared.utils.TreeMapSortedSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWTException;

public class EventStorage implements IEventProvider, IEventStorageSubmit, IEventsSummary
{

	//events store and post-processing
	protected Map<String,SEvent> m_active = new ConcurrentHashMap<String,SEvent>(2000, 0.85f, 2);
	/**
	 * Events waiting to enter m_active, keyed by ID; a later event with the same ID replaces the
	 * queued one until fillTable moves them.
	 */
	protected Map<String,SEvent> m_eventsToAdd = new ConcurrentHashMap<String,SEvent>(2000, 0.85f, 2);
	/**
	 * IDs to move from m_active to m_acknowledged, each with the state char the event takes when
	 * fillTable closes it.
	 */
	protected Map<String,Character> m_eventsToClose = new ConcurrentHashMap<String,Character>(2000, 0.85f, 2);
	/**
	 * Closed events by ID; their totals are the m_A* counters, kept apart from those of m_active.
	 */
	protected Map<String,SEvent> m_acknowledged = new ConcurrentHashMap<String,SEvent>(20000,0.95f, 2);
	/**
	 * IDs whose event fillTable drops from m_acknowledged or, failing that, from m_active;
	 * fillTable reads only the key.
	 */
	protected Map<String,Integer> m_eventsToArchive = new ConcurrentHashMap<String,Integer>(2000, 0.85f, 2);
	
	//counters for statistics
	protected HashMapArray<String, Integer> m_hosts = new HashMapArray<String, Integer>();	
	/**
	 * Per-key counter lists for active events, indexed by the severity position 0 to 5 that
	 * applyCounters computes; a key's list starts as a copy of EventStorageUtils.sevEmpty.
	 */
	protected HashMapArray<String, Integer> m_applications = new HashMapArray<String, Integer>();
	protected HashMapArray<String, Integer> m_msggrps = new HashMapArray<String, Integer>();
	protected HashMapArray<String, Integer> m_objects = new HashMapArray<String, Integer>();
	
	protected HashMapArray<String, Integer> m_GRP_and_APP = new HashMapArray<String, Integer>();
	protected HashMapArray<String, Integer> m_App_and_Host = new HashMapArray<String, Integer>();
	protected HashMapArray<String, Integer> m_GRP_and_Host = new HashMapArray<String, Integer>();
	
	/**
	 * Sets of EventStatus entries grouped by EventStorageUtils keys, filled by applyTYPES for
	 * events with a positive type A or type K value.
	 */
	protected TreeMapSortedSet m_TYPE_A = new TreeMapSortedSet();
	protected TreeMapSortedSet m_TYPE_K = new TreeMapSortedSet();
	
	/**
	 * Totals of active events per severity; the m_A* counters below hold the same totals for
	 * closed events.
	 */
	protected AtomicInteger m_unknown = new AtomicInteger(0);
	protected AtomicInteger m_normal = new AtomicInteger(0);
	protected AtomicInteger m_warning = new AtomicInteger(0);
	protected AtomicInteger m_minor = new AtomicInteger(0);
	protected AtomicInteger m_major = new AtomicInteger(0);
	protected AtomicInteger m_critical = new AtomicInteger(0);
	protected AtomicInteger m_Aunknown = new AtomicInteger(0);
	protected AtomicInteger m_Anormal = new AtomicInteger(0);
	protected AtomicInteger m_Awarning = new AtomicInteger(0);
	protected AtomicInteger m_Aminor = new AtomicInteger(0);
	protected AtomicInteger m_Amajor = new AtomicInteger(0);
	protected AtomicInteger m_Acritical = new AtomicInteger(0);
	
	/**
	 * Viewers whose input is reset and refreshed by refreshHostListeners, dropped once their table
	 * is disposed.
	 */
	protected Set<TableViewer> m_hostListener = Collections.newSetFromMap(new ConcurrentHashMap<TableViewer, Boolean>());
	/**
	 * m_refreshable is refreshed only after a type set changed; m_refreshableAll on every UI
	 * refresh that reports an update.
	 */
	protected Set<IRefreshable> m_refreshable = Collections.newSetFromMap(new ConcurrentHashMap<IRefreshable, Boolean>());
	protected Set<IRefreshable> m_refreshableAll = Collections.newSetFromMap(new ConcurrentHashMap<IRefreshable, Boolean>());
	
	/**
	 * Listeners told of each added, changed or removed event; a listener whose call throws is
	 * removed.
	 */
	protected Set<ISEventUpdateListener> m_updateSEventListeners = Collections.newSetFromMap(new ConcurrentHashMap<ISEventUpdateListener, Boolean>());
	
	/**
	 * Browser viewers refreshed by refreshBrowsersDirect after every fillTable; the concurrent
	 * backing map lets it change while being iterated.
	 */
	public Set<TableViewer> m_tableViewers = Collections.newSetFromMap(new ConcurrentHashMap<TableViewer, Boolean>());
	
	/**
	 * Set when a type set changes or is rebuilt, or while the hot-spot action is still disabled;
	 * cleared once refreshRefreshable has refreshed m_refreshable.
	 */
	protected boolean m_TYPES_UPDATED = false;
	
	protected boolean m_isShowActive = true;
	
		
	/**
	 * Volatile so the double-checked creation in getInstance publishes a fully built object to
	 * other threads.
	 */
	protected static volatile EventStorage m_instance = null;


	protected EventStorage()
	{
		
	}
	
	/**
	 * The lock is taken only while no instance exists, and the second check stops two threads that
	 * both saw null from each creating one.
	 */
	public static EventStorage getInstance()
	{
		if (m_instance == null)
		{
			synchronized (EventStorage.class)
			{
				if (m_instance == null)
					m_instance = new EventStorage();
			}
		}
		return m_instance;
	}
	
	/**
	 * TypeXonly picks the set: true registers for refresh only after type changes, false for every
	 * refresh; registering twice has no effect because both are sets.
	 */
	public void registerRefreshable(IRefreshable rcomp, boolean TypeXonly)
	{
		if (TypeXonly)
		{
			if (!m_refreshable.contains(rcomp))
				m_refreshable.add(rcomp);
		}
		else
		{
			if (!m_refreshableAll.contains(rcomp))
				m_refreshableAll.add(rcomp);
		}
	}
	
	
	/**
	 * Removes from the set picked by TypeXonly as in registerRefreshable; any Throwable from the
	 * removal is swallowed.
	 */
	public void unregisterRefreshable(IRefreshable rcomp, boolean TypeXonly)
	{
		if (TypeXonly)
		{
			if (m_refreshable.contains(rcomp))
			{
				try
				{
					m_refreshable.remove(rcomp);
				}
				catch (Throwable e)
				{
					//TODO: understand what kind of error may be thrown here
				}
			}
		}
		else
		{
			if (m_refreshableAll.contains(rcomp))
			{
				try
				{
					m_refreshableAll.remove(rcomp);
				}
				catch (Throwable e)
				{
					//TODO: understand what kind of error may be thrown here
				}
			}
		}		
	}
	

	
	/**
	 * Refreshes every all-refresh component, then, only if m_TYPES_UPDATED is set, every type-only
	 * component, and clears the flag. A null entry, or an SWTException with code 39, removes the
	 * component; other exceptions leave it registered.
	 */
	protected void refreshRefreshable()
	{
		IRefreshable r;
		Iterator<IRefreshable> itAll = m_refreshableAll.iterator();
		while (itAll.hasNext())
		{
			r = itAll.next();
			
			if (r != null)
			{
				try
				{
					r.refresh();				
				}
				catch (SWTException swte)
				{
					if (swte.code == 39)
					{
						itAll.remove();
					}
				}
				catch (Throwable e)
				{
					//TODO: check what may happen here
				}
				
			}
			else itAll.remove();
		}
		
		// With no type change since the last run, type-only components are skipped and the flag
		// stays false.
		if (!m_TYPES_UPDATED) return;
		
		Iterator<IRefreshable> it = m_refreshable.iterator();
		while (it.hasNext())
		{
			r = it.next();
			
			if (r != null)
			{
				try
				{
					r.refresh();				
				}
				catch (SWTException swte)
				{
					if (swte.code == 39)
					{
						it.remove();
					}
				}
				catch (Throwable e)
				{
					//TODO: check what may happen here
				}
				
			}
			else it.remove();
		}
		
		m_TYPES_UPDATED = false;
	}
	
	public void registerSEventUpdateLitener(ISEventUpdateListener listener)
	{
		m_updateSEventListeners.add(listener);
	}
	
	public void unregisterSEventUpdateLitener(ISEventUpdateListener listener)
	{
		m_updateSEventListeners.remove(listener);
	}
	
	
	/**
	 * Removing through the iterator is allowed on this concurrent set, so a listener that throws
	 * anything is dropped while the loop goes on with the rest.
	 */
	public void notifySEventUpdate(SEvent se)
	{
		Iterator<ISEventUpdateListener> it = m_updateSEventListeners.iterator();
		while(it.hasNext())
		{
			ISEventUpdateListener listener = it.next();
			
			try
			{
				listener.update(se);
			}
			catch (Throwable e)
			{
				it.remove();
			}
		}
	}
	
	/**
	 * Batch form used by fillTable for archived events; the whole set goes to each listener in one
	 * call.
	 */
	public void notifySEventUpdate(Set<SEvent> list)
	{
		Iterator<ISEventUpdateListener> it = m_updateSEventListeners.iterator();
		while(it.hasNext())
		{
			ISEventUpdateListener listener = it.next();
			
			try
			{
				listener.update(list);
			}
			catch (Throwable e)
			{
				it.remove();
			}
		}
	}
	
	public void addTableToRefresh(TableViewer tv)
	{
		if (!m_tableViewers.contains(tv))
			m_tableViewers.add(tv);
	}
	
	public void removeTableFromRefresh(TableViewer tv)
	{
		if (tv != null)
			m_tableViewers.remove(tv);
	}
	
	/**
	 * Drops the event entirely while BMUI.m_ignoreAllIndications is set.
	 */
	@Override
	public void addEvent(SEvent e)
	{
        if (BMUI.m_ignoreAllIndications)
        	return;
        else
        	addEventForced(e);
	}
	
	/**
	 * Skips the ignore flag. Node names are canonicalized before queuing so host counters see one
	 * spelling per node. The event becomes active, and is counted, only on the next fillTable,
	 * though listeners hear of it at once.
	 */
	public void addEventForced(SEvent e)
	{
		e.setAgentNode(EventStorageUtils.getCanonicalVersion(e.getAgentNode()));
		e.setNode(EventStorageUtils.getCanonicalVersion(e.getNode()));
		m_eventsToAdd.put(e.getID(),e);
		
		notifySEventUpdate(e);
	}
	
	
	protected void applyHostCounters(SEvent e, int pos, int inc)
	{
		String nodeViaAgent = e.getNode() + '\u25ba' + e.getAgentNode();
		nodeViaAgent = nodeViaAgent.intern();
		
		if (!m_hosts.containsKey(nodeViaAgent))
		{
			List<Integer> sevs = new ArrayList<Integer>(EventStorageUtils.sevEmpty);
			sevs.set(pos, inc);
			m_hosts.put(nodeViaAgent, sevs);  
		}
		else
		{
			List<Integer> currSevArr = m_hosts.getArray(nodeViaAgent);
			
			Integer currVal = currSevArr.get(pos);
			currSevArr.set(pos,currVal + inc);
		}		
		
	}
	
	
	
	/**
	 * Events with no application are not counted here.
	 */
	public void applyApplicationsCounters(SEvent e, int pos, int inc)
	{
		String apps = e.getApplication();
		if (apps == null) return;
		
		if (!m_applications.containsKey(apps))
		{
			List<Integer> sevs = new ArrayList<Integer>(EventStorageUtils.sevEmpty);
			sevs.set(pos, inc);
			m_applications.put(apps, sevs);  
		}
		else
		{
			List<Integer> currSevArr = m_applications.getArray(apps);
			
			Integer currVal = currSevArr.get(pos);
			currSevArr.set(pos,currVal + inc);
		}		
	}
	
	
	/**
	 * No null check here: StringBuffer.append writes a null group or application as the text
	 * "null", so such events count under keys like "null►app".
	 */
	public void apply_GRPandAPP_Counters(SEvent e, int pos, int inc)
	{
		String app = e.getApplication();
		String grp = e.getGroup();
		String key = new StringBuffer().append(grp).append('\u25ba').append(app).toString();
		if (!m_GRP_and_APP.containsKey(key))
		{
			List<Integer> sevs = new ArrayList<Integer>(EventStorageUtils.sevEmpty);
			sevs.set(pos, inc);
			m_GRP_and_APP.put(key, sevs); 
		}
		else
		{
			List<Integer> currSevArr = m_GRP_and_APP.getArray(key);
			
			Integer currVal = currSevArr.get(pos);
			currSevArr.set(pos,currVal + inc);
		}
	}
	
	protected void apply_AppAndHost_Counters(SEvent e, int pos, int inc)
	{
		String node = e.getNode();
		String app = e.getApplication();
		String key = new StringBuffer().append(app).append('\u25ba').append(node).toString();
		if (!m_App_and_Host.containsKey(key))
		{
			List<Integer> sevs = new ArrayList<Integer>(EventStorageUtils.sevEmpty);
			sevs.set(pos, inc);
			m_App_and_Host.put(key, sevs); 
		}
		else
		{
			List<Integer> currSevArr = m_App_and_Host.getArray(key);
			
			Integer currVal = currSevArr.get(pos);
			currSevArr.set(pos,currVal + inc);
		}
	}

	
	protected void apply_GrpAndHost_Counters(SEvent e, int pos, int inc)
	{
		String node = e.getNode();
		String grp = e.getGroup();
		String key = new StringBuffer().append(grp).append('\u25ba').append(node).toString();
		if (!m_GRP_and_Host.containsKey(key))
		{
			List<Integer> sevs = new ArrayList<Integer>(EventStorageUtils.sevEmpty);
			sevs.set(pos, inc);
			m_GRP_and_Host.put(key, sevs); 
		}
		else
		{
			List<Integer> currSevArr = m_GRP_and_Host.getArray(key);
			
			Integer currVal = currSevArr.get(pos);
			currSevArr.set(pos,currVal + inc);
		}
	}
	
	/**
	 * Both null and empty object names are skipped, unlike applications and groups where only null
	 * is.
	 */
	protected void applyObjectsCounters(SEvent e, int pos, int inc)
	{
		String apps = e.getObject();
		if (apps == null || apps.length() == 0) return;
		
		if (!m_objects.containsKey(apps))
		{
			List<Integer> sevs = new ArrayList<Integer>(EventStorageUtils.sevEmpty);
			sevs.set(pos, inc);
			m_objects.put(apps, sevs);  
		}
		else
		{
			List<Integer> currSevArr = m_objects.getArray(apps);
			
			Integer currVal = currSevArr.get(pos);
			currSevArr.set(pos,currVal + inc);
		}		
	}
	
	
	protected void applyMsgGrpsCounters(SEvent e, int pos, int inc)
	{
		String apps = e.getGroup();
		if (apps == null) return;
		
		if (!m_msggrps.containsKey(apps))
		{
			List<Integer> sevs = new ArrayList<Integer>(EventStorageUtils.sevEmpty);
			sevs.set(pos, inc);
			m_msggrps.put(apps, sevs);  
		}
		else
		{
			List<Integer> currSevArr = m_msggrps.getArray(apps);
			
			Integer currVal = currSevArr.get(pos);
			currSevArr.set(pos,currVal + inc);
		}		
	}
	

	/**
	 * An event with both type values zero touches nothing. Otherwise the types are marked updated
	 * even if no set changes; a negative value passes the first check but adds to no set. An
	 * EventStatus for the event is added under its key when inc is positive and removed from that
	 * key's set otherwise. A RuntimeException is logged at level 4 and the remaining steps are
	 * skipped.
	 */
	protected void applyTYPES(SEvent e, int inc)
	{
		if (e.getTypeA() == 0 && e.getTypeK() == 0) return;
		
		m_TYPES_UPDATED = true;
		EventStatus st = new EventStatus(e);
		
		try
		{
			String keyA;
			String keyK;
			
			if (e.getTypeA() > 0)
			{
				keyA = EventStorageUtils.getHAOKey(e);
				
				if (inc > 0)
					m_TYPE_A.put(keyA, st);
				else
				{
					Set arr = m_TYPE_A.getArray(keyA);
					arr.remove(st);
				}
					
			}
			
			if (e.getTypeK() > 0)
			{
				keyK = EventStorageUtils.getHAOMKey(e);
				
				if (inc > 0)
					m_TYPE_K.put(keyK, st);
				else
				{
					Set arr = m_TYPE_K.getArray(keyK);
					arr.remove(st);
				}
			}
			
			
		}
		catch (RuntimeException ex)
		{
			RTLogger.print(4, "", ex);
		}
	}
	
	protected void applyCounters(SEvent e, int inc)
	{		
		int severityInt = e.getSeverityInt();
				
		// Negative severities wrap into 0 to 5 by adding 6, e.g. -1 becomes 5 (critical) and -6
		// becomes 0; a value outside -6 to 5 matches no case, so no total changes.
		if (severityInt < 0) severityInt += 6;
		
		switch(severityInt)
		{
	        case 0 :  m_unknown.addAndGet(inc); break;                /* unknown */
	        case 1 :  m_normal.addAndGet(inc); break;                 /* normal */
	        case 2 :  m_warning.addAndGet(inc); break;                /* warning */ 
	        case 3 :  m_minor.addAndGet(inc); break;                  /* minor */
	        case 4 :  m_major.addAndGet(inc); break;                  /* major */
	        case 5 :  m_critical.addAndGet(inc); break;               /* critical */
		}
		
		// Each counter table uses the same wrapped index as its list position, so list slot 5
		// pairs with m_critical.
		applyHostCounters(e, severityInt, inc);
		applyApplicationsCounters(e, severityInt, inc);
		applyObjectsCounters(e, severityInt, inc);
		applyMsgGrpsCounters(e, severityInt, inc);
		apply_GRPandAPP_Counters(e, severityInt, inc);
		apply_AppAndHost_Counters(e, severityInt, inc);
		apply_GrpAndHost_Counters(e, severityInt, inc);
		
		applyTYPES(e, inc);
		
		//propagate into agentcard
		if (e instanceof SEventFwd)
		{
			// For forwarded events, T1 holds the agent ID. A found card gets the event, and so
			// does each card listed for the node when the node is an external host; if no card has
			// that ID, the card for the agent's host name gets it instead.
			SEventFwd sef = (SEventFwd) e;
			
			String agentID = sef.getT1();
			if (agentID != null)
			{			
				AgentCard ac = Repository.getInstance().getAgentCard(agentID);
				
				if (ac != null)
				{
					ac.applyEvent(sef, inc);
					
					if (Repository.getInstance().isExternalHost(e.getNode()))
					{
						List<AgentCard> externals = Repository.getInstance().getExternalHosts(e.getNode());
						if (externals != null && externals.size() > 0)
						{
							Iterator<AgentCard> it = externals.iterator();
							while (it.hasNext())
							{
								AgentCard agentCard = it.next();
								agentCard.applyEvent(sef, inc);
							}
							
						}
					}						
				}
				else
				{
					ac = Repository.getInstance().getAgentCardByHostname(sef.getAgentNode());
					if (ac != null)
						ac.applyEvent(sef, inc);
				}
			}
		}		
	}	
	

	/**
	 * Same severity wrap as applyCounters, but only the closed totals change; closed events have
	 * no per-key counters.
	 */
	public void applyAcknCounters(SEvent e, int inc)
	{		
		int sev = e.getSeverityInt();
		
		if (sev < 0) sev += 6;
		
		switch(sev)
		{
	        case 0 :  m_Aunknown.addAndGet(inc); break;                /* unknown */
	        case 1 :  m_Anormal.addAndGet(inc); break;                 /* normal */
	        case 2 :  m_Awarning.addAndGet(inc); break;                /* warning */ 
	        case 3 :  m_Aminor.addAndGet(inc); break;                  /* minor */
	        case 4 :  m_Amajor.addAndGet(inc); break;                  /* major */
	        case 5 :  m_Acritical.addAndGet(inc); break;               /* critical */
		}
	}
	
	
	/**
	 * Only queues the ID; the event leaves m_active on the next fillTable. A second call for the
	 * same ID before then overwrites the state.
	 */
	public void removeID(String id, char state)
	{
		m_eventsToClose.put(id, state);
	}
	
	

	/**
	 * Queues the ID for fillTable, which looks for it in the closed map first and then in the
	 * active one.
	 */
	public void removeClosedID(String id)
	{
		m_eventsToArchive.put(id, EventStorageUtils.NULL_VALUE);
	}
	
	/**
	 * An event still waiting in the add queue is replaced there, so it arrives in its latest form.
	 * Otherwise the stored copy is found in either map and the state char decides: a change to '-'
	 * removes it and queues it to be added again as active, a change to 'D' queues archiving, any
	 * other change replaces the active copy if present and queues a close with that state. With no
	 * change the object is written to m_active for '-', archived for 'D', or written to
	 * m_acknowledged.
	 */
	public void updateEvent(SEvent e)
	{		
		//check if modified before arrival
		if (m_eventsToAdd.containsKey(e.getID()) )
		{
			m_eventsToAdd.put(e.getID(), e);
		}
		else
		{
			//if not, find it and update
			SEvent old = getEvent(e.getID());
			if (old != null)
			{
				if (old.getState() != e.getState())
				{
					if ('-' == e.getState())
					{
						// Removing first takes the old copy's severity out of the counters;
						// fillTable adds the new object back with its own severity.
						removeAcknowledged(e.getID(), true);
						m_eventsToAdd.put(e.getID(),e);
					}
					else if ('D' == e.getState())
					{
						removeClosedID(e.getID());
					}
					else
					{
						// Only replaced when already active, so the close in fillTable works on
						// the newest copy.
						if (m_active.containsKey(e.getID()))
							m_active.put(e.getID(),e);
						removeID(e.getID(), e.getState());
					}					
				}
				else
				{
					if ('-' == e.getState())
					{
						m_active.put(e.getID(),e);
					}
					else if ('D' == e.getState())
					{
						removeClosedID(e.getID());
					}
					else
					{					
						m_acknowledged.put(e.getID(), e);
					}	
				}	
				
				// Listeners hear of the change at once, before fillTable applies any queued close
				// or archive.
				notifySEventUpdate(e);
				
			}
			else
			{
				// An unknown ID is only logged at level 5; nothing is queued.
				RTLogger.print(5, new StringBuilder().append("Event not found: ")
						.append(e.getID())
						.append(" ")
						.append(e.getText()).toString());
			}
		}
	}
	

	/**
	 * Ignored while either ignore flag is set. Closed totals grow only for a new ID, so storing a
	 * newer copy of a closed event does not count it twice.
	 */
	public void addAcknowledged(SEvent e)
	{
        if (!BMUI.m_ignoreAllIndications && ! BMUI.m_ignoreClosedIndications)
        {
        	if (!m_acknowledged.containsKey(e.getID()))
        	{
        		applyAcknCounters(e, 1);
        	}
    		
    		e.setAgentNode(EventStorageUtils.getCanonicalVersion(e.getAgentNode()));
    		e.setNode(EventStorageUtils.getCanonicalVersion(e.getNode()));    		
        	             
            m_acknowledged.put(e.getID(), e);
            
            notifySEventUpdate(e);
        }
	}
	
	
	/**
	 * Ignores both flags and stores the names as given, without canonicalizing them.
	 */
	public void addAcknowledgedForced(SEvent e)
	{
    	if (!m_acknowledged.containsKey(e.getID()))
    	{
    		applyAcknCounters(e, 1);
    	}
         
        m_acknowledged.put(e.getID(), e);
        notifySEventUpdate(e);
	}
	
	
	/**
	 * Counts on every call without checking for an existing ID, unlike addAcknowledged.
	 */
	public void addAcknowledgedInitial(SEvent e)
	{
        if (!BMUI.m_ignoreAllIndications && ! BMUI.m_ignoreClosedIndications)
        {
        	applyAcknCounters(e, 1);
        	
    		e.setAgentNode(EventStorageUtils.getCanonicalVersion(e.getAgentNode()));
    		e.setNode(EventStorageUtils.getCanonicalVersion(e.getNode()));
    		
    		m_acknowledged.put(e.getID(), e);
    		notifySEventUpdate(e);
        }
	}
	
	
	/**
	 * Looks in the closed map first, then the active one, marks the found event 'D' and takes it
	 * out of the matching counters: closed totals only, or for an active event all counters
	 * through applyCounters. Returns null, changing nothing, when the ID is in neither. fillTable
	 * passes false and reports its removals as one batch.
	 */
	public SEvent removeAcknowledged(String ID, boolean notifySubscribers)
	{
		SEvent e = m_acknowledged.remove(ID);
		
		if (e != null)
		{
			e.setState('D');
			applyAcknCounters(e, -1);
			
			if (notifySubscribers)
				notifySEventUpdate(e);
		}
		else
		{			
			e = m_active.remove(ID);
			
			if (e != null)
			{
				e.setState('D');
				applyCounters(e, -1);
				
				if (notifySubscribers)
					notifySEventUpdate(e);
			}
			
		}
		
		return e;			
	}
	
	/**
	 * Clears closed events and their totals only; queued work and active events stay.
	 */
	public void removeAcknowledged()
	{
        m_acknowledged.clear();
        m_Aunknown.set(0);
        m_Anormal.set(0);
        m_Awarning.set(0);
        m_Aminor.set(0);
        m_Amajor.set(0);
        m_Acritical.set(0);
	}
	


	/**
	 * Clears the queues first so a later fillTable does not bring cleared events back, then both
	 * maps, then asks each listener to clear its own copy, dropping listeners that throw.
	 */
	public void removeAll()
	{
		m_eventsToAdd.clear();
		m_eventsToClose.clear();
		m_eventsToArchive.clear();		
		
		removeActive();
		removeAcknowledged();
		
		Iterator<ISEventUpdateListener> it = m_updateSEventListeners.iterator();
		while(it.hasNext())
		{
			ISEventUpdateListener listener = it.next();
			
			try
			{
				listener.cleanAll();
			}
			catch (Throwable e)
			{
				it.remove();
			}
		}
	}
	
	/**
	 * Resets all active counters. The type sets are replaced by new objects rather than cleared,
	 * so a set taken earlier from getTypeA or getTypeK keeps its old content; setting
	 * m_TYPES_UPDATED makes the next refresh include type-only components. Every agent card's
	 * event list is emptied too.
	 */
	public void removeActive()
	{		
        m_active.clear();
        m_unknown.set(0);
        m_normal.set(0);
        m_warning.set(0);
        m_minor.set(0);
        m_major.set(0);
        m_critical.set(0);                
        
        m_hosts.clear();
        m_applications.clear();
        m_GRP_and_APP.clear();
        m_App_and_Host.clear();
        m_GRP_and_Host.clear();
        m_msggrps.clear();
        m_objects.clear();
        m_TYPE_A = new TreeMapSortedSet();
        m_TYPE_K = new TreeMapSortedSet();
        m_TYPES_UPDATED = true;
        
        Iterator<AgentCard> it = Repository.getInstance().getAgentCards().iterator();
        while (it.hasNext())
        {
        	AgentCard ac = it.next();
        	ac.getEvents().clear();
        }
	}	
		


	/**
	 * Returns the live map, so changes made through it bypass the counters and listeners.
	 */
	public Map<String,SEvent> getActiveMap()
	{
		return m_active;
	}
	
	public Map<String,SEvent> getClosedMap()
	{
		return m_acknowledged;
	}
	
	
	/**
	 * Iterators over these concurrent key sets are weakly consistent: they do not throw on
	 * concurrent change and may or may not show it.
	 */
	public Iterator<String> getActive()
	{
		return m_active.keySet().iterator();
	}
	
	public Iterator<String> getAckn()
	{
		return m_acknowledged.keySet().iterator();
	}
	
	
	public SEvent getActive(String id)
	{
		return m_active.get(id);
	}
	
	public SEvent getAckn(String id)
	{
		return m_acknowledged.get(id);
	}
	
	public void enable(boolean enable)
	{
	}
	
	/**
	 * Drains the queues in a fixed order, adds, then closes, then archives, so an event added and
	 * closed before one call is first counted as active and then moved to the closed map. Returns
	 * whether any queue had entries; the UI refresh is only scheduled, not awaited.
	 */
	public boolean fillTable()
	{
		boolean isUpdated = false;
		// Each queue's size is read before it is drained, so entries arriving during the drain
		// still mark an update.
		isUpdated = isUpdated || m_eventsToAdd.size()>0;
		
		Iterator<Map.Entry<String,SEvent>> it = m_eventsToAdd.entrySet().iterator();
		
		try
		{
			while (it.hasNext())
			{
				Map.Entry<String,SEvent> en = it.next();
				// Taken out by key, so a newer event queued under the same ID after next() is the
				// one added.
				SEvent e = m_eventsToAdd.remove(en.getKey());
				// Null when the key was removed meanwhile, e.g. by removeAll; the entry is then
				// skipped.
				if (e == null) continue;
				m_active.put(e.getID(), e);
				applyCounters(e, 1);
			}
		}
		catch (Throwable e)
		{
			// A failure stops this loop; entries not yet reached stay queued for the next call,
			// and the close and archive steps still run.
			RTLogger.print(5, "Event processing failed.", e);
		}
		
		isUpdated = isUpdated || m_eventsToClose.size()>0;
				
		Iterator<Map.Entry<String,Character>> itClose = m_eventsToClose.entrySet().iterator();
		Map.Entry<String,Character> en;
				
		while (itClose.hasNext())
		{
			en = itClose.next();
			String id = en.getKey();
			// The queue entry is removed whether or not the event was active, so a close for an ID
			// not in m_active is dropped.
			SEvent event = m_active.remove(id);
			itClose.remove();
			
			if (event != null)
			{
				// State comes from the queued char. Counting down uses this object's severity and
				// addAcknowledged then counts it as closed; while an ignore flag is set
				// addAcknowledged stores nothing, so the event ends in neither map.
				event.setAnnotationFlag(true);
				event.setState(en.getValue().charValue());
				applyCounters(event, -1);
				addAcknowledged(event);
			}
		}
		
		isUpdated = isUpdated || m_eventsToArchive.size()>0;
		
		Iterator<Map.Entry<String,Integer>> itArchive = m_eventsToArchive.entrySet().iterator();
		Set<SEvent> removedEvents = new HashSet<SEvent>();	

		try
		{
			while (itArchive.hasNext())
			{
				Map.Entry<String,Integer> enArchive = itArchive.next();
				// The entry leaves the queue before processing, so an ID whose removal fails is
				// not retried.
				itArchive.remove();
				
				SEvent removed = removeAcknowledged(enArchive.getKey(), false);
				if (removed != null)
				{
					removedEvents.add(removed);
				}
				
			}
		}
		catch (Throwable e)
		{
			RTLogger.print(5, "ARCH Event processing failed.", e);
		}
		finally
		{
			// In finally so listeners learn of every removal done before a failure; an empty set
			// is still sent.
			notifySEventUpdate(removedEvents);
		}
		
		final boolean isUpdatedF = isUpdated;
		                
		// The refresh runs as a UIJob on the UI thread; the final copy of isUpdated is what the
		// inner class can read.
		UIJob uiJob = new UIJob("RefreshBrowsers") {
			public IStatus runInUIThread(IProgressMonitor monitor) {
				
				boolean isUpdated = isUpdatedF;
				
				// While the hot-spot action is disabled every run counts as an update with types
				// changed; once both rights are above DISABLED the action is enabled and the
				// forcing stops.
				if (!ApplicationActionBarAdvisor.showHotSpotAction.isEnabled())
				{
					isUpdated = true;
					m_TYPES_UPDATED = true;
				}
						
				//if both rights are already acquired, enable the icon this time
                if (Repository.getInstance().getRights(UserRight.RIGHT_INDICATION) > UserRight.DISABLED && 
                		Repository.getInstance().getRights(UserRight.RIGHT_NODES) > UserRight.DISABLED)
                {
                	ApplicationActionBarAdvisor.showHotSpotAction.setEnabled(true);
                }
				
				// Refreshables and host viewers are skipped when nothing changed unless cleaning
				// mode is on; browser tables refresh every time.
				if (isUpdated || BMUI.m_cleaningMode)
				{
					refreshHostListeners();
					refreshRefreshable();
				}
				
				refreshBrowsersDirect(); 							
				      				         
		        return Status.OK_STATUS;
		    }
		  };
		  
		Repository.getUIJobManager().schedule(uiJob); 
		
		return isUpdated;
	}
	
	public int getTotalActualMessages()
	{
		return m_active.size();
	}
	
	public int getType()
	{
		return 0;
	}
	
	
	public int getTotalAcknMessages()
	{
		return m_acknowledged.size();
	}
	
	
	public int getNumNormMessagesActive()
    {
        return m_normal.get();
    }


    public int getNumWarnMessagesActive()
    {
        return m_warning.get();
    }


    public int getNumMinorMessagesActive()
    {
        return m_minor.get();
    }


    public int getNumMajorMessagesActive()
    {
        return m_major.get();
    }


    public int getNumCritMessagesActive()
    {
        return m_critical.get();
    }


    public HashMapArray<String, Integer> getHosts()
	{
		return m_hosts;
	}
    
	public HashMapArray<String, Integer> getGRPandAPP() {
		return m_GRP_and_APP;
	}
	
	public HashMapArray<String, Integer> getAppAndHost() {
		return m_App_and_Host;
	}
	
	public HashMapArray<String, Integer> getGrpAndHost() {
		return m_GRP_and_Host;
	}
	
	public HashMapArray<String, Integer> getApplications()
	{
		return m_applications;
	}
	
	public HashMapArray<String, Integer> getObjects()
	{
		return m_objects;
	}
	
	public HashMapArray<String, Integer> getMsgGrps()
	{
		return m_msggrps;
	}
	
	public TreeMapSortedSet getTypeA()
	{
		return m_TYPE_A;
	}
	
	public TreeMapSortedSet getTypeK()
	{
		return m_TYPE_K;
	}

    @Override
    public int getNumNormMessagesClosed()
    {
        return m_Anormal.get();
    }


    @Override
    public int getNumWarnMessagesClosed()
    {
        return m_Awarning.get();
    }


    @Override
    public int getNumMinorMessagesClosed()
    {
        return m_Aminor.get();
    }


    @Override
    public int getNumMajorMessagesClosed()
    {
        return m_Amajor.get();
    }


    @Override
    public int getNumCritMessagesClosed()
    {
        return m_Acritical.get();
    }
    
    
    public int getNumUnknMessagesActive()
	{
		return m_unknown.get();
	}
	
	public int getNumUnknMessagesClosed()
	{
	    return m_Aunknown.get();
	}
	
	/**
	 * Active map first, so an ID present in both maps yields the active event.
	 */
	public SEvent getEvent(String ID)
	{
		SEvent e = m_active.get(ID);
		
		if (e == null)
			e = m_acknowledged.get(ID);
		
		return e;
	}
	
	
	
	/**
	 * Each viewer gets a null input and a label refresh. A RuntimeException drops the viewer only
	 * if its table is disposed; if even that check throws, the viewer is kept.
	 */
	protected void refreshHostListeners()
	{		
		TableViewer v;
		Iterator<TableViewer> it2 = m_hostListener.iterator();
		while (it2.hasNext())
		{
			v = it2.next();
			
			try
			{
				v.setInput(null);
				v.refresh(true, false);
			}
			catch (RuntimeException e)
			{
				try
				{
					if (v.getTable().isDisposed())
					{
						it2.remove();
					}
				}
				catch (Throwable te)
				{
					continue; //TODO: what to do here
				}
				
			}	
		}
	}
	
	
	/**
	 * Drops closed events whose ID is missing from the server's list and counts them down;
	 * List.contains scans the list, so the cost grows with both sizes. No listener is notified.
	 */
	@Override
	public void checkAcknIDs(List<String> idsFromServer) 
	{
		Iterator<String> it = m_acknowledged.keySet().iterator();
		
		while (it.hasNext())
		{
			String id = it.next();
			
			if (!idsFromServer.contains(id))
			{
				// Fetched before removal so its severity can still be counted down.
				SEvent se = m_acknowledged.get(id);   				
				it.remove();				
				applyAcknCounters(se, -1);				
			}
		}
	}
	
	/**
	 * Null or disposed viewers are removed. The viewer's "SUMMARY" data picks the action: a
	 * MessageBrowserTab is reloaded from its provider and rebuilds its summary only if the viewer
	 * is not busy and the tab is the one selected in its parent; a CleaningModeView is refreshed.
	 * Errors inside either branch are swallowed, while an SWTException from the outer checks
	 * removes the viewer.
	 */
	protected void refreshBrowsersDirect()
	{
		Iterator<TableViewer> it = m_tableViewers.iterator();
		
		while(it.hasNext())
		{				
			TableViewer tv = it.next();
			
			if (tv != null && !tv.getControl().isDisposed())
			{				
				try
				{					
					Object data = tv.getData("SUMMARY");
					if (data != null)
					{
						if (data instanceof MessageBrowserTab)
						{
							try
							{
								MessageBrowserTab messageBrowserTab = (MessageBrowserTab) data;
								
								if (!tv.isBusy() && messageBrowserTab.getParent().getSelection() == messageBrowserTab)
								{												
									tv.setInput(messageBrowserTab.getEventProvider().getElements(null));														 
									messageBrowserTab.createSummary();	
								}
							}
							catch (Throwable t)
							{
								//TODO: check what may happen here
							}							
						}
						else if (data instanceof CleaningModeView)
						{
							try
							{
								CleaningModeView cmw = (CleaningModeView) data;
								cmw.refresh();
							}
							catch (Throwable t)
							{
								//TODO: check what may happen here
							}
						}				        				        
				        					        
					}
				}
				catch (SWTException e)
				{
					it.remove();
				}
			}
			else
				it.remove();
		}	

	}

}
