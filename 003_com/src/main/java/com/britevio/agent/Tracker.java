/*
 * Tracks when each monitor is next expected to report, in a shared map from monitor name to a
 * deadline in epoch milliseconds, plus a set of external monitors that are exempt from the check.
 * registerLastMonitorCall first asks checkIfExpired whether the stored deadline has passed, sends
 * an internal message if so, and only then stores the new deadline. checkIfExpired returns 1 for a
 * passed deadline, 0 for a pending one or an external monitor, and -1 for a name with no deadline.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.shared.BM;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps track of monitors calls */
public class Tracker
{
	// ----------------------------------------------------------------------------
	public static Map<String,Long> m_expectedEvents = new ConcurrentHashMap<>(500, 0.95F, 3);
	/**
	 * Used as a set: only the keys matter, and each is mapped to the same placeholder value.
	 */
	public static Map<String, Long> m_externals = new ConcurrentHashMap<>(500, 0.95F, 3);

	static Long dummy = new Long(0L);

	// ----------------------------------------------------------------------------
	public static void registerExternalMonitor(String monitorName) {
		m_externals.put(monitorName, dummy);
	}

	/**
	 * Stores a deadline interval milliseconds from now (interval 60000 gives one minute) rather
	 * than removing the entry.
	 */
	public static void unregisterMonitor(String monitor, long interval){
		long newExpTime = System.currentTimeMillis() + interval;
		m_expectedEvents.put(monitor, newExpTime);
	}

	// ----------------------------------------------------------------------------        
	/** Update expiration TS for current monitor and log a message if value was not received */
	public static void registerLastMonitorCall(String taskName, long expTime)
	{
		// The check must run before the put below, which overwrites the deadline being tested.
		if (checkIfExpired(taskName) == 1) {
			AgentEngine.getInstance().sendInternalMessageDupl(
					"Monitor does not submit a value during the last polling interval"
					, 2, "MONITOR", taskName);
		}
		m_expectedEvents.put(taskName, new Long(expTime));
	}    
       
	// ----------------------------------------------------------------------------
	public static long getExpirationTime(String monitorName)
	{
		Long et = m_expectedEvents.get(monitorName);
		if(et == null) return Long.MIN_VALUE;
		return et.longValue();
	}
    
	// ----------------------------------------------------------------------------
	public static void setExpirationTime(String monitorName, long expTime)
	{
		m_expectedEvents.put(monitorName, new Long(expTime));
	}
    
	// ----------------------------------------------------------------------------
	public static int checkIfExpired(String monitorName)
	{
		int isExpired = -1;

		// External monitors count as not expired even if a deadline was stored for them.
		if (m_externals.containsKey(monitorName)) return 0;

		long et = getExpirationTime(monitorName);
		if (et == Long.MIN_VALUE) return isExpired;

		if (System.currentTimeMillis() < et)
			isExpired = 0;
		else
		{
			RTLogger.print(5, monitorName + " ExpirationDate=" + BM.m_sdf.format(new Date(et)) );
			isExpired = 1;
		}
		return isExpired;
	}    
  	// ----------------------------------------------------------------------------    
} // Tracker
