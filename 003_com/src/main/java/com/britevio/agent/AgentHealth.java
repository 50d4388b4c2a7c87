/*
 * Static holder for health counters and heap checks. Free memory is the unallocated heap (max
 * minus total) plus the free part of the allocated heap. isLowMemory uses hysteresis: it enters
 * low mode below 5 MB and leaves it only above max(7 MB, 5% of max heap). Each transition sends
 * one emergency and sets or clears the low-memory start time. The counters are AtomicLongs, and
 * per-policy counters live in a ConcurrentHashMap.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class contains some global variables (counters) used to detect agent state and indicates the amount of free available memory to work with.
 *
 */
public class AgentHealth {
	
	static Runtime rt = Runtime.getRuntime();
	static int MB = 1024*1024;
	static AtomicBoolean m_lowMemoryMode = new AtomicBoolean(false); 
	static long m_criticalFreeMemory = 5 * MB; // MB -> BYTES	
	/**
	 * With a 1024 MB max heap, 5% is about 51 MB and becomes the threshold; with 100 MB, 5% is 5
	 * MB and the 7 MB floor wins.
	 */
	static long m_normalFreeMmemory  = Math.max(7*MB, (long)(rt.maxMemory()*.05));
	
	static AtomicLong m_totalIncomingIndis = new AtomicLong(0);
	static AtomicLong m_totalMatchedIndis = new AtomicLong(0);
	static AtomicLong m_totalMatchedMonitorValues = new AtomicLong(0);
	static AtomicLong m_totalMonitorValues = new AtomicLong(0);
	static AtomicLong m_nonPolicySpecificIndis = new AtomicLong(0);
	static AtomicLong m_snmpTraps = new AtomicLong(0);
	
	static AtomicLong lowMemoryStart = new AtomicLong(0);
	
	private static Map<String, AtomicLong> m_specificCounters = new ConcurrentHashMap<String, AtomicLong>(10);
	
	public static long getAvailableFreeMemoryMB() {
		// Each part is divided separately, so the sum can be up to 1 MB lower than the byte value.
		// With max 512 MB, total 256 MB and free 100 MB, the result is 356.
		long unallocated = (rt.maxMemory() - rt.totalMemory()) / MB;
		long free        = rt.freeMemory()/MB;
		return unallocated + free;
	}
	public static long getAvailableFreeMemoryBytes() {
		long unallocated = (rt.maxMemory() - rt.totalMemory());
		long free        = rt.freeMemory();
		return unallocated + free;
	}	
	public static double getAvailableFreeMemoryPCT() {
		// Returns a fraction from 0 to 1, not a percentage; the example above gives 356/512, about
		// 0.70.
		return (double)((rt.maxMemory() - rt.totalMemory())  + rt.freeMemory()) / (double)rt.maxMemory();
	}
	
	public static boolean isLowMemory() {
		if(getAvailableFreeMemoryBytes() < m_criticalFreeMemory) {
			// low memory!!
			if(m_lowMemoryMode.compareAndSet(false, true)) {
				lowMemoryStart.set(System.currentTimeMillis());
				//change emergency level
				AgentEngine.getInstance().sendEmergency
					("Agent has " + getAvailableFreeMemoryMB() +"MB memory left", 5, "BOOM_AGENT", "BOOM_AGENT");
				RTLogger.print(1, "LowMemory detected! Agent free memory (bytes): "+ 
						getAvailableFreeMemoryBytes() );						
			}
		} else if(getAvailableFreeMemoryBytes() > m_normalFreeMmemory){
			// normal memory
			// change emergency level to normal (only if it is wanted!)
			if(m_lowMemoryMode.compareAndSet(true, false)) {
				lowMemoryStart.set(0);
				AgentEngine.getInstance().sendEmergency
					("Agent has " + getAvailableFreeMemoryMB() +"MB memory left", 1, "BOOM_AGENT", "BOOM_AGENT");
				RTLogger.print(1, "Agent Memory is OK now! Agent free memory (bytes): "+ 
						getAvailableFreeMemoryBytes());
			}
		}
		
		return m_lowMemoryMode.get();		
	}
	
	public static long getTotalIn()
	{
		return m_totalIncomingIndis.get();		
	}
	
	public static long getTotalMatched()
	{
		return m_totalMatchedIndis.get();		
	}
	
	public static long getTotalNewMonitorValues()
	{
		return m_totalMatchedMonitorValues.get();		
	}
	
	public static int getInQueueSizeAll() {
		int total = 0;
		MsgSubmitter ms = AgentEngine.getInstance().getMsgSubmitter();
		if(ms!=null) {			
    			total = ms.getQueueSizeAll();
		}
		return total;
	}	
	
	public static int getInQueueSizeAll_Mon() {
		int total = 0;
		Submitter ms = AgentEngine.getInstance().getSubmitter();
		if(ms!=null) {			
    			// Reads the submitter's queue field directly.
    			total = ms.queue.size();
		}
		return total;
	}

	public static String getStartTime() {
		Date d = new Date(AgentEngine.getInstance().m_startTime);
		// A new SimpleDateFormat is made on each call because that class is not thread-safe; it
		// uses the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(d);
	}	
	
	public static void countSpecific(String policyName) {
		AtomicLong ab = m_specificCounters.get(policyName);
		if(ab == null) {
			// putIfAbsent returns the counter that another thread inserted first, and that counter
			// is then incremented. A new counter starts at 1, so no count is lost in a race.
			ab = m_specificCounters.putIfAbsent(policyName, new AtomicLong(1));
			if(ab != null) {
				ab.incrementAndGet();
			}
		}
		else {
			ab.incrementAndGet();
		}
	}
	
	public static void countSnmpTraps()
	{
		m_snmpTraps.incrementAndGet();
	}
	public static long getSnmpTrapsCount()
	{
		return m_snmpTraps.get();
	}
	
	public static Map<String, AtomicLong> getPolicyCounts() {
		// Returns the live map rather than a copy, so callers see later updates and can change it.
		return m_specificCounters;
	}
	
	public static long getMonitorValuesCount() {
		return m_totalMonitorValues.get(); 
	}
	public static long getNonPolicySpecificIndis() {
		return m_nonPolicySpecificIndis.get();
	}

	/**
	 * 
	 * @return returns the absolute time of the start
	 * of low memory (ms) or 0 if there is no low memory.
	 */
	public static long getLowMemoryStartTime() {
		return lowMemoryStart.get();
	}
}
