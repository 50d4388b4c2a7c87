/*
 * Sums up the active events of an event provider into per-service severity counters, using named
 * filter groups to decide which events belong to this service. summarize() resets every counter
 * and the cached event set, then walks each active event and hands those matched by a group to
 * applyEvent, which files them into alert, KPI or other counters. The status getters and the KPI
 * average read only those counters, so they reflect the last summarize() call. As a viewer filter,
 * filter() keeps the elements that some group matches and tallies the rest into inherited inactive
 * counters. equals, hashCode, toString and compareTo all read the name.
 */
package com.britevio.boom.engine;

import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.ext.EventsAndStatus;
import com.britevio.shared.ext.IServiceStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.Viewer;

public class ServiceDashBoard extends EventFilter implements IServiceStatus, Comparable<ServiceDashBoard> {
	/**
	 * Alert counts for severities 1 to 5, filled by applyEvent during summarize().
	 */
	private int m_AVnormal = 0;
	private int m_AVwarn = 0;
	private int m_AVmin = 0;
	private int m_AVmaj = 0;
	private int m_AVcrit = 0;
	/**
	 * Highest alert severity seen; it starts at 1 and summarize() resets it to 1, so getStatusAV
	 * reports 1 even when no alert matched.
	 */
	private int m_AVMAX = 1;
	private int m_KPInormal = 0;
	private int m_KPIwarn = 0;
	private int m_KPImin = 0;
	private int m_KPImaj = 0;
	private int m_KPIcrit = 0;
	/**
	 * Counters for events that are neither alert nor KPI; although public, summarize() overwrites
	 * them on each run.
	 */
	public int m_normal = 0;
	public int m_warn = 0;
	public int m_min = 0;
	public int m_maj = 0 ;
	public int m_crit = 0;
	/**
	 * Events counted by the last summarize(), keyed by event ID; getSize and getEvents read it.
	 */
	private Map<String, SEventFwd> m_IDs = new HashMap<String, SEventFwd>();
	/**
	 * Filter groups keyed by group name, so adding a group under an existing name replaces the old
	 * one.
	 */
	private Map<String, EventFilterGroup> m_filters = new HashMap<String, EventFilterGroup>();
	private String m_name = null;
	private String m_id = null;
	private String m_description = "";
	/**
	 * isGlobalOnly, isOverloaded and isLocalOnly read this as 0, 1 and 2; any other value makes
	 * all three return false.
	 */
	private int m_serviceMode = 0;
	private boolean m_isChanged = false;
	/**
	 * Lazily built by getEvents and set back to null by summarize(), so the next getEvents call
	 * rebuilds it from the new IDs.
	 */
	private EventsAndStatus EaS;
	private AtomicBoolean m_selected = new AtomicBoolean(false);

	private IEventProvider m_eventStorage = null;
	
	/**
	 * Each dashboard built this way gets a fresh random UUID string as its ID.
	 */
	public ServiceDashBoard(String name, IEventProvider ep){
		this(name, UUID.randomUUID().toString(), ep);
	}
	
	public ServiceDashBoard(String name, String id, IEventProvider ep){
		m_name = name;
		m_id = id;
		// m_isLocked is inherited from EventFilter; every new dashboard starts locked.
		m_isLocked = true;//default filter is locked everytime
		m_eventStorage = ep;
		
	}
	public boolean isGlobalOnly(){
		if (m_serviceMode == 0){
			return true;
		}else{
			return false;
		}
	}
	public boolean isOverloaded(){
		if (m_serviceMode == 1){
			return true;
		}else{
			return false;
		}
	}
	public boolean isLocalOnly(){
		if (m_serviceMode == 2 ){
			return true;
		}else{
			return false;
		}
	}
	public void setMode(int mode){
		m_serviceMode = mode;
	}
	public int getMode(){
		return m_serviceMode;
	}
	
	public void setChanged(){
		m_isChanged = true;
	}
	
	public boolean isChanged(){
		return m_isChanged;
	}
	
	public String getID(){
		return m_id;
	}
	public String getDescription(){
		return m_description;
	}
	
	public void setDecription(String descr){
		m_description = descr;
	}
	
	
	/**
	 * A null group or a group with a null name is ignored without error.
	 */
	public void addFilters(EventFilterGroup filter){
		if (filter != null){
			if (filter.getName() != null){
				m_filters.put(filter.getName(), filter);	
			}
		}
	}
	
	public void removeFilters(EventFilterGroup filter){
		if (filter != null){
			if (filter.getName() != null){
				m_filters.remove(filter.getName());	
			}
		}
	}
	
	/**
	 * A null or empty name returns null, the same as a name with no group.
	 */
	public IServiceStatus getFilterGroupByName(String name){
		if (name == null) return null;
		if (name.length() <= 0)return null;
		if (m_filters.containsKey(name)){
			return m_filters.get(name);
		}
		return null;
	}
	
