package com.britevio.server.services;

import com.britevio.shared.SEventFwd;
import com.britevio.shared.ext.EventsAndStatus;
import com.britevio.shared.ext.IServiceStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * contains multiple EventFilterGroup and implements some math on the data contained in the
 * EventFilterGroup object.
 */
public class ServiceDashBoard implements Comparable<ServiceDashBoard> {

	/** String is EventFilterGroup name **/
	protected Map<String,EventFilterGroup> m_filters =
			new ConcurrentHashMap<String, EventFilterGroup>();

	protected String m_name = null;		//SSD NAME
	protected String m_id = null;		//SSD ID
	protected String m_description = "";	//SSD DESCRIPTION

	/**
	 * Null groups and groups with a null name are skipped. A later group with the same name
	 * replaces the earlier one. A null collection throws NullPointerException.
	 */
	public ServiceDashBoard(String name, String id, String description,
								Collection<EventFilterGroup> filters) {
		this.m_name = name;
		this.m_id = id;
		this.m_description = description;
		for(EventFilterGroup efg : filters)
			addFilters(efg);
	}
	
	public void processActiveOrClosed(Collection <SEventFwd> events) {
		for(SEventFwd sef : events)
			processActiveOrClosed(sef);
	}

	public void removeAllClosed() {
		Iterator<EventFilterGroup> it = m_filters.values().iterator();
		while(it.hasNext()) {
			EventFilterGroup next = it.next();
			next.removeAllClosed();
		}
	}
	
	/**
	 * checks if the given event is present in any {@link EventFilterGroup}
	 * @param event - an {@link SEventFwd} object
	 */
	public boolean contains(SEventFwd event) {
		Iterator<EventFilterGroup> it = m_filters.values().iterator();
		while(it.hasNext()) {
			EventFilterGroup next = it.next();
			if(next.contains(event))
				return true;
		}
		return false;
	}
	
	/**
	 * There are 2 options
	 * 1. the event state is not '-' (or its severity is negative) and the method removes
	 * 		the event from each EventFilterGroup
	 * 2. the event state is '-' and, unless it is already present, it is added
	 * 		to the first matching EventFilterGroup
	 * @param sef
	 */
	public void processActiveOrClosed(SEventFwd sef) {
		// This check keeps an active event from being added twice when it already sits in some
		// group.
		if(('-' == sef.getState()) && (sef.getSeverityInt() >= 0) && contains(sef)) {
			//event already exists, do nothing
			return;
		}
		//the loop may just remove the event or add it to the proper EventFilterGroup
		Iterator<EventFilterGroup> it = m_filters.values().iterator();
		while(it.hasNext()) {
			EventFilterGroup next = it.next();
			// Removal does not break, so a closed or negative-severity event leaves every group
			// that holds it. Adding stops at the first match, and "first" follows
			// ConcurrentHashMap iteration order, not the order the groups were added.
			if(('-' != sef.getState()) || (sef.getSeverityInt() < 0)) {
				//permanentely remove the object
				next.remove(sef);
			} else {
				//try to add it
				if(next.isMatched(sef)) {
					next.add(sef);
					//allow an event to be in a single EventFilterGroup
					//this means - no matter how many EventFilterGroup may match
					//the specific event, the latter will be added to the
					//first matching EventFilterGroup
					break;
				}
			}
		}
	}
	
	/**
	 * @return the max severity for availability of all filters in this object
	 */
	public int getMaxAV() {
		// The maximum starts at 1 (normal), so a dashboard with no groups, or only lower values,
		// reports 1.
		int severity = 1;
		Iterator<EventFilterGroup> it = m_filters.values().iterator();
		while(it.hasNext()) {
			EventFilterGroup next = it.next();
			severity = Math.max(severity, next.getMaxAV());
		}
		return severity;
	}
	
