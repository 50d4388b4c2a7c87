/*
 * Groups events into clusters of similar messages on one background thread. Finders are keyed by
 * an "active" or "closed" prefix, plus the severity when grouping by severity. Full loads from
 * setProcessActive and delta sets from update(Set) reach the worker as batch tasks on a queue;
 * single updates are gathered and run together as one delta. Each run filters events through the
 * FilterProvider, tokenizes them in parallel, assigns them to ClusterFinder instances, then
 * recomputes the patterns and statistics of the clusters it touched. The finder maps are shared by
 * the worker and the query methods and guarded by one read/write lock; queries read only finders
 * whose prefix matches processActive.
 */
package com.britevio.boom.sim;

import com.britevio.boom.engine.EventFilter;
import com.britevio.boom.engine.IEventProvider;
import com.britevio.boom.gui.dialogs.ISEventUpdateListener;
import com.britevio.boom.gui.views.sim.FilterChangeListener;
import com.britevio.boom.sim.cluster.BigramIndex;
import com.britevio.boom.sim.cluster.Cluster;
import com.britevio.boom.sim.cluster.ClusterElement;
import com.britevio.boom.sim.cluster.ClusterFinder;
import com.britevio.boom.sim.token.AdvancedTokenizer;
import com.britevio.boom.sim.util.MultiValueHashMap;
import com.britevio.log.RTLogger;
import com.britevio.shared.SEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.jface.viewers.TreePath;

public class ClusterProvider implements ISEventUpdateListener, FilterChangeListener {
	/**
	 * Progress is reported every this many items, but only for tasks whose maximum is at least
	 * MIN_ELEMENTS_COUNT_TO_ACTIVATE_PROGRESSBAR, unless the call is forced.
	 */
	private static final int PROGRESS_STEP = 500;

	private static final int MIN_ELEMENTS_COUNT_TO_ACTIVATE_PROGRESSBAR = 1000;

	/**
	 * Passed as the threshold to every ClusterFinder.findCluster call.
	 */
	private static final float THRESHOLD = 0.7f;

	/**
	 * Finder name to finder. A name is "active" or "closed", followed by "#" and a severity when
	 * grouping by severity; getNamedFinder creates entries on first use.
	 */
	private Map<String, ClusterFinder> nameToFinderMap;

	private List<ProgressListener> progressListeners;

	private IEventProvider eventProvider;

	/**
	 * Event id to the finder the event was last placed in. Delta runs use it to take an updated
	 * element out of its old finder, and findClustersByIds uses it to narrow the search.
	 */
	private Map<String, ClusterFinder> eventIdToFinderMap;

	private static final String COMPUTE_TOKENS = "Computing tokens of indication messages.";

	private static final String COMPUTE_CLUSTERS = "Computing groups of indication messages.";

	private static final String COMPUTE_PATTERNS = "Computing groups patterns of indication messages.";

	/**
	 * Chooses which prefix the query methods read and which event map setProcessActive loads.
	 */
	private boolean processActive = true;

	/**
	 * One tokenizer instance is shared by all three worker threads in setTokens.
	 */
	private final AdvancedTokenizer tokenizer = new AdvancedTokenizer();

	private FilterProvider filterProvider = null;

	/* Clusterfinder update listeners */
	private List<ClusterUpdateListener> updateListener;

	/**
	 * Unbounded, so put blocks only if interrupted; only processingThread takes from it.
	 */
	private BlockingQueue<ClusteringTask> processingQueue = new LinkedBlockingQueue<ClusterProvider.ClusteringTask>();

	private Thread processingThread;

	private abstract class ClusteringTask {
	}

	/**
	 * Carries one updated event; the worker gathers these into a delta batch.
	 */
	private class SingleEventTask extends ClusteringTask {
		public SEvent event;

		public SingleEventTask(SEvent event) {
			super();
			this.event = event;
		}
	}

	private class EventBatchTask extends ClusteringTask {
		public Collection<SEvent> events;

		/**
		 * For a full load, selects the prefix that is cleared and filled; delta runs pick the
		 * prefix per event instead.
		 */
		boolean eventsAreActive;

		/**
		 * When true, existing clusters are kept and events are reconciled with stored copies
		 * rather than rebuilt.
		 */
		boolean isDeltaProcessing = false;