	/**
	 * Returns the live map, so changes made by the caller affect summarize() and select().
	 */
	public Map<String, EventFilterGroup> getFilters(){
		return m_filters;
	}
	
	public Boolean hasFilterGroup(String name){
		return m_filters.containsKey(name);
	}

	
	/**
	 * The order matters: all counters and group statistics are cleared before matching, so calling
	 * this twice does not double the counts.
	 */
	public void summarize(){
		//calculate all active alerts in events
		
		m_IDs.clear();//clean IDs
		EaS = null;//clear set of maps
		m_AVnormal = 0;
		m_AVwarn = 0;
		m_AVmin = 0;
		m_AVmaj = 0;
		m_AVcrit = 0;	
		m_AVMAX = 1;
		m_KPInormal = 0;
		m_KPIwarn = 0;
		m_KPImin = 0;
		m_KPImaj = 0;
		m_KPIcrit = 0;
		m_normal = 0;
		m_warn = 0;
		m_min = 0;
		m_maj = 0;
		m_crit = 0;
		Iterator<String> itKeys = m_filters.keySet().iterator();
		while (itKeys.hasNext()){
			m_filters.get(itKeys.next()).cleanMaxis();;//reset stat info of filters 
		}
		// m_eventStorage must be non-null here; it is only set by the constructors.
		Iterator<String> it = m_eventStorage.getActive();//outerloop in Events.Active
		while (it.hasNext()){
			String ID = it.next();
			SEventFwd event =(SEventFwd)m_eventStorage.getActive(ID);
			Iterator<String> itF = m_filters.keySet().iterator();//inner loop in m_filters
			while (itF.hasNext()){
				String nameF = itF.next();
				EventFilterGroup efg = m_filters.get(nameF);
				// The break means an event that several groups match is counted once, by whichever
				// group the map iteration reaches first.
				if (efg.isMatched(event)){
					applyEvent(event);
					break;
				}
			}
		}	
		// Clears the flag that setChanged() raises.
		m_isChanged = false;
	}
	
	/**
	 * An event with both typeA and typeK positive counts only as an alert; a severity outside 1 to
	 * 5 is still stored in m_IDs but raises no counter.
	 */
	private void applyEvent(SEventFwd event){
		m_IDs.put(event.getID(), event);
		if (event.getTypeA() > 0){
			//alert
			switch (event.getSeverityInt()){
				case 1:
					m_AVnormal++;
					// m_AVMAX only ever rises, so it ends as the highest alert severity among
					// matched events.
					if (m_AVMAX < 1) m_AVMAX = 1;
					break;
				case 2:
					m_AVwarn++;
					if (m_AVMAX < 2) m_AVMAX = 2;
					break;
				case 3:
					m_AVmin++;
					if (m_AVMAX < 3) m_AVMAX = 3;
					break;
				case 4:
					m_AVmaj++;
					if (m_AVMAX < 4) m_AVMAX = 4;
					break;
				case 5:
					m_AVcrit++;
					// Severity 5 is the top value, so it is assigned without a comparison.
					m_AVMAX = 5;
					break;
				default:
					break;
			}
		}else if (event.getTypeK() > 0){
			//KPI
			switch (event.getSeverityInt()){
			case 1:
				m_KPInormal++;
				break;
			case 2:
				m_KPIwarn++;
				break;
			case 3:
				m_KPImin++;
				break;
			case 4:
				m_KPImaj++;
				break;
			case 5:
				m_KPIcrit++;
				break;
			default:
				break;
			}
		}else{
			//default
			switch (event.getSeverityInt()){
			case 1:
				m_normal++;
				break;
			case 2:
				m_warn++;
				break;
			case 3:
				m_min++;
				break;
			case 4:
				m_maj++;
				break;
			case 5:
				m_crit++;
				break;
			default:
				break;
			}
			
		}
	}

	@Override
	public int getStatusAV(){
		return m_AVMAX;
	}
	/**
	 * count KPI severity MAX
	 * @return status of Events rate for KPI counters MAX
	 */
	@Override
	public int getStatusKPI() {
		// Returns the highest severity whose count is nonzero, or 0 when there are none; for
		// example 3 warnings and 1 major give 4. Unlike getStatusAV, there is no floor of 1.
		int res = 0;
		if (getKPIcrit() > 0){
			res = 5; 
		}else if (getKPImaj() > 0){
			res = 4;
		}else if (getKPImin() > 0){
			res = 3;
		}else if (getKPIwarn() > 0){
			res = 2;
		}else if (getKPInormal() > 0){
			res = 1;
		}		
		return res;
	}
	/**
	 * 
	 * @return status of Event rate for other counters MAX
	 */
	@Override
	public int getStatusOther() {
		// Same scheme as getStatusKPI over the counters for other events.
		int res = 0;
		if (getcrit() > 0){
			res = 5;
		}else if (getmaj() > 0){
			res = 4;
		}else if (getmin() > 0){
			res = 3;
		}else if (getwarn() > 0){
			res = 2;
		}else if (getnormal() > 0){
			res = 1;
		}
		return res;
	}
	