	/**
	 * @return the max severity for KPIs of all filters in this object
	 */
	public int getMaxKPI() {
		int severity = 1;
		Iterator<EventFilterGroup> it = m_filters.values().iterator();
		while(it.hasNext()) {
			EventFilterGroup next = it.next();
			severity = Math.max(severity, next.getMaxKPI());
		}
		return severity;
	}

	/**
	 * @return the max severity for Other type Events
	 */
	public int getMaxOther() {
		int severity = 1;
		Iterator<EventFilterGroup> it = m_filters.values().iterator();
		while(it.hasNext()) {
			EventFilterGroup next = it.next();
			severity = Math.max(severity, next.getMaxOther());
		}
		return severity;
	}
	
	/**
	 * @param sev - the severity level to count
	 * @param av - flag to mark the count AVAILABILITY type events
	 * @param kpi - flag to mark the count KPI type events
	 * @param other - flag to mark the count OTHER type events
	 * @return the sum of the counts of all {@link EventFilterGroup} objects
	 */
	public int getCount(int sev, boolean av, boolean kpi, boolean other) {
		int sum = 0;
		Iterator<EventFilterGroup> it = m_filters.values().iterator();
		while(it.hasNext()) {
			EventFilterGroup next = it.next();
			sum += next.getCount(sev, av, kpi, other);
		}
		return sum;
	}
	
	public String getID() {
		return m_id;
	}
	
	public String getDescription() {
		return m_description;
	}

	/**
	 * add filters to the list if filter.getName() is not null
	 * @param filter - the filter to add
	 */
	protected void addFilters(EventFilterGroup filter) {
		// ConcurrentHashMap rejects null keys, so this guard is what keeps a nameless group from
		// throwing.
		if(filter!=null && filter.getName()!=null)
			m_filters.put(filter.getName(), filter);
	}
	
	/**
	 * the given filter will be removed from {@link #m_filters}
	 * @param filter - the filter to remove
	 */
	protected void removeFilters(EventFilterGroup filter) {
		if(filter!=null && filter.getName()!=null)
			m_filters.remove(filter.getName());
	}
	
	/**
	 * @param name 
	 * @return the {@link EventFilterGroup} for the given name
	 */
	public IServiceStatus getFilterGroupByName(String name) {
		// The null check is required because ConcurrentHashMap.containsKey(null) throws. An empty
		// name returns null without a lookup.
		if((name!=null) && (name.length()>0) && (m_filters.containsKey(name)))
			return m_filters.get(name);
		
		return null;
	}
	
	/**
	 * @return {@link #m_filters}
	 */
	public Map<String,EventFilterGroup> getFilters() {
		// This returns the live map, so changes through it alter this dashboard.
		return m_filters;
	}
	
	/**
	 * 
	 * @param name 
	 * @return true if {@link #m_filters} contains this ,name,
	 */
	public Boolean hasFilterGroup(String name) {
		// Unlike getFilterGroupByName, a null name here throws NullPointerException.
		return m_filters.containsKey(name);
	}
	
	/**
	 * @return {@link #m_name}
	 */
	public String getName() {
		return m_name;
	}
	
	/**
	 * @return a new list of all {@link EventFilterGroup} objects
	 */	
	public List<EventsAndStatus> getEvents() {
		// The list is a snapshot; changing it does not touch m_filters.
		return new ArrayList<EventsAndStatus>(m_filters.values());
	}

	/**
	 * Calculate and return
		wSUM(availabilty average)/total_count_av
	 * 
	 * @return the weighted average or 0 if the total count is 0
	 */
	public double getWAvrgAV() {
		//each group's average is weighted by its event count
		int sum = 0;
		double tempWA = 0;
		Iterator <EventFilterGroup> it = m_filters.values().iterator();
		while(it.hasNext()) {
			EventFilterGroup next = it.next();
			// For example, a group averaging 4 over 2 events and one averaging 2 over 6 give
			// (8+12)/8 = 2.5. Without the zero check, 0.0/0 would be NaN.
			int mul = next.getCountAV(false, false);
			tempWA += next.getWAverageAV() * mul;
			sum += mul;
		}
		return (sum==0? 0 : tempWA/sum);
	}
	
