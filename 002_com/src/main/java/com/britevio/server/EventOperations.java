/*
 * Holds the server's in-memory event store and routes each incoming event through closing,
 * deduplication, host licensing, the cube and client caches, queuing every change for a later
 * database save. Two concurrent maps hold the events: one for active events (plus events inserted
 * already closed) and one for closed events, with m_msgkeys indexing active events by internal key
 * hash for duplicate lookup. Events from agents, from slave servers and from a primary server
 * arrive through separate entry points. Most pass through acknowledge, which closes active events
 * whose configured key matches the new event's close mask and returns the ID of an active
 * duplicate. setNew or setDuplicate then updates the maps, and client notifications run in order
 * on a one-thread executor. State changes are only recorded in per-kind queue maps, each locked on
 * itself, and saveDBdata hands them to DB in a fixed order; init has to run first to load state
 * from the failure file and the database.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.sa.FA;
import com.britevio.server.cube.Cube;
import com.britevio.server.db.AnnotationInsertTask;
import com.britevio.server.db.DB;
import com.britevio.server.db.DBException;
import com.britevio.server.ext.EventIterator;
import com.britevio.server.ext.ForwardManager;
import com.britevio.server.perf.IEventComparator;
import com.britevio.shared.Annotation;
import com.britevio.shared.BM;
import com.britevio.shared.HashCode;
import com.britevio.shared.IEvent;
import com.britevio.shared.PatternB;
import com.britevio.shared.PatternMatchResult;
import com.britevio.shared.PatternMatcherThread;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.SEventFwdCompare;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.HashMapMap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Many threads call into one instance, so the event maps are concurrent, each DB queue map is
 * guarded by synchronizing on itself, and saveDBdata is synchronized on the instance.
 */
public class EventOperations implements IEventProcessor {

	/**
	 * Used both as the annotation text added to the event and as the text of the saved annotation
	 * when setAlertFinished auto-closes an alert.
	 */
	public static final String AUTO_CLOSED_FINISHED_ALERT = "AutoClosedFinishedAlert";

	/**
	 * Server type stamped on every event taken from a primary server by submitFromPrimaryActive
	 * and submitFromPrimaryClosed.
	 */
	public static final String PRIME = "P";
	protected ServerEngine m_serverEngine = null;
	/**
	 * Static and single-threaded, so all client-cache notifications queued by every instance run
	 * one at a time, in the order they were submitted.
	 */
	protected static ExecutorService executorService = Executors.newFixedThreadPool(1);

	/**
	 * dBup and dBdown give their generated events these keys, and both use CLOSEKEY_DB_DOWN as the
	 * close mask, which acknowledge matches against the configured keys of active events.
	 */
	protected final static String KEY_DB_UP = "BOOM_SERVER:RUNTIME:DB:CLEAR";
	protected final static String CLOSEKEY_DB_DOWN = "BOOM_SERVER:RUNTIME:DB:<*>";
	protected final static String KEY_DB_DOWN = "BOOM_SERVER:RUNTIME:DB:ERROR";

	/**
	 * Node name written into an event from a new host when no free license remains; changeMonHosts
	 * returns early for events carrying it, so they never touch host counts.
	 */
	public final static String OUT_OF_LICENSE = "OutOfLicense";

	/**
	 * Active events by ID; it also holds events whose state is not '-', as
	 * getInsertedAsClosedCount and getAllClosed show, so its size is not just the open events.
	 */
	protected ConcurrentHashMap<String, SEventFwd> m_activeAndInsertedAsClosed = new ConcurrentHashMap<>(2000, 0.8f,
			100);

	/**
	 * Closed events by ID; acknowledged events move here from the active map, and init replaces
	 * the whole map with the one returned by readAcknowledgedMessages.
	 */
	protected ConcurrentHashMap<String, SEventFwd> m_closed = new ConcurrentHashMap<>(10000, 0.8f, 100);
	public DB m_db = null;

	/**
	 * Pending inserts or updates by event ID; a second put for the same ID replaces the value but
	 * keeps its place, so each event is written once per save with its latest state.
	 */
	protected final Map<String, SEventFwd> m_DBnewORupdate = new LinkedHashMap<String, SEventFwd>();
	/**
	 * Filled from the map returned by saveEvents and written by saveEventsExt later in the same
	 * saveDBdata call.
	 */
	protected final Map<String, SEventFwd> m_DBnewORupdateEXT = new LinkedHashMap<String, SEventFwd>();
	/**
	 * Pending closures, filled by markAcknByNewMsg and written by acknowledgeMessagesByMsg.
	 */
	protected final Map<String, SEventFwd> m_DBacknByNewMsg = new LinkedHashMap<String, SEventFwd>();
	/**
	 * Pending duplicate count updates, filled by markToUpdateInDBCount from setDuplicate.
	 */
	protected final Map<String, SEventFwd> m_DBUpdateDuplicateCounts = new LinkedHashMap<String, SEventFwd>();
	/**
	 * Events whose state was set to 'D' and that wait to be archived; setDeletedSnapshot holds
	 * back any that are still in another queue.
	 */
	protected final Map<String, SEventFwd> m_DBsetDeleted = new LinkedHashMap<>();
	/**
	 * Events to delete without archiving; markToDelete also strips them from the insert, update,
	 * closure and retry queues.
	 */
	protected final Map<String, SEventFwd> m_DBOnlyDeleteNOArchive = new LinkedHashMap<>();
	/**
	 * Pending annotations per message ID; the same instance is handed to m_annInsTask, which
	 * writes them.
	 */
	protected final HashMapMap<String, Annotation> m_DBannotations = new HashMapMap<>();

	/**
	 * Events whose write failed, retried by tryInsertEvent on each save; init replaces the queue
	 * with what loadFromFile returns.
	 */
	protected ConcurrentLinkedQueue<SEventFwd> m_failedToInsertOrUpdate = new ConcurrentLinkedQueue<SEventFwd>();
	/**
	 * Makes saveDBdata call tryInsertEvent even when the retry queue is empty; set whenever the
	 * queue changes or an event in it is queued again.
	 */
	protected AtomicBoolean m_failedToInsertOrUpdateSAVETrigger = new AtomicBoolean(false);

	protected GUIClientProxyMgr m_clientCacheMgr = null;
	protected static final String SERVER_DB_IS_ONLINE = "Server DB is online";
	protected static final String SERVER_LOST_CONNECTION_WITH_DB = "Server lost connection with DB";
	// property : indication key, value : message id
	protected ConcurrentHashMap<HashCode, String> m_msgkeys = new ConcurrentHashMap<>(2000, (float) 0.8, 100);

	/**
	 * Elapsed time from batch start, as recorded by saveMaximumProcessingTime after each event.
	 */
	protected AtomicLong m_timeProcessing = new AtomicLong(0);
	protected AtomicLong m_maxTimeProcessing = new AtomicLong(0);
	/**
	 * Flipped only through compareAndSet in dBdown and dBup, so each change of DB state posts
	 * exactly one internal event.
	 */
	protected AtomicBoolean m_DBConnectionOK = new AtomicBoolean(true);

	/**
	 * Host name to an Integer count of events counted for that host; licenseHost reads and writes
	 * it under the write lock of m_monitoredHostsLock.
	 */
	protected Map<String, Object> m_monitoredHosts = new ConcurrentHashMap<>(100, 0.9f, 2);
	protected ReadWriteLock m_monitoredHostsLock = new ReentrantReadWriteLock();

	/**
	 * Running mean of batch time per event, kept by setAverageProcessingTime; acknowledge logs any
	 * close-mask match that takes more than twice this value.
	 */
	public double m_weightedAverage = 0;
	public AtomicLong m_weightedAverageCount = new AtomicLong(0);
	/**
	 * The ascending comparator orders slave batches before they are processed; the descending one
	 * orders the sorted lists handed out by the getters.
	 */
	public IEventComparator m_AscComparator = new IEventComparator(false);
	public IEventComparator m_DescComparator = new IEventComparator(true);

	/**
	 * Close mask to the STime, minus 1000, of the last event processed with that mask; acknowledge
	 * then skips active events older than the stored value.
	 */
	protected Map<String, Long> processedAKeys = new ConcurrentHashMap<>(1000, 0.9f, 100);

	/**
	 * Shares the annotation queue map and is submitted to the server thread pool by saveDBdata.
	 */
	protected AnnotationInsertTask m_annInsTask = new AnnotationInsertTask(m_DBannotations);

	/**
	 * May be null; init and cleanAll set it from Cube.getInstance, and every use checks it for
	 * null first.
	 */
	protected Cube m_cube = null;

	/**
	 * With init false the maps stay empty and no file or database read happens until init is
	 * called.
	 */
	public EventOperations(ServerEngine se, DB db, boolean init) {
		m_serverEngine = se;
		m_clientCacheMgr = new GUIClientProxyMgr(m_serverEngine.getForwardManager());
		m_db = db;
		if (init) {
			init();
		}
	}

