package com.britevio.shared.ext;

import com.britevio.shared.SEventFwd;
import com.britevio.shared.Severity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A set of events with counters per category and severity. An event counts as availability when
 * its type A is set, else as KPI when its type K is set, else as other.
 */
public class EventsAndStatus {

	protected static final int AV = 0;
	protected static final int KPI = 1;
	protected static final int OTHER = 2;

	/** severities run from UNKNOWN_F (-6) to CRITICAL (5) */
	private static final int SEV_OFFSET = -Severity.UNKNOWN_F;

	protected Map<SEventFwd,SEventFwd> m_values = new ConcurrentHashMap<SEventFwd,SEventFwd>();
	private final int[][] m_counters = new int[3][Severity.CRITICAL + SEV_OFFSET + 1];

	public EventsAndStatus() {
	}

	protected static int getCategory(SEventFwd sef) {
		if (sef.getTypeA() > 0) return AV;
		if (sef.getTypeK() > 0) return KPI;
		return OTHER;
	}

	/**
	 * Adds inc to the counter of the event's category and severity. Severities out of range are
	 * not counted.
	 */
	protected synchronized void applyCounter(SEventFwd sef, int inc) {
		int idx = sef.getSeverityInt() + SEV_OFFSET;
		if (idx >= 0 && idx < m_counters[0].length) {
			m_counters[getCategory(sef)][idx] += inc;
		}
	}

	/**
	 * Adds the event, or replaces an equal one held already (an update of the same event).
	 */
	public synchronized boolean add(SEventFwd sef) {
		SEventFwd old = m_values.put(sef, sef);
		if (old != null) {
			applyCounter(old, -1);
		}
		applyCounter(sef, 1);
		return true;
	}

	public void addAll(Collection<SEventFwd> col) {
		for (SEventFwd sef : col) {
			add(sef);
		}
	}

	/**
	 * Adds the events of other that pass the filter; a null filter passes all.
	 */
	public void add(EventsAndStatus other, ForwardFilter filter) {
		for (Iterator<SEventFwd> it = other.iterator(); it.hasNext();) {
			SEventFwd sef = it.next();
			if (filter == null || filter.checkEvent(sef)) {
				add(sef);
			}
		}
	}

	public boolean remove(SEventFwd sef) {
		SEventFwd old = m_values.remove(sef);
		if (old != null) {
			applyCounter(old, -1);
			return true;
		}
		return false;
	}

	public synchronized void clear() {
		m_values.clear();
		for (int[] c : m_counters) {
			java.util.Arrays.fill(c, 0);
		}
	}

	public boolean contains(SEventFwd sef) {
		return m_values.containsKey(sef);
	}

	public boolean containsOneOf(Collection<SEventFwd> col) {
		for (SEventFwd sef : col) {
			if (contains(sef)) return true;
		}
		return false;
	}

	public Iterator<SEventFwd> iterator() {
		return m_values.keySet().iterator();
	}

	public Map<SEventFwd,SEventFwd> getEventMap() {
		return m_values;
	}

	public synchronized int getCount(int sev, boolean av, boolean kpi, boolean other) {
		int idx = sev + SEV_OFFSET;
		if (idx < 0 || idx >= m_counters[0].length) return 0;
		int sum = 0;
		if (av) sum += m_counters[AV][idx];
		if (kpi) sum += m_counters[KPI][idx];
		if (other) sum += m_counters[OTHER][idx];
		return sum;
	}

	/**
	 * Counts the events of a category with severity NORMAL..CRITICAL, plus UNKNOWN when
	 * withUnknown, plus the negative (_F) severities when withF.
	 */
	private synchronized int getCount(int category, boolean withUnknown, boolean withF) {
		int sum = 0;
		for (int sev = Severity.UNKNOWN_F; sev <= Severity.CRITICAL; sev++) {
			boolean unknown = sev == Severity.UNKNOWN || sev == Severity.UNKNOWN_F;
			if (unknown && !withUnknown) continue;
			if (sev < 0 && !withF) continue;
			sum += m_counters[category][sev + SEV_OFFSET];
		}
		return sum;
	}

	public int getCountAV(boolean withUnknown, boolean withF) {
		return getCount(AV, withUnknown, withF);
	}

	public int getCountKPI(boolean withUnknown, boolean withF) {
		return getCount(KPI, withUnknown, withF);
	}

	public int getCountOther(boolean withUnknown, boolean withF) {
		return getCount(OTHER, withUnknown, withF);
	}

	public int getCountAll(boolean withUnknown, boolean withF) {
		return getCountAV(withUnknown, withF) + getCountKPI(withUnknown, withF) + getCountOther(withUnknown, withF);
	}

	/** highest severity (NORMAL..CRITICAL) held in the category, 0 when none */
	private synchronized int getMax(int category) {
		for (int sev = Severity.CRITICAL; sev >= Severity.NORMAL; sev--) {
			if (m_counters[category][sev + SEV_OFFSET] > 0) return sev;
		}
		return 0;
	}

	public int getMaxAV() {
		return getMax(AV);
	}

	public int getMaxKPI() {
		return getMax(KPI);
	}

	public int getMaxOther() {
		return getMax(OTHER);
	}

	public int getStatusAV() {
		return getMaxAV();
	}

	public int getStatusKPI() {
		return getMaxKPI();
	}

	public int getStatusOther() {
		return getMaxOther();
	}

	/** average severity of the events of a category with severity NORMAL..CRITICAL, 0 when none */
	private synchronized double getWAverage(int category) {
		int count = 0;
		int sum = 0;
		for (int sev = Severity.NORMAL; sev <= Severity.CRITICAL; sev++) {
			int c = m_counters[category][sev + SEV_OFFSET];
			count += c;
			sum += c * sev;
		}
		return count == 0 ? 0 : (double) sum / count;
	}

	public double getWAverageAV() {
		return getWAverage(AV);
	}

	public double getWAverageKPI() {
		return getWAverage(KPI);
	}

	public double getWAverageOther() {
		return getWAverage(OTHER);
	}

	private Collection<SEventFwd> getEvents(int category, int sev) {
		List<SEventFwd> list = new ArrayList<SEventFwd>();
		for (SEventFwd sef : m_values.keySet()) {
			if (getCategory(sef) == category && sef.getSeverityInt() == sev) {
				list.add(sef);
			}
		}
		return list;
	}

	public Collection<SEventFwd> getEventsAV(int sev) {
		return getEvents(AV, sev);
	}

	public Collection<SEventFwd> getEventsKPI(int sev) {
		return getEvents(KPI, sev);
	}

	public Collection<SEventFwd> getEventsOther(int sev) {
		return getEvents(OTHER, sev);
	}
}