	public String getName(){
		return m_name;
	}
	public void setName(String name){
		m_name = name;
	}

	
	/**
	 * Get average value of rate of active KPIs by severity:
	 * each severity share is weighted by exp(severity), the result is
	 * scaled logarithmically against exp(5) and shifted by 0.1
	 * @return weighted average, 0 when there are no KPIs
	 */
	public double getKpiWAverage() {
		int sum = getKPITotal();
		// With no KPIs the method returns 0 early, which also keeps the logarithm away from zero.
		if ( sum == 0) return 0;
		double val = (double) m_KPInormal / sum * Math.exp(1.0); 
		val += (double) m_KPIwarn / sum * Math.exp(2.0);
		val += (double) m_KPImin / sum * Math.exp(3.0);
		val += (double) m_KPImaj / sum * Math.exp(4.0);
		val += (double) m_KPIcrit / sum * Math.exp(5.0);
		//logarithm of the result
		val = Math.log(val) / Math.log(Math.exp(5.0)) - 0.1d;
		return val;
	}

	public int getKPITotal(){
		return m_KPIcrit + m_KPImaj + m_KPImin + m_KPIwarn + m_KPInormal;
	}
	/**
	 * get total of counters of Alarms and Warnings
	 * @return Sum of Active Alarms
	 */
	public int getAVTotal(){
		return m_AVcrit + m_AVmaj + m_AVmin + m_AVwarn + m_AVnormal;
	}
	
	/**
	 * Counts the events that matched, including those whose severity fell outside 1 to 5 and
	 * raised no counter.
	 */
	public int getSize(){
		return m_IDs.size();
	}
	public Map<String, SEventFwd> getIDs(){
		return m_IDs;
	}
	public int getcrit(){
		return m_crit;
	}

	/**
	 * @return the m_AVnormal
	 */
	public int getAVnormal() {
		return m_AVnormal;
	}


	/**
	 * @return the m_AVwarn
	 */
	public int getAVwarn() {
		return m_AVwarn;
	}


	/**
	 * @return the m_AVmin
	 */
	public int getAVmin() {
		return m_AVmin;
	}


	/**
	 * @return the m_AVmaj
	 */
	public int getAVmaj() {
		return m_AVmaj;
	}


	/**
	 * @return the m_AVcrit
	 */
	public int getAVcrit() {
		return m_AVcrit;
	}


	/**
	 * @return the m_KPInormal
	 */
	public int getKPInormal() {
		return m_KPInormal;
	}


	/**
	 * @return the m_KPIwarn
	 */
	public int getKPIwarn() {
		return m_KPIwarn;
	}


	/**
	 * @return the m_KPImin
	 */
	public int getKPImin() {
		return m_KPImin;
	}


	/**
	 * @return the m_KPImaj
	 */
	public int getKPImaj() {
		return m_KPImaj;
	}


	/**
	 * @return the m_KPIcrit
	 */
	public int getKPIcrit() {
		return m_KPIcrit;
	}


	/**
	 * @return the m_normal
	 */
	public int getnormal() {
		return m_normal;
	}


	/**
	 * @return the m_warn
	 */
	public int getwarn() {
		return m_warn;
	}


	/**
	 * @return the m_min
	 */
	public int getmin() {
		return m_min;
	}


	/**
	 * @return the m_maj
	 */
	public int getmaj() {
		return m_maj;
	}
	
	/**
	 * filter all events got from table
	 * based on the filter groups of this service
	 */	
	@Override
	public Object[] filter(Viewer viewer, Object parent, Object[] elements) {
		// The inherited inactive counters are reset on each call, so they describe only this batch
		// of elements.
		cleanCounters();
	    int size= elements.length;
	    ArrayList out= new ArrayList(size);
	    for (int i= 0; i < size; i++) {
	        Object element= elements[i];
	        if (select(viewer, parent, element)){
	            out.add(element);
	        }else{
	        	countInvisible(element);
	        }
	    }
	    // For example, 10 elements with 7 selected leave m_filtered at 3.
	    m_filtered = elements.length - out.size();//calculate filtered
	    return out.toArray();
	}
	