	public void init() {
		m_cube = Cube.getInstance();
		long start = System.currentTimeMillis();
		Map<String, SEventFwd> idToDelete = new HashMap<>();
		// Events left over from failed writes are restored from file, put back into the in-memory
		// map for their state, and their IDs collected.
		m_failedToInsertOrUpdate = m_db.loadFromFile();
		for (SEventFwd sef : m_failedToInsertOrUpdate) {
			idToDelete.put(sef.getID(), sef);
			// '-' means active and 'O' or 'A' means closed; events in any other state, such as
			// 'D', are only collected for deletion.
			switch (sef.getState()) {
			case '-':
				this.putActiveOrInsertedAsClosed(sef);
				continue;
			case 'O':
			case 'A':
				m_closed.put(sef.getID(), sef);
				continue;
			default:
				continue;
			}
		}
		// Runs before readActiveMessages, which fills the same active map that already holds the
		// restored '-' events.
		m_db.deleteInDBSpecial(idToDelete);
		m_db.readActiveMessages(m_serverEngine.getForwardManager(), this, m_activeAndInsertedAsClosed);
		// The cube is fed from every entry in the active map, restored events included, after the
		// database read.
		for (SEventFwd sef : m_activeAndInsertedAsClosed.values()) {
			if (m_cube != null)
				m_cube.processIncoming(sef);
		}
		RTLogger.print(5, "**KeysSize " + m_msgkeys.size() + " **ActiveInd " + getActiveMessagesCount());
		RTLogger.print(3, "EvReadActiveDBTime=" + (System.currentTimeMillis() - start));

		start = System.currentTimeMillis();
		// The current closed map, already holding restored 'O' and 'A' events, is passed in and
		// replaced by the map that comes back.
		m_closed = m_db.readAcknowledgedMessages(m_serverEngine.getForwardManager(), this, m_closed);
		RTLogger.print(3, "EvReadAcknDBTime=" + (System.currentTimeMillis() - start));
	}

	@Override
	public boolean isAvailable() {
		// Only when the DB is marked down is it probed; success calls dBup, which sets the flag
		// and posts an event, while any exception is swallowed and the flag stays false.
		if (!m_DBConnectionOK.get()) {
			try {
				if (m_db.isOnline()) {
					dBup();
				}
			} catch (DBException e) {
				// ignore
			} catch (Throwable t) {
				// ignore
			}
		}
		return m_DBConnectionOK.get();
	}

	public void setForwardManager(ForwardManager fm) {
		m_clientCacheMgr.setForwardManager(fm);
	}

	/**
	 * ch is the change in a host's event count: 1 when an event is added and -1 when it is
	 * removed. For ch 0 or more the event's key is registered unless skipMsgKey is set.
	 */
	public void changeMonHosts(int ch, SEventFwd se, boolean skipMsgKey) {
		if (ch >= 0 && !skipMsgKey)
			m_msgkeys.put(se.getKeyInternal(), se.getID());

		String node = se.getNode();
		// Events with no node, or already marked out of license, are not counted.
		if (node == null || node.length() == 0 || node.equals(OUT_OF_LICENSE)) {
			return;
		}

		// External Hosts are not Controlled by license
		if (se.getSrv() != null && se.getSrv().length() > 0) {
			// For events from another server only a positive ch can trigger external host
			// detection, and host counts are never touched.
			if (ch > 0) {
				detectExternalHosts(se, se.getT1(), true);
			}
			// Information from Master server doesn't touch License
			return;
		}

		boolean detectExtHost = licenseHost(ch, se);
		if (detectExtHost) {
			detectExternalHosts(se, se.getT1(), false);
		}

	}

	/**
	 * Returns true only when a host is licensed for the first time. Example: host absent and ch 1
	 * with no free license gives node OUT_OF_LICENSE and severity 0; with a free license the count
	 * becomes 1. With count 2 and ch -1 the count becomes 1; with count 1 and ch -1 the host is
	 * removed and its license released.
	 */
	boolean licenseHost(int ch, SEventFwd se) {
		boolean detectExtHost = false;
		m_monitoredHostsLock.writeLock().lock();
		try {
			Integer l = (Integer) m_monitoredHosts.get(se.getNode());
			if (l == null) {
				if (ch > 0) {
					if (m_serverEngine.getFreeLicenseHostObjects() <= 0) {
						se.setNode(OUT_OF_LICENSE);
						// Set Informational severity
						se.setSeverity(0);
					} else {
						m_monitoredHosts.put(se.getNode(), 1);
						m_serverEngine.registerHostAsLicensed();
						detectExtHost = true;
					}
				}
			} else {
				int res = l.intValue() + ch;
				if (ch < 0 && res == 0) {
					m_monitoredHosts.remove(se.getNode());
					m_serverEngine.unregisterHostFromLicensed();
				} else {
					m_monitoredHosts.put(se.getNode(), res);
				}
			}
		} finally {
			m_monitoredHostsLock.writeLock().unlock();
		}
		return detectExtHost;
	}

	@Override
	public void submitNewMessage(List<SEventFwd> messages, AgentCard ac) {
		// The start time is taken once, so the recorded times cover the whole batch up to each
		// event.
		long tstart = System.currentTimeMillis();
		submitNewMessage(messages, ac, tstart);
	}

	protected void submitNewMessage(List<SEventFwd> messages, AgentCard ac, long tstart) {
		int size = messages.size();
		SEventFwd event = null;
		for (SEventFwd message : messages) {
			event = message;
			String mid = event.getID();
			// Events whose ID is already known, or that arrive in state 'D', are dropped, but they
			// still count in the size used for the average.
			if (getEvent(mid) == null && 'D' != event.getState()) {
				HashCode hash = event.getKeyInternal();
				submitNewMessage(event, ac, hash);
				// Stores the time from batch start, so after the loop the last value is the time
				// for the whole batch.
				saveMaximumProcessingTime(System.currentTimeMillis() - tstart);
			} else {
				if (RTLogger.getCurrentLevel() >= 5)
					RTLogger.print(5, "drop " + mid);
			}
		}
		setAverageProcessingTime(size, System.currentTimeMillis() - tstart);
		if (RTLogger.getCurrentLevel() >= 6) {
			RTLogger.print(6, "Active message count = " + getActiveMessagesCount());
		}
	}

	/**
	 * Takes an active event from a primary server without closing, deduplication or host counting.
	 * Its key is registered, and the close-mask time mark is set so later acknowledge calls for
	 * the same mask skip active events older than this one. Any closed copy is dropped.
	 */
	public void submitFromPrimaryActive(SEventFwd sef, String serverName) {
		sef.setSrv(serverName);
		sef.setSrvType(PRIME);
		HashCode hash = sef.getKeyInternal();
		m_msgkeys.put(hash, sef.getID());
		processedAKeys.put(sef.getCloseMask(), sef.getSTime() - 1000);
		m_activeAndInsertedAsClosed.put(sef.getID(), sef);
		SEventFwd closed = m_closed.remove(sef.getID());
		markToInsertOrUpdateInDB(sef);
		executorService.submit(() -> {
			getClientProxyMgr().addToClientCachesNoForwardAction(sef);
		});
	}

	/**
	 * The closed counterpart: the event replaces any active copy, is queued for the DB, and
	 * reaches clients without a forward action.
	 */
	public void submitFromPrimaryClosed(SEventFwd sef, String serverName) {
		sef.setSrv(serverName);
		sef.setSrvType(PRIME);
		m_closed.put(sef.getID(), sef);
		SEventFwd active = m_activeAndInsertedAsClosed.remove(sef.getID());
		markToInsertOrUpdateInDB(sef);
		executorService.submit(() -> {
			getClientProxyMgr().addToClientCachesNoForwardAction(sef);
		});
	}

	@Override
	public void submitFwdMessage(List<SEventFwd> messages, SlaveServerCard ssc) {
		// In scenarios 0 and 1 the IDs of events that were closed here are sent back to the slave
		// with ACKN_MSG.
		boolean closeOnSlave = (ssc.getScenario() <= 1);
		messages.sort(m_AscComparator);

		List<String> ids = new LinkedList<>();
		for (SEventFwd event : messages) {
			// In scenario 3 the slave card keeps a top time. An unknown event older than it is
			// skipped, while a known event is still processed.
			if (ssc.getScenario() == 3) {
				if (ssc.getTopTime() > event.getSTime() && getEvent(event.getID()) == null) {
					continue;
				}
				ssc.compareAndSetTopTime(event.getSTime());
			}
			boolean isClosed = submitFwdMessage(event);
			if (closeOnSlave && isClosed) {
				ids.add(event.getID());
			}
		}

		try {
			if (ids.size() > 0) {
				try {
					// A failure here is ignored, and the events stay closed locally.
					ssc.getServerClient().<String>start("ACKN_MSG", null, ids.toArray(new String[0]));
				} catch (Throwable t) {
					// ignore
				}
			}

		} catch (DBException e) {
			throw e;
		} finally {
			if (RTLogger.getCurrentLevel() >= 6) {
				RTLogger.print(6, "Active message count = " + getActiveMessagesCount());
			}
		}
	}