	/**
	 * Calculate and return
		wSUM(kpis average)/total_count_kpi
	 * 
	 * @return the weighted average or 0 if the total count is 0
	 */
	public double getWAvrgKPI() {
		//each group's average is weighted by its event count
		int sum = 0;
		double tempWA = 0;
		Iterator <EventFilterGroup> it = m_filters.values().iterator();
		while(it.hasNext()) {
			EventFilterGroup next = it.next();
			// The same weighting as getWAvrgAV, using KPI counts.
			int mul = next.getCountKPI(false, false);
			tempWA += next.getWAverageKPI() * mul;
			sum += mul;
		}
		return (sum==0? 0 : tempWA/sum);
	}

	/**
	 * Calculate and return
		wSUM(other average)/total_count_other
	 * 
	 * @return the weighted average or 0 if the total count is 0
	 */
	public double getWAvrgOther() {
		//each group's average is weighted by its event count
		int sum = 0;
		double tempWA = 0;
		Iterator <EventFilterGroup> it = m_filters.values().iterator();
		while(it.hasNext()) {
			EventFilterGroup next = it.next();
			// The same weighting as getWAvrgAV, using OTHER counts.
			int mul = next.getCountOther(false, false);
			tempWA += next.getWAverageOther() * mul;
			sum += mul;
		}
		return (sum==0? 0 : tempWA/sum);
	}
	
	/**
	 * 
	 * @return a map of all {@link EventFilterGroup} event objects
	 */
	public Map<SEventFwd,SEventFwd> getEventMap() {
		Map<SEventFwd,SEventFwd> map = new HashMap<SEventFwd, SEventFwd>();
		Iterator<EventFilterGroup> it = m_filters.values().iterator();
		while(it.hasNext()) {
			EventFilterGroup next = it.next();
			// An event held by several groups ends up as one entry, and the last group visited
			// wins.
			map.putAll(next.getEvents().getEventMap());
		}
		return map;
	}
	
	
	@Override
	public boolean equals(Object obj) {
		// Equality and hash depend only on the name. A null name makes this throw. Any object
		// whose string form equals the name, including a plain String, compares equal.
		return toString().equals(""+obj);
	}
	
	@Override
	public int hashCode() {
		return toString().hashCode();
	}
	
	@Override
	public String toString() {
		return getName();
	}

	@Override
	public int compareTo(ServiceDashBoard o) {
		// Ordering ignores case while equals does not, so "Web" and "web" sort together but are
		// not equal.
		return getName().compareToIgnoreCase(o.getName());
	}

	/**
	 * identifies a {@link ServiceDashBoard} by the following attributes:
		getName()
		getID()
		getDescription()
	 * and the entries of 
		{@link #m_filters}
	 * @param sdb - the second object to compare this object to
	 * @return true/false
	 */
	public boolean isIdenticalByAttributes(ServiceDashBoard sdb) {
		// Any failure, such as a null sdb, a null attribute or an exception from a group's equals,
		// yields false instead of propagating.
		try {
			if(!getID().equals(sdb.getID()))
				return false;
			if(!getName().equals(sdb.getName()))
				return false;
			if(!getDescription().equals(sdb.getDescription()))
				return false;
			if(m_filters.size()!=sdb.m_filters.size())
				return false;
			for(Map.Entry<String, EventFilterGroup> entry : m_filters.entrySet()) {
				if(!sdb.m_filters.containsKey(entry.getKey()))
					return false;
				EventFilterGroup sdbGroup = sdb.m_filters.get(entry.getKey());
				if(!entry.getValue().equals(sdbGroup))
					return false;
			}
		} catch(Throwable t) {
			return false;
		}
		return true;
	}
}
