/*
 * Names each new thread with the given prefix plus a counter starting at 1, so the prefix "io"
 * yields "io1", "io2" and so on.
 */
package com.britevio.sa;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class BMThreadFactory implements ThreadFactory {
	final String m_name;
	AtomicInteger m_counter = new AtomicInteger(0);

	public BMThreadFactory(String name) {
		m_name = name;
	}	

	public Thread newThread(Runnable r) {
		return new Thread(r, m_name + m_counter.incrementAndGet());
	}
}
