/*
 * Counts active events by kind (availability, KPI, other) and by severity in eighteen atomic
 * counters, so the worst severity and the message totals can be read without scanning events.
 * addActiveEvent and removeActiveEvent are the only writers in this class. Each first checks the
 * ID map to drop repeats, then picks one counter from typeA, typeK and the severity code, and
 * increments or decrements it. Readers call get on the counters one at a time, so under concurrent
 * updates a total or maximum may combine values from different moments. With ID storage off,
 * addActiveEvent puts nothing in the map, so removeActiveEvent finds no ID and leaves the counts
 * unchanged.
 */
package com.britevio.server.cube;

import com.britevio.shared.SEventFwd;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AbstractEventSummary {
	
	
	/**
	 * Selects the counter group for getCount(int, TYPE); addActiveEvent does not use it and takes
	 * the kind from typeA and typeK instead.
	 */
	public enum TYPE {
		AVAILABILITY,
		KPI,
		OTHER
	}
	
	/**
	 * One counter per severity level, from 0 (unknown) through 5 (critical), for availability
	 * events; the KPI and other groups below follow the same layout.
	 */
	protected AtomicInteger m_sevUnknAV = new AtomicInteger(0);
	protected AtomicInteger m_sevNormAV = new AtomicInteger(0);
	protected AtomicInteger m_sevWarnAV = new AtomicInteger(0);
	protected AtomicInteger m_sevMinAV = new AtomicInteger(0);
	protected AtomicInteger m_sevMajAV = new AtomicInteger(0);
	protected AtomicInteger m_sevCritAV = new AtomicInteger(0);
	
	protected AtomicInteger m_sevUnknKPI = new AtomicInteger(0);
	protected AtomicInteger m_sevNormKPI = new AtomicInteger(0);
	protected AtomicInteger m_sevWarnKPI = new AtomicInteger(0);
	protected AtomicInteger m_sevMinKPI = new AtomicInteger(0);
	protected AtomicInteger m_sevMajKPI = new AtomicInteger(0);
	protected AtomicInteger m_sevCritKPI = new AtomicInteger(0);
	
	protected AtomicInteger m_sevUnknOther = new AtomicInteger(0);
	protected AtomicInteger m_sevNormOther = new AtomicInteger(0);
	protected AtomicInteger m_sevWarnOther = new AtomicInteger(0);
	protected AtomicInteger m_sevMinOther = new AtomicInteger(0);
	protected AtomicInteger m_sevMajOther = new AtomicInteger(0);
	protected AtomicInteger m_sevCritOther = new AtomicInteger(0);
	
	/**
	 * Maps event ID to event, sized for about 100 entries with load factor 0.9 and concurrency
	 * level 3; it filters duplicate adds and removes and backs getIndicationIDs.
	 */
	protected Map<String, Object> indicationsMap = new ConcurrentHashMap<String, Object>(100, 0.9f, 3);
	/**
	 * Set only by the constructor; when it is false the map stays empty.
	 */
	boolean m_storeIndicationIDs = true;

	public AbstractEventSummary(boolean storeIndicationIDs){
		m_storeIndicationIDs = storeIndicationIDs;
	}
	
	/**
	 * A positive typeA takes precedence even when typeK is also positive. Example: typeA 0, typeK
	 * 2 and severity -2 increment m_sevMajKPI. A severity outside -6..5 matches no case, so
	 * nothing is counted. With ID storage on, that ID is still recorded, and a later remove finds
	 * it and again changes no counter.
	 */
	public void addActiveEvent(SEventFwd sef){
		
		// With IDs stored, putIfAbsent records the ID and filters duplicates in one step. With this off,
		// nothing is stored, so the guard never matches and repeated adds of one ID each count.
		if (m_storeIndicationIDs ? indicationsMap.putIfAbsent(sef.getID(), sef) != null : indicationsMap.containsKey(sef.getID())){//already added, happens for additional inserts from/to the external hosts
			return;
		}
		
		// each severity level has two codes: a negative one (-6..-1) and a positive one (0..5)
		if (sef.getTypeA() > 0){// availability
			switch (sef.getSeverityInt()){
			case -6:
			case 0:
				m_sevUnknAV.incrementAndGet();
				break;
			case -5:
			case 1:
				m_sevNormAV.incrementAndGet();
				break;
			case -4:
			case 2:
				m_sevWarnAV.incrementAndGet();
				break;
			case -3:
			case 3:
				m_sevMinAV.incrementAndGet();
				break;
			case -2:
			case 4:
				m_sevMajAV.incrementAndGet();
				break;
			case -1:
			case 5:
				m_sevCritAV.incrementAndGet();
				break;
			}
		}else if (sef.getTypeK() > 0){//KPI
			switch (sef.getSeverityInt()){
			case -6:
			case 0:
				m_sevUnknKPI.incrementAndGet();
				break;
			case -5:
			case 1:
				m_sevNormKPI.incrementAndGet();
				break;
			case -4:
			case 2:
				m_sevWarnKPI.incrementAndGet();
				break;
			case -3:
			case 3:
				m_sevMinKPI.incrementAndGet();
				break;
			case -2:
			case 4:
				m_sevMajKPI.incrementAndGet();
				break;
			case -1:
			case 5:
				m_sevCritKPI.incrementAndGet();
				break;
			}
		}else{//other
			switch (sef.getSeverityInt()){
			case -6:
			case 0:
				m_sevUnknOther.incrementAndGet();
				break;
			case -5:
			case 1:
				m_sevNormOther.incrementAndGet();
				break;
			case -4:
			case 2:
				m_sevWarnOther.incrementAndGet();
				break;
			case -3:
			case 3:
				m_sevMinOther.incrementAndGet();
				break;
			case -2:
			case 4:
				m_sevMajOther.incrementAndGet();
				break;
			case -1:
			case 5:
				m_sevCritOther.incrementAndGet();
				break;
			}
		}
		
	}
	
	/**
	 * The counter is picked from the sef passed here, not from the stored event, so it needs the
	 * same typeA, typeK and severity as at add time to undo the matching increment. Removing an ID
	 * that was never added, or removing it twice, returns at the first check without touching any
	 * counter.
	 */
	public void removeActiveEvent(SEventFwd sef){
		if (null == indicationsMap.remove(sef.getID())){//already removed, happens for additional removes from/to external hosts
			return;
		}
		
		if (sef.getTypeA() > 0){// availability
			switch (sef.getSeverityInt()){
			case -6:
			case 0:
				m_sevUnknAV.decrementAndGet();
				break;
			case -5:
			case 1:
				m_sevNormAV.decrementAndGet();
				break;
			case -4:
			case 2:
				m_sevWarnAV.decrementAndGet();
				break;
			case -3:
			case 3:
				m_sevMinAV.decrementAndGet();
				break;
			case -2:
			case 4:
				m_sevMajAV.decrementAndGet();
				break;
			case -1:
			case 5:
				m_sevCritAV.decrementAndGet();
				break;
			}
		}else if (sef.getTypeK() > 0){//KPI
			switch (sef.getSeverityInt()){
			case -6:
			case 0:
				m_sevUnknKPI.decrementAndGet();
				break;
			case -5:
			case 1:
				m_sevNormKPI.decrementAndGet();
				break;
			case -4:
			case 2:
				m_sevWarnKPI.decrementAndGet();
				break;
			case -3:
			case 3:
				m_sevMinKPI.decrementAndGet();
				break;
			case -2:
			case 4:
				m_sevMajKPI.decrementAndGet();
				break;
			case -1:
			case 5:
				m_sevCritKPI.decrementAndGet();
				break;
			}
		}else{//other
			switch (sef.getSeverityInt()){
			case -6:
			case 0:
				m_sevUnknOther.decrementAndGet();
				break;
			case -5:
			case 1:
				m_sevNormOther.decrementAndGet();
				break;
			case -4:
			case 2:
				m_sevWarnOther.decrementAndGet();
				break;
			case -3:
			case 3:
				m_sevMinOther.decrementAndGet();
				break;
			case -2:
			case 4:
				m_sevMajOther.decrementAndGet();
				break;
			case -1:
			case 5:
				m_sevCritOther.decrementAndGet();
				break;
			}
		}
	}
	
	
	/**
	 * Example: AV holds a major event (4), KPI a critical one (5) and other is empty, so
	 * max(max(4, 5), 0) gives 5.
	 */
	public int getMaximumTotal(){
		return Math.max(Math.max(getMaximumAV(), getMaximumKPI()), getMaximumOther());
	}
	
	
	/**
	 * Checks from critical downward and returns the first level with a positive count. The unknown
	 * counter is never read, so a group holding only unknown events returns 0, the same as an
	 * empty one.
	 */
	public int getMaximumAV(){
		if (	m_sevCritAV.get() > 0){
			return 5;
		}
		if (	m_sevMajAV.get() > 0){
			return 4;
		}
		if (	m_sevMinAV.get() > 0){
			return 3;
		}
		if (	m_sevWarnAV.get() > 0){
			return 2;
		}
		if (	m_sevNormAV.get() > 0){
			return 1;
		}
		
		return 0;
	}
	

	public int getMaximumKPI(){
		if (	m_sevCritKPI.get() > 0){
			return 5;
		}
		if (	m_sevMajKPI.get() > 0){
			return 4;
		}
		if (	m_sevMinKPI.get() > 0){
			return 3;
		}
		if (	m_sevWarnKPI.get() > 0){
			return 2;
		}
		if (	m_sevNormKPI.get() > 0){
			return 1;
		}
		
		return 0;
	}
	
	public int getMaximumOther(){
		if (	m_sevCritOther.get() > 0){
			return 5;
		}
		if (	m_sevMajOther.get() > 0){
			return 4;
		}
		if (	m_sevMinOther.get() > 0){
			return 3;
		}
		if (	m_sevWarnOther.get() > 0){
			return 2;
		}
		if (	m_sevNormOther.get() > 0){
			return 1;
		}
		
		return 0;
	}
	
	/**
	 * Sums all eighteen counters, unknown included, so it can be above zero while getMaximumTotal
	 * returns 0.
	 */
	public int getNumberOfMessagesTotal(){
		return getNumberOfMessagesAV() + getNumberOfMessagesKPI() + getNumberOfMessagesOther();
	}
	
	public int getNumberOfMessagesAV(){
		return m_sevCritAV.get() + m_sevMajAV.get() + m_sevMinAV.get() 
		+ m_sevWarnAV.get() + m_sevNormAV.get() + m_sevUnknAV.get();
	}
	
	public int getNumberOfMessagesKPI(){
		return m_sevCritKPI.get() + m_sevMajKPI.get() + m_sevMinKPI.get() 
		+ m_sevWarnKPI.get() + m_sevNormKPI.get() + m_sevUnknKPI.get();
	}
	
	public int getNumberOfMessagesOther(){
		return m_sevCritOther.get() + m_sevMajOther.get() + m_sevMinOther.get() 
		+ m_sevWarnOther.get() + m_sevNormOther.get() + m_sevUnknOther.get();
	}
	
	/**
	 * Returns the live key view of the map, so later adds and removes show through it; it is empty
	 * when ID storage is off.
	 */
	public Collection<String> getIndicationIDs(){
		return indicationsMap.keySet();
	}

	
	/**
	 * Accepts only the positive codes 0..5 used by the getMaximum methods; negative severity codes
	 * and values above 5 return 0. Example: getCount(4, TYPE.KPI) reads m_sevMajKPI.
	 */
	public int getCount(int severity, TYPE type){
		switch (severity) {
		case 0:
			switch (type) {
			case AVAILABILITY:
				return m_sevUnknAV.get();
			case KPI:
				return m_sevUnknKPI.get();
			case OTHER:
				return m_sevUnknOther.get();
			default:
				return 0;
			}
			
		case 1:
			switch (type) {
			case AVAILABILITY:
				return m_sevNormAV.get();
			case KPI:
				return m_sevNormKPI.get();
			case OTHER:
				return m_sevNormOther.get();
			default:
				return 0;
			}
			
		case 2:
			switch (type) {
			case AVAILABILITY:
				return m_sevWarnAV.get();
			case KPI:
				return m_sevWarnKPI.get();
			case OTHER:
				return m_sevWarnOther.get();
			default:
				return 0;
			}
			
		case 3:
			switch (type) {
			case AVAILABILITY:
				return m_sevMinAV.get();
			case KPI:
				return m_sevMinKPI.get();
			case OTHER:
				return m_sevMinOther.get();
			default:
				return 0;
			}
			
		case 4:
			switch (type) {
			case AVAILABILITY:
				return m_sevMajAV.get();
			case KPI:
				return m_sevMajKPI.get();
			case OTHER:
				return m_sevMajOther.get();
			default:
				return 0;
			}
			
		case 5:
			switch (type) {
			case AVAILABILITY:
				return m_sevCritAV.get();
			case KPI:
				return m_sevCritKPI.get();
			case OTHER:
				return m_sevCritOther.get();
			default:
				return 0;
			}

		default:
			return 0;
		}
	}
	
	/**
	 * Adds the three kinds for one severity level; for example, 5 gives critical AV plus critical
	 * KPI plus critical other, and any value outside 0..5 returns 0.
	 */
	public int getCount(int severity){
		switch (severity) {
		case 0:
			return m_sevUnknAV.get() + m_sevUnknKPI.get() + m_sevUnknOther.get();
		
		case 1:
			return m_sevNormAV.get() + m_sevNormKPI.get() + m_sevNormOther.get();
			
		case 2:
			return m_sevWarnAV.get() + m_sevWarnKPI.get() + m_sevWarnOther.get();
			
		case 3:
			return m_sevMinAV.get() + m_sevMinKPI.get() + m_sevMinOther.get();
			
		case 4:
			return m_sevMajAV.get() + m_sevMajKPI.get() + m_sevMajOther.get();
			
		case 5:
			return m_sevCritAV.get() + m_sevCritKPI.get() + m_sevCritOther.get();

		default:
			return 0;
		}
	}
}