		public EventBatchTask(Collection<SEvent> events, boolean eventsAreActive) {
			this(events, eventsAreActive, false);
		}

		public EventBatchTask(Collection<SEvent> events, boolean eventsAreActive, boolean isDeltaProcessing) {
			super();
			this.events = events;
			this.eventsAreActive = eventsAreActive;
			this.isDeltaProcessing = isDeltaProcessing;
		}
	}

	/** Read/Write lock of the cluster list maintained by the cluster finder. */
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * Set once a full load for that mode has been queued, so switching back to it only notifies
	 * listeners.
	 */
	private boolean activeEventsInitialized = false;

	private boolean closedEventsInitialized = false;

	private boolean groupBySeverity = true;

	/**
	 * Checked at the start of each round of the worker loop; dispose sets it.
	 */
	private AtomicBoolean m_stopProvider = new AtomicBoolean(false);

	public ClusterProvider(IEventProvider eventProvider) {
		this.eventProvider = eventProvider;
		// Copy-on-write lets the worker iterate listeners while other threads add or remove them.
		this.progressListeners = new CopyOnWriteArrayList<ProgressListener>();
		this.nameToFinderMap = new HashMap<String, ClusterFinder>();
		this.eventIdToFinderMap = new HashMap<String, ClusterFinder>();
		this.updateListener = new ArrayList<ClusterUpdateListener>();
		// The worker starts at once and blocks on the queue until a task arrives.
		createProcessingThread();
	}

	public void dispose() {
		m_stopProvider.compareAndSet(false, true);
		progressListeners.clear();
		processingQueue.clear();
		clear();
		updateListener.clear();
		try {
			// The short sleep gives the worker a moment first; interrupting it while it waits in
			// take() ends its loop through the InterruptedException handler.
			Thread.sleep(20);
			processingThread.interrupt();
		} catch (Throwable e) {
		}
	}

	/**
	 * Unlike clearClusters, this covers both prefixes and clears each finder itself before
	 * dropping the maps.
	 */
	public void clear() {
		lock.writeLock().lock();
		try {
		ClusterFinder sf;
		for (Iterator<ClusterFinder> iter = nameToFinderMap
		        .values().iterator(); iter.hasNext();) {
			sf = iter.next();
			sf.clear();
		}
		nameToFinderMap.clear();
		eventIdToFinderMap.clear();
		} finally {
			lock.writeLock().unlock();
		}
	}