	/**
	 * Set-deleted entries still waiting in an insert, update, duplicate or close queue are held
	 * back this round. Their archive runs only after their pending write. Each map is read under
	 * its own lock.
	 */
	protected Map<String, SEventFwd> setDeletedSnapshot() {
		Map<String, SEventFwd> setDeletedSnapshot;
		synchronized (m_DBsetDeleted) {
			// Copied under the lock so the other queues can be subtracted and the archive run
			// without holding m_DBsetDeleted.
			setDeletedSnapshot = new LinkedHashMap<>(m_DBsetDeleted);
		}
		synchronized (m_DBnewORupdate) {
			setDeletedSnapshot.keySet().removeAll(m_DBnewORupdate.keySet());
		}
		synchronized (m_DBnewORupdateEXT) {
			setDeletedSnapshot.keySet().removeAll(m_DBnewORupdateEXT.keySet());
		}
		synchronized (m_DBacknByNewMsg) {
			setDeletedSnapshot.keySet().removeAll(m_DBacknByNewMsg.keySet());
		}
		synchronized (m_DBUpdateDuplicateCounts) {
			setDeletedSnapshot.keySet().removeAll(m_DBUpdateDuplicateCounts.keySet());
		}
		return setDeletedSnapshot;
	}

	public synchronized void saveDBdata() {
		// The snapshot is taken before any queue is written, so a set-deleted entry that was still
		// pending elsewhere waits for a later save, after its write.
		Map<String, SEventFwd> setDeletedSnapshot = setDeletedSnapshot();

		int ll = 6;
		if (m_DBnewORupdate.size() > 0) {
			if (RTLogger.getCurrentLevel() >= ll)
				RTLogger.print(ll, "Save DB Active " + m_DBnewORupdate.size());
			// The returned map goes into the EXT queue, which the next block writes during the
			// same call.
			Map<String, SEventFwd> toExtProcessing = m_db.saveEvents(m_DBnewORupdate);

			markAsNewEXTInDB(toExtProcessing);
			if (RTLogger.getCurrentLevel() >= ll)
				RTLogger.print(ll, "Save DB Active done");
		}
		if (m_DBnewORupdateEXT.size() > 0) {
			if (RTLogger.getCurrentLevel() >= ll)
				RTLogger.print(ll, "Save DB ActiveExt " + m_DBnewORupdateEXT.size());
			m_db.saveEventsExt(m_DBnewORupdateEXT);
			if (RTLogger.getCurrentLevel() >= ll)
				RTLogger.print(ll, "Save DB ActiveExt done");
		}

		if (m_DBUpdateDuplicateCounts.size() > 0) {
			if (RTLogger.getCurrentLevel() >= ll)
				RTLogger.print(ll, "Save DB dupl " + m_DBUpdateDuplicateCounts.size());
			m_db.updateActiveDuplicates(m_DBUpdateDuplicateCounts);
			if (RTLogger.getCurrentLevel() >= ll)
				RTLogger.print(ll, "Save DB dupl done");
		}
		if (m_DBacknByNewMsg.size() > 0) {
			if (RTLogger.getCurrentLevel() >= ll)
				RTLogger.print(ll, "Save DB Closed " + m_DBacknByNewMsg.size());
			m_db.acknowledgeMessagesByMsg(m_DBacknByNewMsg);
			if (RTLogger.getCurrentLevel() >= ll)
				RTLogger.print(ll, "Save DB Closed done");
		}
		if (setDeletedSnapshot.size() > 0) {
			if (RTLogger.getCurrentLevel() >= ll)
				RTLogger.print(ll, "Save DB set Deleted " + setDeletedSnapshot.size());
			// Entries are taken out of the queue while they are archived, so a concurrent
			// markToSetDeleted for the same ID is kept as a separate entry.
			synchronized (m_DBsetDeleted) {
				m_DBsetDeleted.keySet().removeAll(setDeletedSnapshot.keySet());
			}
			try {
				m_db.archiveInDB(setDeletedSnapshot);
				if (RTLogger.getCurrentLevel() >= ll)
					RTLogger.print(ll, "Save DB set Deleted done");
			} finally {
				// Whatever is still in the snapshot after archiveInDB, including all of it when
				// archiveInDB throws, is put back for the next save.
				if (setDeletedSnapshot.size() > 0)
					synchronized (m_DBsetDeleted) {
						m_DBsetDeleted.putAll(setDeletedSnapshot);
					}
			}

		}
		if (m_DBOnlyDeleteNOArchive.size() > 0) {
			if (RTLogger.getCurrentLevel() >= ll)
				RTLogger.print(ll, "Save DB Delete(proxy0) " + m_DBOnlyDeleteNOArchive.size());

			m_db.deleteInDB(m_DBOnlyDeleteNOArchive);
			if (RTLogger.getCurrentLevel() >= ll)
				RTLogger.print(ll, "Save DB Delete(proxy0) done");
		}

		// Save messages that unsuccessfully insert or update in DB
		if (m_failedToInsertOrUpdate.size() > 0 || m_failedToInsertOrUpdateSAVETrigger.get()) {
			// Runs when events are waiting or the trigger is set, and both are handed to
			// tryInsertEvent.
			m_db.tryInsertEvent(m_failedToInsertOrUpdate, m_failedToInsertOrUpdateSAVETrigger);
		}

		// The task is submitted only when its static lock is not write-locked; otherwise the
		// annotations wait for a later save.
		if (m_DBannotations.size() > 0 && !AnnotationInsertTask.m_lock.isWriteLocked()) {
			ServerThreadPool.getInstance().submit(m_annInsTask);
		}
	}

	/**
	 * Only the first failure after a good state posts an event. A null exception is replaced so
	 * the message text still has a cause.
	 */
	void dBdown(DBException dbe) {
		if (m_DBConnectionOK.compareAndSet(true, false)) {
			if (dbe == null)
				dbe = new DBException("Can't connect");
			SEventFwd sm = SMessage.createMessage(5, 1, "BOOM_SERVER", "DB", "RUNTIME",
					"DB Error: " + dbe.getMessage());
			sm.setKey(KEY_DB_DOWN);
			sm.setCloseMask(CLOSEKEY_DB_DOWN);
			submitNewMessageInternal(sm);
		}
	}

	void dBup() {
		// Mirrors dBdown: only the switch from down to up posts the online event.
		if (m_DBConnectionOK.compareAndSet(false, true)) {
			SEventFwd sm = SMessage.createMessage(1, 1, "BOOM_SERVER", "DB", "RUNTIME",
					SERVER_DB_IS_ONLINE);
			sm.setKey(KEY_DB_UP);
			sm.setCloseMask(CLOSEKEY_DB_DOWN);
			submitNewMessageInternal(sm);
		}
	}

	@Override
	public void setAnnotationFlag(String messageID) {
		// Unknown IDs are only logged; known events get the flag, and clients are told through the
		// executor.
		SEventFwd se = getEvent(messageID);
		if (se != null) {
			se.setAnnotationFlag(true);
			executorService.submit(() -> {
				getClientProxyMgr().addUpdatedToClients(se);
			});
		} else {
			RTLogger.print(5, "Set annotation flag impossible for msg=" + messageID);
		}
	}

	/**
	 * Counts every entry in the active map, including events inserted with a closed state.
	 */
	public int getActiveMessagesCount() {
		return m_activeAndInsertedAsClosed.size();
	}

	public int getClosedMessagesCount() {
		return m_closed.size();
	}

	public int getMessagesCount() {
		return getActiveMessagesCount() + getClosedMessagesCount();
	}

	@Override
	public void submitNewMessageInternal(com.britevio.shared.SEventFwd mv) {
		String mid = mv.getID();
		if (getEvent(mid) == null && 'D' != mv.getState()) {
			mv.setNode(ServerEngine.getInstance().getHostnameResolver().getNameForAlias(mv.getNode(), null));
			String monKey = mv.getKeyConfigured();
			String UUIDdupl = null;
			HashCode hash = mv.getKeyInternal();

			// inProcessing works as a lock per key hash: a second event with the same hash yields
			// until the first one's finally block removes the entry.
			while (inProcessing.putIfAbsent(hash, mv) != null)
				Thread.yield();
			try {
				// Remove close indication by full match
				UUIDdupl = acknowledge(mv, hash, (long) -1);
				// With an empty configured key the event is always stored as new, even when
				// acknowledge returned a duplicate ID.
				if (monKey.length() == 0) {
					setNew(mv);
					if (mv.getAutoActionFlag() && mv.getAA_DuplicateTrigger() == 0)
						startAA(mv, null);
					executorService.submit(() -> {
						getClientProxyMgr().addToClientCaches(mv);
					});
				} else {
					// A keyed event becomes a duplicate only when acknowledge found an active
					// event with the same hash; auto actions start here only for new events with a
					// duplicate trigger of 0.
					if (UUIDdupl == null) {
						setNew(mv);
						if (mv.getAutoActionFlag() && mv.getAA_DuplicateTrigger() == 0)
							startAA(mv, null);
						executorService.submit(() -> {
							getClientProxyMgr().addToClientCaches(mv);
						});
					} else {
						// Event is duplicate.
						setDuplicate(mv, UUIDdupl);
					}
				}
			} finally {
				inProcessing.remove(hash);
			}
		} else {
			RTLogger.print(5, "drop " + mid);
		}
	}

