/*
 * Holds a group of elements behind a read-write lock, where the first element in the list acts as
 * the pattern element used for matching. Each instance gets an id from a shared static counter,
 * and equality and hashing rest on that id alone. computePattern and calculateStatistics both take
 * the write lock and derive results from the current element list.
 */
package com.britevio.boom.sim.cluster;

import com.britevio.shared.SEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Class represents cluster - a group of very similar clusterElements.
 */
public class Cluster {

	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private static AtomicInteger sequence = new AtomicInteger(0);
	/**
	 * Ids are assigned at construction from the shared counter, so the first cluster gets 1, the
	 * next 2, and so on.
	 */
	private int id = getNextId();
	private List<ClusterElement> elements = new LinkedList<>();	//for fast insert operations
	private String pattern;
	private ClusterStatistics statistics = new ClusterStatistics();

	private static int getNextId() {
		return sequence.incrementAndGet();
	}

	public Cluster() {
	}

	public Cluster(List<ClusterElement> elements) {
		// The given list is kept as is, not copied, so it may be an ArrayList until computePattern
		// converts it.
		this.elements = elements;		//unsynchronized!!!
	}

	public int getId() {
		return id;
	}

	public List<ClusterElement> getElementsCopy() {
		lock.readLock().lock();
		try {
			return new ArrayList<>(elements);	//slower creation (copy) - faster access!!!
		} finally {
			lock.readLock().unlock();
		}
	}

	public void addElement(ClusterElement element) {
		lock.writeLock().lock();
		try {
			elements.add(element);
		} finally {
			lock.writeLock().unlock();
		}
	}

	public void removeElement(ClusterElement element) {
		lock.writeLock().lock();
		try {
			elements.remove(element);
		} finally {
			lock.writeLock().unlock();
		}
	}

	public ClusterElement getPatternElement() {
		ClusterElement result = null;
		lock.readLock().lock();
		try {
			// The first element is the pattern element; an empty cluster yields null.
			if (elements.size() > 0)
				result = elements.get(0);
		} finally {
			lock.readLock().unlock();
		}

		return result;
	}

	public String getPattern() {
		return pattern;
	}

	/**
	 * Cluster pattern identifies constant parts of each event in cluster.
	 */
	public void computePattern() {
		lock.writeLock().lock();
		try {
			ClusterPatternFinder patternFinder = new ClusterPatternFinder();
			//because we work on linkedLists its much faster to create arrayList once here and use later.
			if (elements instanceof LinkedList) {
				elements = new ArrayList<>(elements);
			}

			pattern = patternFinder.findPattern(elements);
			if (elements instanceof ArrayList) {
				elements = new LinkedList<>(elements);
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	public void calculateStatistics() {
		lock.writeLock().lock();
		try {
			// A fresh statistics object is made on every call, so an empty cluster ends up with
			// default values.
			statistics = new ClusterStatistics();
			if (elements.size() <= 0)
				return;
			
			Set<String> distinctAgents = new HashSet<String>();
			// Min and max start from the first event's server time before the loop narrows or
			// widens them.
			statistics.minServerTime = elements.get(0).getEvent().getSTime();
			statistics.maxServerTime = statistics.minServerTime;
			for (ClusterElement element : elements) {
				SEvent event = element.getEvent();
				statistics.duplicatesCount += event.getDuplicates();
				distinctAgents.add(event.getAgentNode());
				if (statistics.minServerTime > event.getSTime())
					statistics.minServerTime = event.getSTime();
				if (statistics.maxServerTime < event.getSTime())
					statistics.maxServerTime = event.getSTime();

				int sev = event.getSeverityInt();
				// A negative severity is shifted by 6, so -1 becomes 5.
				if (sev < 0)
					sev = (sev + 6);
				statistics.severityCounts.add(sev);
			}
			statistics.distinctAgentsCount = distinctAgents.size();
		} finally {
			lock.writeLock().unlock();
		}
	}

	public ClusterStatistics getStatistics() {
		return statistics;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Cluster other = (Cluster) obj;
		// Only the id is compared, so two clusters with the same elements are still unequal.
		if (id != other.id)
			return false;
		return true;
	}

	public int size() {
		lock.readLock().lock();
		try {
			return elements.size();
		} finally {
			lock.readLock().unlock();
		}
	}
}