	private void createProcessingThread() {
		processingThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Each round gathers queued single events into one delta batch. The round ends
					// early when a batch task arrives or after more than one second.
					while (!m_stopProvider.get()) {
						
					
					boolean batchFinished = false;
					List<SEvent> batch = new ArrayList<SEvent>();
					Date batchStartTimeStamp = new Date();
					do {
						// take() blocks while the queue is empty, so a round always starts with at
						// least one task.
						ClusteringTask task = processingQueue.take();
						if (task instanceof SingleEventTask) {
							batch.add(((SingleEventTask) task).event);
						} else if (task instanceof EventBatchTask) {
							// A batch task runs at once with its own flags; singles already
							// gathered in this round are processed after it.
							batchFinished = true;
							EventBatchTask batchTask = (EventBatchTask) task;
							batchProcessEvents(batchTask.events, batchTask.isDeltaProcessing, batchTask.eventsAreActive);
						}
						// The one-second cap is checked only after a task is taken, so a steady
						// stream of singles is cut into chunks.
						if (new Date().getTime() - batchStartTimeStamp.getTime() > 1000) {
							batchFinished = true;
						}
					} while (processingQueue.size() > 0 && !batchFinished);
					// Runs even when batch is empty; then nothing is clustered, but listeners are
					// still notified.
					batchProcessEvents(batch, true, false);
					}
				} catch (InterruptedException e) {
				}
			}
		});
		processingThread.start();
	}

	public void processInitialBatch(Collection<SEvent> events, boolean eventsAreActive) {
        try {
            processingQueue.put(new EventBatchTask(events, eventsAreActive));
        } catch (InterruptedException e) {
        }
	}

	/**
	 * Batch process events for clustering.
	 */
	private void batchProcessEvents(Collection<SEvent> events, boolean isDeltaProcessing, boolean eventsAreActive) {
		// The whole run holds the write lock, so queries wait until the clusters and both maps
		// agree.
		lock.writeLock().lock();
		try {
			if (isDeltaProcessing) {
				Collection<SEvent> updatedEvents = new ArrayList<SEvent>(events.size());
				for (SEvent event : events) {
					SEvent storedEvent = eventProvider.getEvent(event.getID());
					// skip cleared updates of events whose stored copy is not cleared
					if (!(event.getState() == '-' && storedEvent != null && storedEvent.getState() != '-')) {
						updatedEvents.add(storedEvent == null ? event : storedEvent);
					}
				}
				events = updatedEvents;
			} else {
				// A full load rebuilds one prefix from scratch and leaves the other prefix
				// untouched.
				clearClusters(eventsAreActive);
			}

			List<ClusterElement> elementsWithoutTokens = filterEvents(events);
			// Nothing below runs when the input is empty or the filters reject every event.
			if (elementsWithoutTokens.size() > 0) {

				// Holds each cluster touched in this run, so only those get new patterns.
				Set<Cluster> foundClusters = new HashSet<Cluster>(3000);
				List<ClusterElement> elements = setTokens(elementsWithoutTokens);
				int i = 0;
				notifyProgressListeners(COMPUTE_CLUSTERS, 0, elements.size(), false);

				if (isDeltaProcessing) {
					// delete updated elements from the finders they were previously assigned to
					MultiValueHashMap<String, ClusterElement> finderNamePrefixToElementsToRemove = new MultiValueHashMap<String, ClusterElement>();
					for (ClusterElement element : elements) {
						ClusterFinder previousFinder;

						if ((previousFinder = eventIdToFinderMap.get(element.getId())) != null) {
							finderNamePrefixToElementsToRemove.add(previousFinder.getName(), element);
						}
					}
					for (String finderName : finderNamePrefixToElementsToRemove.keySet()) {
						ClusterFinder finder = getNamedFinder(finderName);
						finder.removeClusterElements(finderNamePrefixToElementsToRemove.get(finderName));
					}
				}

				// A full load puts all elements under the batch prefix; in delta mode the name is
				// replaced for each element below.
				String name = getFinderNamePrefix(eventsAreActive);
				for (i = 0; i < elements.size(); i++) {
					notifyProgressListeners(COMPUTE_CLUSTERS, i + 1, elements.size(), false);
					ClusterElement element = elements.get(i);
					// State 'D' drops the event's finder mapping without placing it in a cluster;
					// in delta mode it was already removed from its old finder above.
					if (element.getEvent().getState() != 'D') {
						String severity = element.getEvent().getSeverity();
						if (isDeltaProcessing) {
							// A state of '-' maps to the "active" prefix, and any other state to
							// "closed".
							name = getFinderNamePrefix(element.getEvent().getState() == '-');
						}
						ClusterFinder finder = getNamedFinder(getNameWithSeverity(name, severity));
						Cluster cluster = finder.findCluster(element, THRESHOLD);
						foundClusters.add(cluster);
						eventIdToFinderMap.put(element.getEvent().getID(), finder);
					} else {
						eventIdToFinderMap.remove(element.getEvent().getID());
					}

				}

				notifyProgressListeners(COMPUTE_CLUSTERS, elements.size(), elements.size(), false);

				i = 0;
				// Pattern progress is forced for full loads, so listeners see every cluster step
				// whatever the count.
				notifyProgressListeners(COMPUTE_PATTERNS, 0, foundClusters.size(), !isDeltaProcessing);
				for (Cluster cluster : foundClusters) {
					cluster.computePattern();
					cluster.calculateStatistics();
					i++;
					notifyProgressListeners(COMPUTE_PATTERNS, i, foundClusters.size(), !isDeltaProcessing);
				}

				notifyProgressListeners(COMPUTE_PATTERNS, foundClusters.size(), foundClusters.size(), !isDeltaProcessing);
			}

		} finally {
			// The lock is released before notifying, so listeners on other threads can read
			// clusters in their callback.
			lock.writeLock().unlock();
			notifyListeners();
			// in some cases listeners are not notified, so we tell them
			// that we have finished by forcing notification
			try {
				// Forced with current equal to max, this reaches taskFinished("end") on each
				// listener.
				notifyProgressListeners("end", MIN_ELEMENTS_COUNT_TO_ACTIVATE_PROGRESSBAR, MIN_ELEMENTS_COUNT_TO_ACTIVATE_PROGRESSBAR, true);
			} catch (Throwable e) {
			}

		}
	}

	private List<ClusterElement> filterEvents(Collection<SEvent> events) {
        List<ClusterElement> elements = new LinkedList<ClusterElement>();
		// Filtering is off when there is no provider or its iterator yields nothing.
		boolean filtersActive = filterProvider != null && filterProvider.getActiveFiltersIterator().hasNext(); 

		for (Iterator<SEvent> it = events.iterator(); it.hasNext();) {
			SEvent se = it.next();
			boolean matched = true;

			if (filtersActive) {
				for (Iterator<EventFilter> filterIterator = filterProvider.getActiveFiltersIterator(); 
						filterIterator.hasNext();) {
					EventFilter ef = filterIterator.next();
					// Inactive filters are skipped; an active one rejects the event when filter
					// returns null or an empty array.
					if (ef.m_isActive) {
						Object[] res = ef.filter(null, TreePath.EMPTY, new Object[] { se });
						if ((res == null) || (res.length == 0)) {
							matched = false;
							break;
						}
					}
				}
			} // else filters are not active
			
			if (matched) {
				elements.add(new ClusterElement(se));
			}
		}
		// Copied to an ArrayList because callers use get(i) and subList, which walk the list on a
		// LinkedList.
		elements = new ArrayList<ClusterElement>(elements);
		return elements;
	}

	/**
	 * With grouping, prefix "active" and severity "X_f" give "active#X"; without grouping, the
	 * prefix alone. Severity must be non-null when grouping.
	 */
	private String getNameWithSeverity(String prefix, String severity) {
		String result;
		if (groupBySeverity) {
			StringBuilder builder = new StringBuilder();
			builder.append(prefix).append("#").append(severity.replace("_f", ""));
			result = builder.toString();
		} else {
			result = prefix;
		}
		return result;
	}

	/**
	 * Creates a finder with its own BigramIndex on first use; callers hold the write lock because
	 * the map is a plain HashMap.
	 */
	private ClusterFinder getNamedFinder(String name) {
		ClusterFinder result = null;
		result = nameToFinderMap.get(name);
		if (result == null) {
			result = new ClusterFinder(name, new BigramIndex());
			nameToFinderMap.put(name, result);

		}
		return result;
	}

	/**
	 * Wraps every event without filtering, then tokenizes them.
	 */
	private List<ClusterElement> convertToElements(Collection<SEvent> events) {
		List<ClusterElement> elements = new ArrayList<ClusterElement>(events.size());

		for (Iterator<SEvent> iter = events.iterator(); iter.hasNext();) {
			SEvent event = iter.next();
			ClusterElement indication = new ClusterElement(event);
			elements.add(indication);
		}
		return setTokens(elements);
	}

	/**
	 * Computes the tokens of the elements using three worker threads.
	 */
	private List<ClusterElement> setTokens(final List<ClusterElement> elements) {
		final int totalCount = elements.size();
		final AtomicInteger progress = new AtomicInteger(0);

		ExecutorService executor = Executors.newFixedThreadPool(3);
		notifyProgressListeners(COMPUTE_TOKENS, progress.get(), totalCount, false);
		// Integer division leaves the remainder to the third chunk: 10 elements split 3, 3, 4, and
		// fewer than 3 leave the first two chunks empty.
		int chunkSize = elements.size() / 3;

		// The chunk lists are copies but hold the same element objects, so tokens set through them
		// show in the returned list.
		final List<ClusterElement> chunk1 = new ArrayList<ClusterElement>(elements.subList(0, chunkSize));
		final List<ClusterElement> chunk2 = new ArrayList<ClusterElement>(elements.subList(chunkSize, chunkSize * 2));
		final List<ClusterElement> chunk3 = new ArrayList<ClusterElement>(elements.subList(chunkSize * 2, elements.size()));

		final Future<?> fu1 = executor.submit(new Runnable() {
			@Override
			public void run() {
				for (ClusterElement element : chunk1) {
					element.setTokens(tokenizer.getTokens(element.getFullText()));
					progress.incrementAndGet();
				}
			}
		});
		final Future<?> fu2 = executor.submit(new Runnable() {
			@Override
			public void run() {
				for (ClusterElement element : chunk2) {
					element.setTokens(tokenizer.getTokens(element.getFullText()));
					progress.incrementAndGet();
				}
			}
		});
		final Future<?> fu3 = executor.submit(new Runnable() {
			@Override
			public void run() {
				for (ClusterElement element : chunk3) {
					element.setTokens(tokenizer.getTokens(element.getFullText()));
					progress.incrementAndGet();
				}
			}
		});

				// Polls every 300 ms until all three futures report done, reporting the counter
				// each time; the report is forced only for 1000 or more elements.
				while (!(fu1.isDone() && fu2.isDone() && fu3.isDone())) {
					try {
						notifyProgressListeners(COMPUTE_TOKENS, progress.get(), totalCount, totalCount >= MIN_ELEMENTS_COUNT_TO_ACTIVATE_PROGRESSBAR);
						Thread.sleep(300);
					} catch (Throwable e) {
					}
				}
		notifyProgressListeners(COMPUTE_TOKENS, totalCount, totalCount, false);
		// The pool is created for each call and shut down here once its work is done.
		executor.shutdown();
		return elements;
	}

	/**
	 * Get all clusters
	 */
	public List<Cluster> getClusters() {
		List<Cluster> result = new ArrayList<>();
		lock.readLock().lock();
		try {
			// Only finders under the current mode's prefix are read, each through its copied
			// cluster list.
			String namePrefix = getFinderNamePrefix(processActive);
			for (String name : nameToFinderMap.keySet()) {
				if (name.startsWith(namePrefix)) {
					ClusterFinder finder = nameToFinderMap.get(name);
					if (finder != null)
						result.addAll(finder.getClustersListCopy());
				}
			}
			return result;
		} finally {
			lock.readLock().unlock();
		}
	}

	private void notifyProgressListeners(String taskName, int currentValue, int maxValue, boolean force) {
		RTLogger.print(5, String.format("%b %d %d %s", force, currentValue, maxValue, taskName));

		// Unless forced, only tasks of at least 1000 items report, at multiples of 500 and at the
		// end: with max 1200, listeners see 0, 500, 1000 and 1200.
		if (force || (maxValue >= MIN_ELEMENTS_COUNT_TO_ACTIVATE_PROGRESSBAR && (currentValue % PROGRESS_STEP == 0 || currentValue >= maxValue))) {
			for (Iterator<ProgressListener> iter = progressListeners.iterator(); iter.hasNext();) {
				ProgressListener progressListener = iter.next();
				// 0 starts a task, a value below max reports progress, and max or more finishes
				// it; a forced 0 of 0 counts as a start.
				if (currentValue == 0) {
					progressListener.taskStarted(taskName, maxValue);
				} else if (currentValue < maxValue) {
					progressListener.progressMade(taskName, currentValue, maxValue);
				} else {
					progressListener.taskFinished(taskName);
				}
			}
		}
	}

	public void addProgressListener(ProgressListener progressListener) {
		progressListeners.add(progressListener);
	}

	public void removeProgressListener(ProgressListener progressListener) {
		progressListeners.remove(progressListener);
	}

	/**
	 * Get total cluster count
	 * 
	 * @return totalCount all clusters count
	 */
	public int getClusterCount() {
		int totalCount = 0;
		lock.readLock().lock();
		try {
			for (Iterator<String> iter = nameToFinderMap.keySet().iterator(); iter.hasNext();) {
				String name = iter.next();
				if (name.startsWith(getFinderNamePrefix(processActive))) {
					totalCount += nameToFinderMap.get(name).getClustersCount();
				}
			}
			return totalCount;
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Counts, across finders of the current prefix, the clusters with at least minElementsCount
	 * elements.
	 */
	public int getClusterCountWithMinXElements(int minElementsCount) {
		int totalCount = 0;

		lock.readLock().lock();
		try {
			for (Iterator<String> iter = nameToFinderMap.keySet().iterator(); iter.hasNext();) {
				String name = iter.next();
				if (name.startsWith(getFinderNamePrefix(processActive))) {
					List<Cluster> clusters = nameToFinderMap.get(name).getClustersListCopy();
					for (Iterator<Cluster> iter1 = clusters.iterator(); iter1.hasNext();) {
						Cluster cluster = iter1.next();
						if (cluster.size() >= minElementsCount)
							totalCount++;
					}
				}
			}
			return totalCount;
		} finally {
			lock.readLock().unlock();
		}
	}

	private String getFinderNamePrefix(boolean active) {
		return active ? "active" : "closed";
	}

	/**
	 * Switches between clustering active and closed events.
	 * 
	 * @param processActive
	 */
	public void setProcessActive(boolean processActive) {
		this.processActive = processActive;
		// A mode already loaded only triggers listeners, which re-read through the new prefix.
		// Otherwise its clusters are cleared and the matching event map is queued as a full load.
		if (processActive && activeEventsInitialized || !processActive && closedEventsInitialized) {
			notifyListeners();
		} else {
			clearClusters(processActive);
			if (processActive) {
				// Marked before the batch is processed, so switching again before it finishes does
				// not queue it twice.
				activeEventsInitialized = true;
				processInitialBatch(eventProvider.getActiveMap().values(), true);
			} else {
				closedEventsInitialized = true;
				processInitialBatch(eventProvider.getClosedMap().values(), false);
			}
		}
	}

	/**
	 * Removes finders and event mappings of one prefix only; unlike clear(), the finder objects
	 * themselves are not cleared.
	 */
	private void clearClusters(boolean processActive) {
		lock.writeLock().lock();
		try {
			
		String prefix = getFinderNamePrefix(processActive);
		List<String> keysToRemove = new ArrayList<String>();
		for (Iterator<String> iter = nameToFinderMap.keySet().iterator(); iter.hasNext();) {
			String key = iter.next();
			if (key.startsWith(prefix)) {
				keysToRemove.add(key);
			}
		}
		for (String string : keysToRemove) {
			nameToFinderMap.remove(string);
		}
		// Removed through the iterator, so the values view can be changed while it is scanned.
		for (Iterator<ClusterFinder> iter = eventIdToFinderMap.values().iterator(); iter.hasNext();) {
			if (iter.next().getName().startsWith(prefix)) {
				iter.remove();
			}
		}
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public void update(SEvent se) {
		try {
			// Queued as a single; the worker merges it with others into one delta run.
			processingQueue.put(new SingleEventTask(se));
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void update(Set<SEvent> list) {
		// Empty sets are ignored. Others become a delta batch, where the active flag does not
		// matter because each event's state picks its prefix.
		if (list.size() > 0) {
			try {
				EventBatchTask ebt = new EventBatchTask(list, false, true);
				processingQueue.put(ebt);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Adds passed listener to list of clustering completed listeners.
	 * 
	 * @param listener
	 */
	public void addUpdateListener(ClusterUpdateListener listener) {
		// Plain ArrayList; notifyListeners iterates it on the worker thread.
		updateListener.add(listener);
	}

	/**
	 * Removes passed listener from list of clustering completed listeners.
	 * 
	 * @param listener
	 */
	public void removeUpdateListener(ClusterUpdateListener listener) {
		updateListener.remove(listener);
	}

	/**
	 * Notifies all listeners that will be alerted on clustering completion.
	 */
	private void notifyListeners() {
        try {
            // A Throwable from any listener ends the loop, so later listeners are not called in
            // that round.
            for (ClusterUpdateListener listener : updateListener) {
                listener.clustersUpdated();
            }
        } catch (Throwable e) {
        }
    }

	/**
	 * Find cluster by at least one id which is contained in any of the elements.
	 * 
	 * @param ids
	 *            ids to search for
	 * @return found clusters
	 */
	public List<Cluster> findClustersByIds(String[] ids) {
		List<Cluster> result = new ArrayList<>();
		lock.readLock().lock();
		try {
			// Each id is looked up only in the finder it was last placed in. A cluster is added
			// when any element id contains the search id, and may be added once per matching id.
			for (String id : ids) {
				ClusterFinder finder = eventIdToFinderMap.get(id);
				if (finder != null) {
					List<Cluster> clusters = finder.getClustersListCopy();
					for (Cluster cluster : clusters) {
						List<ClusterElement> elements = cluster.getElementsCopy();
						for (ClusterElement element : elements) {
							if (element.getId().contains(id)) {
								result.add(cluster);
								break;
							}
						}
					}
				}
			}
			return result;
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Find clusters whose pattern contains the given text.
	 * 
	 * @param text
	 *            text to search for
	 * @return found clusters
	 */
	public List<Cluster> findClustersByPattern(String text) {
		List<Cluster> result = new ArrayList<>();
		lock.readLock().lock();
		try {
			Collection<ClusterFinder> finders = new ArrayList<ClusterFinder>();
			// Substring match on the pattern of each cluster, within finders of the current
			// prefix.
			String namePrefix = getFinderNamePrefix(processActive);
			for (String name : nameToFinderMap.keySet()) {
				if (name.startsWith(namePrefix)) {
					finders.add(nameToFinderMap.get(name));
				}
			}
			for (ClusterFinder finder : finders) {
				if (finder != null) {
					List<Cluster> clusters = finder.getClustersListCopy();
					for (Cluster cluster : clusters) {
						if (cluster.getPattern().contains(text)) {
							result.add(cluster);
						}
					}
				}
			}
			return result;
		} finally {
			lock.readLock().unlock();
		}
	}

	public void setFilterProvider(FilterProvider filterProvider) {
		this.filterProvider = filterProvider;
	}

	@Override
	public void recalculateClusters() {
		// The write lock is reentrant, so the nested clearClusters in setProcessActive can take it
		// again; the queued load waits until this lock is released.
		lock.writeLock().lock();
		try {
			nameToFinderMap.clear();
			eventIdToFinderMap.clear();
			// Resetting both flags makes setProcessActive queue a fresh load rather than only
			// notifying.
			activeEventsInitialized = false;
			closedEventsInitialized = false;
			setProcessActive(processActive);
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Get clusters with at most the given number of elements.
	 * 
	 * @return clusters with <= maxElementsCount elements
	 */
	public List<Cluster> getClustersWithMaxXElements(int maxElementsCount) {
		List<Cluster> result = new ArrayList<Cluster>();
		lock.readLock().lock();
		try {
			String namePrefix = getFinderNamePrefix(processActive);
			for (String name : nameToFinderMap.keySet()) {
				if (name.startsWith(namePrefix)) {
					ClusterFinder finder = nameToFinderMap.get(name);
					if (finder != null) {
						List<Cluster> clusters = finder.getClustersListCopy();
						for (Cluster cluster : clusters) {
							// The bound is inclusive: a cluster whose size equals maxElementsCount
							// is kept.
							if (cluster.size() <= maxElementsCount) {
								result.add(cluster);
							}
						}
					}
				}
			}
			return result;
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Get clusters with at least the given number of elements.
	 * 
	 * @return clusters with >= minElementsCount elements
	 */
	public List<Cluster> getClustersWithMinXElements(int minElementsCount) {
		List<Cluster> result = new ArrayList<Cluster>();
		lock.readLock().lock();
		try {
			String namePrefix = getFinderNamePrefix(processActive);
			for (String name : nameToFinderMap.keySet()) {
				if (name.startsWith(namePrefix)) {
					ClusterFinder finder = nameToFinderMap.get(name);
					if (finder != null) {
						List<Cluster> clusters = finder.getClustersListCopy();
						for (Cluster cluster : clusters) {
							if (cluster.size() >= minElementsCount) {
								result.add(cluster);
							}
						}
					}
				}
			}
			return result;
		} finally {
			lock.readLock().unlock();
		}
	}

	public boolean isGroupBySeverity() {
		return groupBySeverity;
	}

	public void setGroupBySeverity(boolean groupBySeverity) {
		// Changing the flag changes every finder name, so all clusters are dropped and the current
		// mode is reloaded.
		this.groupBySeverity = groupBySeverity;
		clearClusters(processActive);
		activeEventsInitialized = false;
		closedEventsInitialized = false;
		recalculateClusters();
	}

	@Override
	public void cleanAll() {
		// Reapplying the current setting forces the same full rebuild.
		setGroupBySeverity(isGroupBySeverity());
	}

}