	/*
	 * Returns true if message is closed
	 */
	protected boolean submitFwdMessage(SEventFwd mv) {
		boolean isClosed = false;
		if ('D' == mv.getState()) {
			// Ignore if message is received in deleted state
			return isClosed;
		}

		String mid = mv.getID();
		SEventFwd old = getEvent(mid);
		if (old != null) {
			// message should go to closed
			if (old.getState() != mv.getState() && getActive(mid) == null)
				isClosed = true;
			updateFwd(mv, true);
		} else {
			// Unknown forwarded events are stored directly, with no close-mask matching or
			// deduplication.
			setNew(mv);
			executorService.submit(() -> {
				getClientProxyMgr().addToClientCaches(mv);
			});
		}
		return isClosed;
	}

	/**
	 * Key hash to the event currently being processed for that hash; see the spin loops in both
	 * submit paths.
	 */
	ConcurrentHashMap<HashCode, SEventFwd> inProcessing = new ConcurrentHashMap<>();

	protected void submitNewMessage(SEventFwd mv, AgentCard ac, HashCode hash) {
		if (getEvent(mv.getID()) == null && 'D' != mv.getState()) {
			// The agent ID, when a card is given, is passed to the alias lookup.
			mv.setNode(ServerEngine.getInstance().getHostnameResolver().getNameForAlias(mv.getNode(),
					ac == null ? null : ac.getAgentID()));
			String UUIDdupl = null;

			while (inProcessing.putIfAbsent(hash, mv) != null)
				Thread.yield();
			try {
				String closeMask = mv.getCloseMask();
				// The first event with a mask finds no time mark, gets null, and tests all active
				// events. Example: an event with STime 50000 stores 49000, and the next event with
				// the same mask only tests active events with STime of at least 49000.
				UUIDdupl = acknowledge(mv, hash, processedAKeys.get(closeMask));
				processedAKeys.put(closeMask, mv.getSTime() - 1000);

				if (UUIDdupl == null) {
					setNew(mv);
					if (mv.getAutoActionFlag() && mv.getAA_DuplicateTrigger() == 0)
						startAA(mv, ac);
					executorService.submit(() -> {
						getClientProxyMgr().addToClientCaches(mv);
					});
				} else {
					// Event is duplicate.
					// Event in close mask can be moved to another group and active indication be
					// archived earlier
					int dupl = setDuplicate(mv, UUIDdupl);
					// The auto action fires when the returned count equals the trigger, for
					// example on the third duplicate for trigger 3. A count of 0 means
					// setDuplicate stored the event as new, so the action runs on the event
					// itself; otherwise it runs on the active original.
					if (mv.getAutoActionFlag() && dupl == mv.getAA_DuplicateTrigger()) {
						SEventFwd eOld = dupl == 0 ? mv : getActive(UUIDdupl);
						if (eOld != null)
							startAA(eOld, ac);
					}
				}
			} finally {
				inProcessing.remove(hash);
			}
		} else {
			RTLogger.print(5, "drop " + mv.getID());
		}
	}

	private void detectExternalHosts(SEventFwd mv, String agentID, boolean slaveIndication) {
		// Events from slaves are checked when either property is on; other events only when the
		// general property is on.
		if ((slaveIndication && m_serverEngine.getServerProps().getAutoDetectExternalHostsFromSlaves())
				|| m_serverEngine.getServerProps().getAutoDetectExternalHosts()) {
			boolean equalsHostAndAgentHost = false;
			try {
				// An exception here, such as a missing agent node, leaves the flag false, so the
				// host is treated as different from the agent host and is added.
				equalsHostAndAgentHost = mv.getAgentNode().equalsIgnoreCase(mv.getNode());
			} catch (Throwable t) {
				// ignore
			}
			if (!equalsHostAndAgentHost)
				m_serverEngine.getAgentRepository().addExternalHost(mv.getNode(), agentID);
		}
	}

	/**
	 * The last value is always stored; the maximum is only raised, and resetMaxProcessingTime
	 * clears it.
	 */
	protected void saveMaximumProcessingTime(long delta) {
		m_timeProcessing.set(delta);
		if (delta > m_maxTimeProcessing.get()) {
			m_maxTimeProcessing.set(delta);
		}
	}

	protected void setAverageProcessingTime(int count, long deltaTime) {
		long wac = m_weightedAverageCount.get();
		if (count > 0) {
			// deltaTime is the whole batch time, so the mean is per event. Example: mean 10 over 4
			// events, then 2 events in 30 ms gives (40 + 30) / 6 = 11.67. A count of 0 changes
			// nothing.
			m_weightedAverage = ((m_weightedAverage * wac) + deltaTime) / (wac + count);
			m_weightedAverageCount.getAndAdd(count);
		}
	}

	protected void startAA(IEvent mv, AgentCard ac) {
		try {
			// The auto action node picks the target: the server itself, a server internal action,
			// a connected agent card with that ID, all local agent cards for that node, or, when
			// the node is empty, the card of the submitting agent.
			String agentID = mv.getAutoActionNode().trim();
			String mid2 = mv.getID();
			if (agentID.length() > 0) {
				if (agentID.equals("BOOM_SERVER")) {
					// Local action
					com.britevio.server.ServerActionsManager.getInstance().schedule(
							new com.britevio.server.AutoActionLocalJob(mv.getAutoAction(), mid2, mv.getAutoActionTimeout()));
				} else if (agentID.startsWith("BOOM_SERVER_IA")
						|| agentID.startsWith("BOOM_SERVER_IA")) {
					// Server's Internal Action
					com.britevio.server.ServerActionsManager.getInstance().schedule(new com.britevio.server.AutoActionServerAction(
							mv.getAutoAction(), mid2, mv.getAutoActionTimeout()));
				} else {
					
					AgentCard acForAction = m_serverEngine.getAgentRepository().getLocalAgentCard(agentID,false);
					if (acForAction != null) {
						//Specified agentID is connected with Master Server.
						RemoteAction ra = new RemoteAction(acForAction, mv.getAutoAction(), mid2,
								mv.getAutoActionTimeout());
						acForAction.scheduleTask(ra);
					} else {
						List<AgentCard> list = ServerEngine.getInstance().getAgentRepository()
								.getLocalAgentCards(mv.getAutoActionNode());
						if (list.size() > 0) {
							// Use Agent IDs connected with master server
							for (AgentCard acS : list) {
								RemoteAction ra = new RemoteAction(acS, mv.getAutoAction(), mid2,
										mv.getAutoActionTimeout());
								acS.scheduleTask(ra);
							}
						} else {
							// report error
							Annotation ann = new Annotation(
									"Remote action can't be processed on unknown Agent:" + agentID,
									System.currentTimeMillis(), "AAF");
							// With no agent to run it, the action is recorded as an AAF annotation
							// and the event is flagged, so the failure shows on clients.
							markToSaveAnnotations(mid2, ann);
							if (RTLogger.getCurrentLevel() >= 5)
								RTLogger.print(5, "Remote action finished for message ID:" + mid2 + " AAF");
							setAnnotationFlag(mid2);
						}
					}
				}
			} else {
				if (ac == null)
					throw new RuntimeException("Agent card is not specified or not found");
				RemoteAction ra = new RemoteAction(ac, mv.getAutoAction(), mid2, mv.getAutoActionTimeout());
				ac.scheduleTask(ra);
			}
		} catch (Throwable e) {
			Annotation ann = new Annotation("Remote action failed. Exception:\n" + e.getMessage(),
					System.currentTimeMillis(), "AAF");
			markToSaveAnnotations(mv.getID(), ann);
			if (RTLogger.getCurrentLevel() >= 5)
				RTLogger.print(5, "Remote action failed for message ID:" + mv.getID() + " AAF", e);
			setAnnotationFlag(mv.getID());
		}
	}