	@Override
	public Object[] filter(Viewer viewer, TreePath parentPath, Object[] elements){
		// The tree form passes the last path segment as the parent; select() does not use the
		// parent.
		Object parent = parentPath.getLastSegment();
		return filter(viewer, parent, elements);
	}
	
	
	@Override
	public boolean select(Viewer viewer, Object parentElement,
			Object element)
	{
		// Every element must be an SEvent or the cast throws; with no filter groups nothing is
		// selected.
		SEvent event = (SEvent)element;
		
		//inner loop in m_filters
		Iterator<String> itF = m_filters.keySet().iterator();
		while (itF.hasNext()){
			String nameF = itF.next();
			EventFilterGroup efg = m_filters.get(nameF);
			if (efg.isMatched(event)){
				return true;
			}
		}
		return false;
	}		

	private void countInvisible(Object element) {
		int sev = ((SEvent)element).getSeverityInt();
		//negative severities are mapped into the 0..5 range
		if (sev < 0) sev += 6;
		// After the shift, -1 maps to 5 and -6 maps to 0, while values below -6 or above 5 fall to
		// default and are not counted.
		switch(sev){
		case 0:
			m_inactiveUnknown ++;
			break;
		case 1:
			m_inactiveNormal ++;
			break;
		case 2:
			m_inactiveWarning ++;
			break;
		case 3:
			m_inactiveMinor ++;
			break;
		case 4:
			m_inactiveMajor ++;
			break;
		case 5:
			m_inactiveCritical ++;
			break;
		default:
			break;
			
		}
	}

	private void cleanCounters() {
		m_inactiveUnknown = 0;
		m_inactiveNormal = 0;
		m_inactiveWarning = 0;
		m_inactiveMinor = 0;
		m_inactiveMajor = 0;
		m_inactiveCritical = 0;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Two dashboards are equal when ID, name, description, mode and filter groups all match;
		// any other object is equal when its string form equals the name, and null compares as the
		// text "null".
		if (obj instanceof ServiceDashBoard) {
				ServiceDashBoard sd = (ServiceDashBoard) obj;
				return getID().equals(sd.getID()) &&
				getName().equals(sd.getName()) &&
				getDescription().equals(sd.getDescription()) &&
				getMode() == sd.getMode() && 
				equalMaps(getFilters(), sd.getFilters());
		}else{
			return toString().equals(obj + "");
		}
	}
	/**
	 * Compares sizes first, then each key of m1; a key absent from m2 yields null, which is passed
	 * to equals.
	 */
	public boolean equalMaps(Map<String, EventFilterGroup> m1, Map<String, EventFilterGroup> m2){
		if (m1.size() != m2.size()){
			return false;
		}
		Iterator it = m1.keySet().iterator();
		while (it.hasNext()){
			String key = (String)it.next();
			if (!m1.get(key).equals(m2.get(key)))
				return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		// Hashes only the name, which matches equals, since equal dashboards share a name; a null
		// name throws here.
		return toString().hashCode();
	}
	
	@Override
	public String toString() {
		return getName();
	}

	@Override
	public EventsAndStatus getEvents() {
		// The snapshot is built once per summarize() from the values of m_IDs.
		if (EaS == null){
			EaS = new EventsAndStatus();
			EaS.addAll(m_IDs.values());
		}
		return EaS;
	}

	@Override
	public void invalidateStatus() {
		
		
	}

	public boolean isSelected() {
		return m_selected.get();
	}

	public void setSelected(boolean selected) {
			if (selected){
				m_selected.set(true);
			}else{
				m_selected.set(false);
			}
	}

	@Override
	public int compareTo(ServiceDashBoard o) {
		// Ordering ignores case, so "Alpha" and "alpha" compare as 0 even when equals returns
		// false.
		return this.getName().compareToIgnoreCase(o.getName());
	}

	/**
	 * Like equals but skips the mode and checks that each key exists in the other map; any
	 * Throwable, such as a null name or a null sdb, returns false.
	 */
	public boolean isIdenticalByAttributes(ServiceDashBoard sdb){
		try {
			if (!(getID().equals(sdb.getID()))) return false;
			if (!(getName().equals(sdb.getName()))) return false;
			if (!(getDescription().equals(sdb.getDescription()))) return false;
			if (!(m_filters.size() == sdb.m_filters.size())) return false;
			Iterator<Map.Entry<String, EventFilterGroup>> it = m_filters.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, EventFilterGroup> entry = it.next();
				if (!sdb.m_filters.containsKey(entry.getKey())) return false;
				EventFilterGroup second = sdb.m_filters.get(entry.getKey());
				if (      !entry.getValue().equals(second)  ) return false;
			}
			return true;
		} catch (Throwable e) {
			//ignore null
			return false;
		}
	}

	@Override
	public String getLabel() {
		// The label is the dashboard name.
		return getName();
	}

	@Override
	public String getLabelOrName() {
		return getName();
	}

}
