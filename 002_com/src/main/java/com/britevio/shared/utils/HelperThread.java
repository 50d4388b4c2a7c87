/*
 * Runs one PatternB.matchesR call on a line at minimum priority, recording the elapsed nanoseconds
 * and then setting m_finished.
 */
package com.britevio.shared.utils;

import com.britevio.shared.PatternB;
import com.britevio.shared.PatternMatchResult;

public class HelperThread extends Thread {
	public PatternB m_matcher = null;
	public PatternMatchResult m_match = null;
	public boolean m_finished = false;
	public Object m_sync = new Object ();
	public String m_line = null;
	public long m_processingTime = 0;
	public HelperThread (PatternB m, String line) {
		super ("m");
		m_matcher = m;
		m_line = line;
		setPriority(Thread.MIN_PRIORITY);
	}
	
	@Override
	public void run () {
		long startTime = System.nanoTime ();
		try {
			m_match = m_matcher.matchesR (m_line);
		} 
		catch (RuntimeException e) {}
		m_processingTime = System.nanoTime () - startTime;
		m_finished = true;
	}
	
	@Override
	public void interrupt () {
		super.interrupt ();
	}
}