	/**
	 * Returns the ID of an active event with the same key hash and closes every active event whose
	 * configured key matches this event's close mask. maxSTime, when above zero, skips active
	 * events older than it.
	 */
	protected String acknowledge(IEvent mv, HashCode hash, Long maxSTime) {
		String ackkey = mv.getCloseMask();
		String duplicateUUID = null;

		char testCH = '*';
		int pos = -1;
		char testCHrandom = '*';
		int posRandom = -1;
		char testCH1 = '*';
		int pos1 = -1;
		PatternB patternB = null;

		duplicateUUID = getDuplicateID(mv, hash);
		// With a close mask of at most one character nothing is closed, and the duplicate ID is
		// returned only when deduplication is on.
		if (ackkey == null || ackkey.length() <= 1) {
			if (!mv.getDeduplication()) {
				if (RTLogger.getCurrentLevel() >= 6)
					RTLogger.print(6, "DD skipped. " + mv.getDeduplication());
				return null;
			}
			return duplicateUUID;
		}

		try {
			patternB = PatternB.getPattern(ackkey);
			Pattern p = patternB.getPattern();
			// pattern as QUOTE(key)
			String pattern = p.pattern();
			// NPE can't be
			if (pattern.startsWith("\\Q")) {
				int post = pattern.indexOf("\\E");
				testCH = pattern.charAt(post - 1);
				pos = post - 3;
				if (pos > 0) {
					pos1 = 0;
					testCH1 = pattern.charAt(2);
					if (pos > 2) {
						posRandom = pos / 2;
						testCHrandom = pattern.charAt(posRandom + 2);
					}
				}
			}
		} catch (Throwable e) {
			RTLogger.print(2, "CLOSE KEY compilation failed: " + e.getMessage());
		}
		if (patternB != null) {
			Iterator<Map.Entry<String, SEventFwd>> it = m_activeAndInsertedAsClosed.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, SEventFwd> en = it.next();
				SEventFwd e = en.getValue();
				if (maxSTime != null && maxSTime > 0 && e.getSTime() < maxSTime) {
					continue;
				}
				String key = e.getKeyConfigured();
				int len = key.length();
				if (len == 0)
					continue;

				if ((pos > -1 && (len < pos + 1 || key.charAt(pos) != testCH)) ||

						(pos1 == 0 && key.charAt(pos1) != testCH1) ||

						(posRandom > 0 && (len < posRandom + 1 || key.charAt(posRandom) != testCHrandom)))
					continue;

				// Now we can start CK matching
				long start = System.currentTimeMillis();
				PatternMatchResult matchesR = PatternMatcherThread.match(patternB, key);
				if (matchesR != null && matchesR.isMatch()) {
					long delta = System.currentTimeMillis() - start;
					if (m_weightedAverage > 0 && delta > m_weightedAverage * 2) {
						StringBuffer sb = new StringBuffer();
						sb.append("CK: ").append(ackkey).append(' ').append(delta).append("ms");
						RTLogger.print(2, sb);
					}
					// Has to avoid setting Acknowledged duplicate message
					if (!e.getID().equals(duplicateUUID))
						synchronized (e) {
							if (e.getState() != 'A') {
								e.setAnnotationClosedByMessage(mv.getID());
								if (m_cube != null)
									m_cube.processOutgoing(e);
								// The iterator is passed so the entry is removed through it while
								// the loop is still running.
								setAcknowledged(e, it, 'A', hash);
							}
						}
				}
			}
		}
		return duplicateUUID;
	}

	/**
	 * Closes every active event whose key matches sef's close mask and whose STime is not later
	 * than sef's. It uses the same character pre-checks as acknowledge but has no duplicate
	 * exclusion or time mark, and a failure to build the pattern ends the call without closing
	 * anything.
	 */
	public void acknowledgeLastBeforeOutage(SEventFwd sef) {
		HashCode hash = sef.getKeyInternal();
		PatternB patternB = null;
		char testCH = '*';
		int pos = -1;
		char testCHrandom = '*';
		int posRandom = -1;
		char testCH1 = '*';
		int pos1 = -1;

		try {
			patternB = PatternB.getPattern(sef.getCloseMask());
			Pattern p = patternB.getPattern();
			// pattern as QUOTE(key)
			String pattern = p.pattern();
			// NPE can't be
			if (pattern.startsWith("\\Q")) {
				int post = pattern.indexOf("\\E");
				testCH = pattern.charAt(post - 1);
				pos = post - 3;
				if (pos > 0) {
					pos1 = 0;
					testCH1 = pattern.charAt(2);
					if (pos > 2) {
						posRandom = pos / 2;
						testCHrandom = pattern.charAt(posRandom + 2);
					}
				}
			}
		} catch (Throwable e) {
			RTLogger.print(2, "CLOSE KEY compilation failed: " + e.getMessage());
		}

		if (patternB == null)
			return;

		Iterator<Map.Entry<String, SEventFwd>> it = m_activeAndInsertedAsClosed.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, SEventFwd> en = it.next();
			SEventFwd e = en.getValue();
			String key = e.getKeyConfigured();

			if (e.getSTime() > sef.getSTime())
				continue;

			int len = key.length();
			if (len == 0)
				continue;

			if ((pos > -1 && (len < pos + 1 || key.charAt(pos) != testCH)) ||

					(pos1 == 0 && key.charAt(pos1) != testCH1) ||

					(posRandom > 0 && (len < posRandom + 1 || key.charAt(posRandom) != testCHrandom)))
				continue;

			// Now we can start CK matching
			long start = System.currentTimeMillis();
			PatternMatchResult matchesR = PatternMatcherThread.match(patternB, key);
			if (matchesR != null && matchesR.isMatch()) {
				long delta = System.currentTimeMillis() - start;
				if (m_weightedAverage > 0 && delta > m_weightedAverage * 2) {
					StringBuffer sb = new StringBuffer();
					sb.append("CK: ").append(sef.getCloseMask()).append(' ').append(delta).append("ms");
					RTLogger.print(2, sb);
				}
				e.setAnnotationClosedByMessage(sef.getID());
				if (m_cube != null)
					m_cube.processOutgoing(e);
				setAcknowledged(e, it, 'A', hash);
			}
		}
		return;
	}

	/**
	 * A hash pointing to an ID that is no longer active is removed, and null is returned.
	 */
	protected String getDuplicateID(IEvent mv, HashCode hash) {
		String oldid = m_msgkeys.get(hash);
		if (oldid != null && getActive(oldid) == null) {
			m_msgkeys.remove(hash);
			oldid = null;
		}
		return oldid;
	}

	/*
	 * Remove by ID from GUI ONLY
	 */
	@Deprecated
	@Override
	public void acknowledge2(List<String> messageIDs, String operator) {
		// Mark events as closed in DB
		for (String id : messageIDs) {
			SEventFwd se = getEvent(id);
			if (se != null) {
				se.setAnnotationClosedByUser(operator);
				// Closures are queued while the events can still be found, before removeAndUpdate
				// moves them.
				markAcknByNewMsg(se);
			}
		}

		removeAndUpdate(messageIDs);

		if (RTLogger.getCurrentLevel() >= 5)
			RTLogger.print(5, "Messages marked to close in DB: " + messageIDs.size());
	}

	/**
	 * Uses state 'O', for which setAcknowledged neither removes the entry nor queues a closure,
	 * because this method and its caller already do both. Clients are told about every given ID,
	 * and the input size is returned rather than the number removed.
	 */
	protected int removeAndUpdate(List<String> messageIDs) {
		int sizeOrig = messageIDs.size();
		for (String id : messageIDs) {
			SEventFwd e = getActive(id);
			if (e != null) {
				m_activeAndInsertedAsClosed.remove(id);
				if (m_cube != null)
					m_cube.processOutgoing(e);
				setAcknowledged(e, null, 'O', null);
			}
		}
		getClientProxyMgr().addDeletedToClients(messageIDs);
		return sizeOrig;
	}

	@Override
	public void acknowledgeFwd(String ID, char state, String t9Attr) {
		SEventFwd e = getActive(ID);
		// An ID that is not active but is closed is sent to clients as deleted again; an unknown
		// ID does nothing.
		if (e == null) {
			SEventFwd closed = m_closed.get(ID);
			if (closed != null)
				getClientProxyMgr().addDeletedToClients(closed);
			return;
		}

		SEventFwd exist = m_activeAndInsertedAsClosed.remove(e.getID());
		// The cube sees the event leave only if this call really removed it from the map.
		if (exist != null && m_cube != null)
			m_cube.processOutgoing(e);
		e.setState(state);
		if (t9Attr != null)
			e.setT9(t9Attr);
		m_closed.put(e.getID(), e);
		getClientProxyMgr().addDeletedToClients(e);
		markAcknByNewMsg(e);
		HashCode hash = e.getKeyInternal();
		// Removing the hash means later events with the same key are no longer counted as
		// duplicates of this one.
		m_msgkeys.remove(hash);
	}

	@Override
	public void acknowledgeFwd(List<SEventFwd> list, SlaveServerCard ssc) {
		list.sort(m_AscComparator);
		Iterator<SEventFwd> it = list.iterator();
		List<String> ids = new LinkedList<>();
		List<SEventFwd> newEvents = new LinkedList<>();
		while (it.hasNext()) {
			SEventFwd eA = it.next();
			SEventFwd old = getActive(eA.getID());
			if (old != null) {
				// set attributes visible on GUI
				old.setAnnotationFlag(eA.getAnnotationFlag());
				old.setDuplicate(eA.getDuplicates());
				acknowledgeFwd(eA.getID(), eA.getState(), eA.getT9());
				continue;
			}

			String server = eA.getSrv();
			if (!eA.getSrvtype().equals(BM.PRODUCT_lowercase)) {
				server = eA.getSrvtype();
			}
			// optimize it ... can be combined with active
			old = m_closed.get(eA.getID());
			if (old == null) {
				// In scenario 3 an unknown event older than the slave's top time is skipped
				// entirely, so it is not put into the closed map either.
				if (ssc.getScenario() == 3) {
					if (ssc.getTopTime() > eA.getSTime())
						continue;
					ssc.compareAndSetTopTime(eA.getSTime());
				}
				newEvents.add(eA);
				ids.add(eA.getID());
			}
			m_closed.put(eA.getID(), eA);
		}

		markToInsertOrUpdateInDB(newEvents);

		executorService.submit(() -> {
			getClientProxyMgr().addToClientCaches(newEvents);
			getClientProxyMgr().addDeletedToClients(ids);
		});
	}

	/**
	 * Replaces the stored copy with e and returns e's ID when neither map holds it. For slave
	 * updates local attributes come back from the stored copy; severity keeps e's value only when
	 * e's is negative and the old one is not. Example: e -3 and old 2 keeps -3, e 4 and old 2
	 * gives 2.
	 */
	protected String updateFwd(SEventFwd e, boolean fromSlave) {
		String unknownID = null;
		SEventFwd old = m_activeAndInsertedAsClosed.get(e.getID());
		if (old != null) {
			if (fromSlave) {
				e.setT5(old.getT5());
				e.setT6(old.getT6());
				e.setT7(old.getT7());
				e.setT8(old.getT8());
				e.setT10(old.getT10());

				// Recover attributes after server failover
				e.setAgentNode(old.getAgentNode());
				e.setNode(old.getNode());
				e.setApplication(old.getApplication());
				e.setGroup(old.getGroup());
				e.setObject(old.getObject());
				if (e.getSeverityInt() >= 0 || old.getSeverityInt() < 0)
					e.setSeverity(old.getSeverityInt());
				e.setKey(old.getKeyConfigured());
				e.setText(old.getText());
			}
			// Prevent state Change from UI. Closure is performed from other place
			e.setState(old.getState());
			putActiveOrInsertedAsClosed(e);

			// Clients hear of slave updates only when the new copy differs from the stored one.
			if (!fromSlave || (fromSlave && !SEventFwdCompare.isEqual(e, old))) {
				executorService.submit(() -> {
					getClientProxyMgr().addUpdatedToClients(e);
				});
			}
		} else {
			old = m_closed.get(e.getID());
			if (old != null) {
				if (fromSlave) {
					e.setT5(old.getT5());
					e.setT6(old.getT6());
					e.setT7(old.getT7());
					e.setT8(old.getT8());
					e.setT10(old.getT10());
					// Recover attributes after server failover

					e.setAgentNode(old.getAgentNode());
					e.setNode(old.getNode());
					e.setApplication(old.getApplication());
					e.setGroup(old.getGroup());
					e.setObject(old.getObject());
					if (e.getSeverityInt() >= 0 || old.getSeverityInt() < 0)
						e.setSeverity(old.getSeverityInt());
					e.setKey(old.getKeyConfigured());
					e.setText(old.getText());
				}
				e.setState(old.getState());
				m_closed.put(e.getID(), e);
				if (!fromSlave || (fromSlave && !SEventFwdCompare.isEqual(e, old))) {
					executorService.submit(() -> {
						getClientProxyMgr().addUpdatedToClients(e);
					});
				}
			} else
				unknownID = e.getID();
		}
		return unknownID;
	}

	/**
	 * Updates known events and returns the IDs of unknown ones, which are removed from the list.
	 */
	@Override
	public List<String> updateEvents(List<SEventFwd> events, boolean fromSlave) {
		List<String> ids = new LinkedList<>();
		Iterator<SEventFwd> it = events.iterator();

		while (it.hasNext()) {
			SEventFwd se = it.next();
			String unknownID = updateFwd(se, fromSlave);
			if (unknownID != null) {
				ids.add(unknownID);
				it.remove();
			}
		}
		// Runs on the caller's list after unknown events were removed from it.
		markToInsertOrUpdateInDB(events);
		return ids;
	}

	/**
	 * Events not in state '-', including those inserted as closed, are archived from memory and
	 * then added again as active with a REO annotation, a host count and cube input. All
	 * close-mask time marks are cleared first.
	 */
	@Override
	public void reopenIndi(List<String> ids, String user) {
		List<String> emulateArchive = new LinkedList<>();
		List<SEventFwd> emulateNew = new LinkedList<>();
		for (String id : ids) {
			SEventFwd old = getEvent(id);
			if (old == null)
				continue;
			if (old.getState() != '-') {
				emulateArchive.add(old.getID());
				emulateNew.add(old);
			}
		}

		updateClosed(emulateArchive);
		cleanProcessedAKeys(false);
		for (SEventFwd nse : emulateNew) {
			nse.setState('-');
			Annotation ann = new Annotation(user + "\nRe-opened", System.currentTimeMillis(), "REO");
			markToSaveAnnotations(nse.getID(), ann);
			changeMonHosts(1, nse, false);
			putActiveOrInsertedAsClosed(nse);
			if (m_cube != null)
				m_cube.processIncoming(nse);
			executorService.submit(() -> {
				getClientProxyMgr().addToClientCaches(nse);
			});
		}
		markToInsertOrUpdateInDB(emulateNew);
	}

	@Override
	public void updateEventsManual(List<SEventFwd> events, String user) {
		List<String> emulateArchive = new LinkedList<>();
		List<SEventFwd> emulateNew = new LinkedList<>();
		List<SEventFwd> update = new LinkedList<>();
		for (SEventFwd se : events) {
			SEventFwd old = getEvent(se.getID());
			if (old == null)
				continue;
			// A reopen from a manual edit is accepted only when the text is unchanged. With
			// changed text the old state is restored and the edit becomes an ordinary update.
			if (old.getState() != '-' && se.getState() == '-') {
				if (old.getText().equals(se.getText())) {
					se.setAnnotationFlag(true);
					emulateArchive.add(old.getID());
					emulateNew.add(se);
				} else {
					se.setState(old.getState());
					update.add(se);
				}
			} else
				update.add(se);
		}

		updateClosed(emulateArchive);
		cleanProcessedAKeys(false);
		// The re-opened object is the incoming copy, already set to '-' and flagged, not the
		// stored one.
		for (SEventFwd nse : emulateNew) {
			Annotation ann = new Annotation(user + "\nRe-opened", System.currentTimeMillis(), "REO");
			markToSaveAnnotations(nse.getID(), ann);
			changeMonHosts(1, nse, false);
			putActiveOrInsertedAsClosed(nse);
			if (m_cube != null)
				com.britevio.server.cube.Cube.getInstance().processIncoming(nse);

			executorService.submit(() -> {
				getClientProxyMgr().addToClientCaches(nse);
			});
		}
		markToInsertOrUpdateInDB(emulateNew);
		updateEvents(update, false);
	}

	@Override
	public void archive2(Collection<String> messageIDs, boolean deleteOnly) {
		// The queues are filled first because markToDelete and markToSetDeleted look events up
		// with getEvent, which finds nothing once updateClosed has removed them.
		if (deleteOnly)
			markToDelete(messageIDs);
		else
			markToSetDeleted(messageIDs);
		updateClosed(messageIDs);
	}

	/**
	 * Each ID is forgotten by the forward manager and removed from the closed map or else the
	 * active map, with its host count lowered. Only events removed from the active map leave the
	 * cube and reach clients as deleted; every given ID, known or not, is sent as archived.
	 */
	protected void updateClosed(Collection<String> messageIDs) {
		List<String> informUIforClosed = new LinkedList<>();
		if (messageIDs == null || messageIDs.size() == 0)
			return;
		for (String idToDelete : messageIDs) {
			if (m_serverEngine.getForwardManager() != null) {
				m_serverEngine.getForwardManager().forgetIndication(idToDelete);
			}
			SEventFwd se = m_closed.remove(idToDelete);
			if (se != null) {
				changeMonHosts(-1, se, true);
			} else {
				se = m_activeAndInsertedAsClosed.remove(idToDelete);
				if (se != null) {
					informUIforClosed.add(se.getID());
					changeMonHosts(-1, se, true);
					if (m_cube != null)
						m_cube.processOutgoing(se);
				}
			}
		}
		if (informUIforClosed.size() > 0)
			getClientProxyMgr().addDeletedToClients(informUIforClosed);
		getClientProxyMgr().addArchivedToClients(messageIDs);
		if (messageIDs.size() > 0)
			RTLogger.print(4, "Finished archiving " + messageIDs.size() + " messages");
	}

	protected void setNew(SEventFwd e) {
		// Host counting comes first because it may rewrite the node to OUT_OF_LICENSE and the
		// severity to 0 before the event is stored and queued.
		changeMonHosts(1, e, false);
		e.cleanTempVariables();
		putActiveOrInsertedAsClosed(e);
		if (m_cube != null)
			m_cube.processIncoming(e);
		markToInsertOrUpdateInDB(e);
	}

	/**
	 * Stores a closed event with no host counting or client notification and queues it for the DB.
	 */
	protected void setClosedPublishedFromOutage(SEventFwd e) {
		m_closed.put(e.getID(), e);
		markToInsertOrUpdateInDB(e);
	}

	public boolean isFilteredForUser(String eventID, GUIClientProxy cp) {
		// Unknown events return true; known events return whether checkAll's role list contains
		// the user's filter role.
		boolean filtered = true;
		SEventFwd e = getEvent(eventID);
		if (e != null) {
			Collection<String> roles = m_serverEngine.getForwardManager().checkAll(e, false, false);
			filtered = roles.contains(cp.getUserRoleNameForFilters());
		}
		return filtered;
	}

	protected int setDuplicate(SEventFwd e, String uuid) {
		int duplCount = 0;
		SEventFwd eOld = getActive(uuid);
		// Duplicates are counted only onto an active original with non-negative severity.
		// setAlertFinished lowers severity by 6, so for example 3 becomes -3. In any other case
		// the event is stored as new and 0 is returned.
		if (eOld != null && eOld.getSeverityInt() >= 0) {
			eOld.setDuplicate(eOld.getDuplicates() + 1);
			eOld.setTime(e.getTime());
			eOld.setSTime(e.getSTime());
			if (m_serverEngine.getServerProps().isUseLastDuplicateText()) {
				if (e.getDeDuplicationKeyOnly() && !eOld.getText().equals(e.getText())) {
					eOld.setText(e.getText());
					// After the text changes the original's internal key is registered again under
					// its ID.
					m_msgkeys.put(eOld.getKeyInternal(), eOld.getID());
				}
			}
			markToUpdateInDBCount(eOld);
			if (RTLogger.getCurrentLevel() >= 5)
				RTLogger.print(5, "UUID " + uuid + " duplicates = " + eOld.getDuplicates());
			executorService.submit(() -> {
				getClientProxyMgr().addUpdatedToClients(eOld);
			});
			duplCount = eOld.getDuplicates();
		} else {
			setNew(e);
			executorService.submit(() -> {
				getClientProxyMgr().addToClientCaches(e);
			});
		}
		return duplCount;
	}

	/**
	 * If the event also sits in the retry queue, the save trigger is set; the contains check is
	 * skipped once the trigger is already set.
	 */
	public void markToInsertOrUpdateInDB(SEventFwd e) {
		e.setB2bHash(null);
		synchronized (m_DBnewORupdate) {
			m_DBnewORupdate.put(e.getID(), e);
		}
		if (!m_failedToInsertOrUpdateSAVETrigger.get()) {
			if (m_failedToInsertOrUpdate.contains(e)) {
				m_failedToInsertOrUpdateSAVETrigger.set(true);
			}
		}
	}

	public void markToInsertOrUpdateInDB(Collection<SEventFwd> list) {
		list.forEach(e -> markToInsertOrUpdateInDB(e));
	}

	public void markAsNewEXTInDB(Map<String, SEventFwd> map) {
		synchronized (m_DBnewORupdateEXT) {
			m_DBnewORupdateEXT.putAll(map);
		}
	}

	public void markToUpdateInDBCount(SEventFwd eOld) {
		eOld.setB2bHash(null);
		synchronized (m_DBUpdateDuplicateCounts) {
			m_DBUpdateDuplicateCounts.put(eOld.getID(), eOld);
		}
		if (!m_failedToInsertOrUpdateSAVETrigger.get()) {
			if (m_failedToInsertOrUpdate.contains(eOld)) {
				m_failedToInsertOrUpdateSAVETrigger.set(true);
			}
		}
	}

	public void markToUpdateInDBCount(Collection<SEventFwd> list) {
		list.forEach(e -> markToUpdateInDBCount(e));
	}

	/**
	 * The lookup runs under the queue lock, and unknown IDs are ignored. State 'D' makes both
	 * submit paths drop later events with this ID while it is still in a map.
	 */
	public void markToSetDeleted(String eventID) {
		synchronized (m_DBsetDeleted) {
			SEventFwd event = getEvent(eventID);
			if (event != null) {
				event.setState('D');
				m_DBsetDeleted.put(eventID, event);
			}
		}
	}

	public void markToSetDeleted(Collection<String> eventIDs) {
		eventIDs.forEach(event -> markToSetDeleted(event));
	}

	public void markToDelete(String eventID) {
		synchronized (m_DBOnlyDeleteNOArchive) {
			SEventFwd event = getEvent(eventID);
			if (event != null) {
				event.setState('D');
				// Removing the event from the other queues keeps saveDBdata from writing a row
				// that this delete removes.
				m_DBOnlyDeleteNOArchive.put(eventID, event);
				// do not save events in DB queues, we will immediately delete them
				cleanEventFromDBqueues(event);
			}
		}
	}

	public void markToDelete(Collection<String> eventIDs) {
		eventIDs.forEach(event -> markToDelete(event));
	}

	@Override
	public void markToSaveAnnotations(String messageID, Annotation ann) {
		// Annotations missing an ID, status or text are ignored.
		if (messageID == null || ann == null || ann.getStatus() == null || ann.getText() == null) {
			return;
		}
		synchronized (m_DBannotations) {
			m_DBannotations.putV(messageID, ann);
		}
	}

	@Override
	public void markToSaveAnnotations(String messageID, List<Annotation> listOfAnnotations) {
		synchronized (m_DBannotations) {
			m_DBannotations.put(messageID, listOfAnnotations);
		}
	}

	public void markAsFailedInsertOrUpdate(Collection<SEventFwd> sefList) {
		for (SEventFwd sef : sefList) {
			if (sef != null) {
				// Removing before offering moves an event that is already queued to the tail, so
				// it is held only once.
				m_failedToInsertOrUpdate.remove(sef);
				m_failedToInsertOrUpdate.offer(sef);
				m_failedToInsertOrUpdateSAVETrigger.set(true);
			}
		}
	}

	public void cleanEventFromDBqueues(SEventFwd event) {
		String eventID = null;
		if (event != null) {
			eventID = event.getID();
		}
		synchronized (m_DBnewORupdate) {
			m_DBnewORupdate.remove(eventID);
		}
		synchronized (m_DBnewORupdateEXT) {
			m_DBnewORupdateEXT.remove(eventID);
		}

		synchronized (m_DBUpdateDuplicateCounts) {
			m_DBUpdateDuplicateCounts.remove(eventID);
		}
		synchronized (m_DBacknByNewMsg) {
			m_DBacknByNewMsg.remove(eventID);
		}
		// An event taken out of the retry queue is written to the file with printInFile and the
		// trigger is set.
		if (m_failedToInsertOrUpdate.remove(event)) {
			m_failedToInsertOrUpdateSAVETrigger.set(true);
			m_db.printInFile(event);
		}
	}

	@Override
	public void setAlertFinished(List<FA> fas) {
		for (FA finAlert : fas) {
			SEventFwd sef = this.getActive(finAlert.m_uuid);
			if (sef != null && sef.getSeverityInt() >= 0) {
				// Severity is lowered by 6, and the finish time and value are recorded.
				sef.setSeverity(sef.getSeverityInt() - 6);
				sef.setTFA(finAlert.m_time);
				sef.setVFA(finAlert.m_value);
				if (m_serverEngine.getServerProps().getAutocloseFinishedAlerts()) {
					// With auto-close on the event is removed here, so setAcknowledged gets no
					// iterator.
					if (this.m_activeAndInsertedAsClosed.remove(sef.getID()) != null && m_cube != null)
						m_cube.processOutgoing(sef);
					setAcknowledged(sef, null, 'A', sef.getKeyInternal());
					sef.addAnnotation(AUTO_CLOSED_FINISHED_ALERT);
					Annotation ann = new Annotation(AUTO_CLOSED_FINISHED_ALERT, System.currentTimeMillis(), "ACF");
					markToSaveAnnotations(sef.getID(), ann);
					executorService.submit(() -> {
						getClientProxyMgr().addUpdatedToClients(sef);
					});
				} else {
					markToInsertOrUpdateInDB(sef);
					putActiveOrInsertedAsClosed(sef);
					executorService.submit(() -> {
						getClientProxyMgr().addUpdatedToClients(sef);
					});
					// Without auto-close the event stays active, but new events with its key no
					// longer count as its duplicates.
					m_msgkeys.remove(sef.getKeyInternal());
				}
			}
		}
	}

	protected void putActiveOrInsertedAsClosed(SEventFwd sef) {
		m_activeAndInsertedAsClosed.put(sef.getID(), sef);
	}

	/**
	 * For state 'O' the caller has already removed the entry and queued the closure, so only the
	 * state, the closed map and the key hash are updated. For other states the iterator, if given,
	 * removes the active entry.
	 */
	protected void setAcknowledged(SEventFwd e, Iterator<Map.Entry<String, SEventFwd>> itParent, char state,
			HashCode hash) {
		e.setState(state);
		m_closed.put(e.getID(), e);
		if (state != 'O') {
			if (itParent != null)
				itParent.remove();
			markAcknByNewMsg(e);
			getClientProxyMgr().addDeletedToClients(e);
		}
		if (hash == null)
			hash = e.getKeyInternal();
		m_msgkeys.remove(hash);
	}

	public void markAcknByNewMsg(Map<String, SEventFwd> messages) {
		messages.values().forEach(event -> markAcknByNewMsg(event));
	}

	/**
	 * Same rule as markToInsertOrUpdateInDB: the event also sitting in the retry queue sets the
	 * save trigger.
	 */
	public void markAcknByNewMsg(SEventFwd message) {
		message.setB2bHash(null);
		synchronized (m_DBacknByNewMsg) {
			m_DBacknByNewMsg.put(message.getID(), message);
		}

		if (!m_failedToInsertOrUpdateSAVETrigger.get()) {
			if (m_failedToInsertOrUpdate.contains(message)) {
				m_failedToInsertOrUpdateSAVETrigger.set(true);
			}
		}
	}

	public Collection<SEventFwd> freshGetActiveMessages(String user, String IP) {
		// The client cache is created before the active events are copied; the copy includes
		// events inserted as closed.
		getClientProxyMgr().createClientCache(user, IP);
		RTLogger.print(5, "FRESH for " + user);
		return new ArrayList<SEventFwd>(m_activeAndInsertedAsClosed.values());
	}

	public Collection<SEventFwd> freshGetAcknowledgedMessages(String user) {
		return new ArrayList<SEventFwd>(m_closed.values());
	}

	public Enumeration<String> getAcknowledgedIDs() {
		return m_closed.keys();
	}

	public Set<SEventFwd> getAllClosed() {
		// Ordered by ID, so an ID present in both maps appears once, as the closed-map copy added
		// first.
		Set<SEventFwd> set = new ConcurrentSkipListSet<>(new Comparator<SEventFwd>() {
			@Override
			public int compare(SEventFwd o1, SEventFwd o2) {
				return o1.getID().compareTo(o2.getID());
			}
		});
		set.addAll(m_closed.values());
		Iterator<SEventFwd> it = getActiveAndInsertedAsClosedIterator();
		while (it.hasNext()) {
			SEventFwd sef = it.next();
			if (sef.isClosed())
				set.add(sef);
		}
		return set;
	}

	@Override
	public SEventFwd getAcknowledged(String ID) {
		return m_closed.get(ID);
	}

	@Override
	public SEventFwd getActive(String ID) {
		return m_activeAndInsertedAsClosed.get(ID);
	}

	public List<SEventFwd> getActiveIndications(boolean sort) {
		ArrayList<SEventFwd> list = new ArrayList<>(this.getActiveMessagesCount());
		list.addAll(m_activeAndInsertedAsClosed.values());
		if (sort)
			list.sort(m_DescComparator);
		return list;
	}

	public List<SEventFwd> getActiveOnlyIndicationsUnsorted(String user) {
		List<SEventFwd> list = new LinkedList<>();
		// Returns nothing for users whose indication right is not above DISABLED; EventIterator
		// applies the user's filters, and only '-' events are kept.
		if (UserManager.getInstance().getRights(UserRight.RIGHT_INDICATION, user) > UserRight.DISABLED) {
			Iterator<SEventFwd> it = m_activeAndInsertedAsClosed.values().iterator();
			EventIterator ei = new EventIterator(it, m_serverEngine.getForwardManager(), user);
			while (ei.hasNext()) {
				SEventFwd sef = ei.next();
				if ('-' == sef.getState())
					list.add(sef);
			}
		}
		return list;
	}

	public List<SEventFwd> getAcknowledgedIndications(boolean sort) {
		ArrayList<SEventFwd> list = new ArrayList<>(this.m_closed.size());
		list.addAll(m_closed.values());
		if (sort)
			list.sort(m_DescComparator);
		return list;
	}

	public Iterator<SEventFwd> getActiveAndInsertedAsClosedIterator() {
		return m_activeAndInsertedAsClosed.values().iterator();
	}

	public Iterator<SEventFwd> getClosedIterator() {
		return m_closed.values().iterator();
	}

	public Enumeration<String> getActiveIndicationsEnum() {
		return m_activeAndInsertedAsClosed.keys();
	}

	public Enumeration<String> getClosedIndicationsEnum() {
		return m_closed.keys();
	}

	public long getLastProcessingTime() {
		return m_timeProcessing.get();
	}

	public long getMaxProcessingTime() {
		return m_maxTimeProcessing.get();
	}

	public void resetMaxProcessingTime() {
		m_maxTimeProcessing.set(0);
		m_weightedAverage = 0;
		m_weightedAverageCount.set(0);
	}

	public int getMonitoredHostsCount() {
		int res = 0;
		m_monitoredHostsLock.readLock().lock();
		try {
			res = m_monitoredHosts.size();
		} finally {
			m_monitoredHostsLock.readLock().unlock();
		}
		return res;
	}

	@Override
	public SEventFwd getEvent(String ID) {
		// The active map is checked first, so an ID in both maps yields the active copy.
		SEventFwd e = getActive(ID);
		if (e == null) {
			e = getAcknowledged(ID);
		}
		return e;
	}

	public void cleanProcessedAKeys(boolean softClean) {
		// A soft clean keeps marks from the last hour; a full clean removes every mark, so the
		// next acknowledge per mask tests all active events.
		if (!softClean)
			processedAKeys.clear();
		else {
			// clean keys older than hour
			long max = System.currentTimeMillis() - 3600000;
			processedAKeys.entrySet().removeIf(en -> en.getValue() < max);
		}
	}

	@Override
	public List<String> getAnnotations(String messageID) {
		LinkedList<String> list = new LinkedList<>();
		synchronized (m_DBannotations) {
			Map<Annotation, Object> m = m_DBannotations.getHashMap(messageID);
			if (m != null) {
				for (Annotation annotation : m.keySet()) {
					String str = annotation.toString();
					if (!list.contains(str)) {
						list.add(str);
					}
				}
			}
		}
		try {
			List<String> db = com.britevio.server.ServerEngine.getInstance().getDB().loadAnnotations(messageID);
			db.removeAll(list);
			list.addAll(db);
		} catch (SQLException e) {
			RTLogger.print(6, "", e);
		}
		SEventFwd sef = getEvent(messageID);
		if (sef != null) {
			for (String string : sef.getAnnotations()) {
				if (!list.contains(string)) {
					list.add(string);
					markToSaveAnnotations(messageID, com.britevio.shared.Annotation.parseString(string));
				}
			}
			if (sef.getT9() != null && !sef.getT9().isEmpty()) {
				list.add(sef.getT9());
			}
		}
		return list;
	}

	public ConcurrentLinkedQueue<SEventFwd> getFailedToInsertOrUpdate() {
		return m_failedToInsertOrUpdate;
	}

	public GUIClientProxyMgr getClientProxyMgr() {
		return m_clientCacheMgr;
	}

	public int getInsertedAsClosedCount() {
		// Counts active-map entries whose state is not '-', meaning events inserted as closed.
		return (int) getActiveAndInsertedAsClosedStream().filter(s -> '-' != s.getState()).count();
	}

	public Stream<SEventFwd> getActiveAndInsertedAsClosedStream() {
		return m_activeAndInsertedAsClosed.values().stream();
	}

	public Stream<SEventFwd> getClosedStream() {
		return m_closed.values().stream();
	}

	/**
	 * Returns the live map itself, not a copy.
	 */
	public Map<String, Object> getMonitoredHosts() {
		return m_monitoredHosts;
	}

	/**
	 * The cube reference is fetched again, and processing-time statistics are reset with the maps.
	 */
	public void cleanAll() {
		m_activeAndInsertedAsClosed.clear();
		m_closed.clear();
		m_msgkeys.clear();
		m_cube = Cube.getInstance();
		m_failedToInsertOrUpdate.clear();
		m_monitoredHosts.clear();
		m_DBacknByNewMsg.clear();
		m_DBannotations.clear();
		m_DBnewORupdate.clear();
		m_DBsetDeleted.clear();
		m_DBOnlyDeleteNOArchive.clear();
		m_DBnewORupdateEXT.clear();
		m_DBUpdateDuplicateCounts.clear();

		resetMaxProcessingTime();
	}

	/**
	 * Total of entries waiting in all DB queues and the retry queue.
	 */
	public int pendingToSave() {
		return m_DBnewORupdate.size() + m_DBnewORupdateEXT.size() + m_DBUpdateDuplicateCounts.size() + m_DBacknByNewMsg.size()
				+ m_DBannotations.size() + m_DBsetDeleted.size() + m_DBOnlyDeleteNOArchive.size() + m_failedToInsertOrUpdate.size();
	}
}
