/*
 * Reports how much heap the JVM could still use, counting both heap not yet allocated and free
 * space inside the allocated heap. isLowMemory turns that figure into a flag with hysteresis.
 */
package com.britevio.boom.snmp;

import java.util.concurrent.atomic.AtomicBoolean;

public class Health {
	
	Runtime rt = Runtime.getRuntime();
	
	static int MB = 1048576;
	
	AtomicBoolean m_lowMemoryMode = new AtomicBoolean(false);
	
	long m_criticalFreeMemory = 5 * MB;
    long m_normalFreeMmemory =  Math.max(7 * MB, (long)(rt.maxMemory() * 0.05));
    
	// in MB
	public long getAvailableFreeMemoryMB() {
		// Each part is floored to whole MB separately, so the result can be 1 MB below the byte
		// total divided by MB.
		long unallocated = (rt.maxMemory() - rt.totalMemory()) / MB;
		long free = rt.freeMemory() / MB;
		return unallocated + free;
	}
    
	// in BYTES
	public long getAvailableFreeMemoryBytes() {
		long unallocated = rt.maxMemory() - rt.totalMemory();
		long free = rt.freeMemory();
		return unallocated + free;
	}
	
	// Available share of max memory (0..1)
	public double getAvailableFreeMemoryPCT() {
		return (  (double)(rt.maxMemory() - rt.totalMemory()) + rt.freeMemory() ) / rt.maxMemory();
	}

	/**
	 * Enters low mode below 5 MB available and leaves it only above the larger of 7 MB and 5% of
	 * max heap; in between, the previous state holds. For example, with a 1024 MB max the exit
	 * point is about 51 MB.
	 */
	public boolean isLowMemory(){
		if ( getAvailableFreeMemoryBytes() < m_criticalFreeMemory)
			m_lowMemoryMode.compareAndSet(false, true);
		else if(getAvailableFreeMemoryBytes() > m_normalFreeMmemory)
			m_lowMemoryMode.compareAndSet(true, false);
		return m_lowMemoryMode.get();
	}
	
}
