/*
 * Holds a cached list for the message filter together with its first and last access times in
 * milliseconds and its access count, all in atomics. Ordering uses the last access second, then
 * the count, while equality and hashing look only at the list. getRate compares the time since the
 * last access with the average interval between accesses.
 */
package com.britevio.server.ext;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/*
 * cache element for message filter
 */

public class FilterCacheElement implements Comparable<FilterCacheElement> {
	List<Integer> list = null;
	AtomicLong firstTime = new AtomicLong(0);
	AtomicLong lastTime = new AtomicLong(0);
	AtomicLong accessCount = new AtomicLong(0);

	public FilterCacheElement() {
		// Back-dating by 60 s makes a new element's average interval 60000 ms instead of zero, so
		// getRate does not divide by zero.
		firstTime.set(System.currentTimeMillis() - 60000L);
		lastTime.set(System.currentTimeMillis());
		accessCount.incrementAndGet();

		list = new LinkedList<Integer>();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof FilterCacheElement)) {
			return false;
		}
		FilterCacheElement obj2 = (FilterCacheElement)obj;
		// Timestamps and counts are ignored, so two elements holding equal lists are equal.
		return (list == null) ? obj2.list == null : list.equals(obj2.list);
	}

	@Override
	public int hashCode() {
		return list == null ? 0 : list.hashCode();
	}

	@Override
	public int compareTo(FilterCacheElement o) {
		// Whole seconds, so times within the same second fall back to access count.
		long delta = (lastTime.get() / 1000L) - (o.lastTime.get() / 1000L);
		if (delta == 0)
			delta = accessCount.get() - o.accessCount.get();
		// Reduced to its sign, since casting the long delta to int could overflow.
		return (delta == 0) ? 0 : ((delta > 0) ? 1 : -1);
	}

	public double getRate() {
		double actualDelay = (double) System.currentTimeMillis() - lastTime.get();
		// Example: count 1, last access 60000 ms after first, and 30000 ms since the last access
		// gives 30000 / 60000 * 1 = 0.5.
		return actualDelay / getAvrgInterval() * (1.0 / (double) getCount());
	}

	public double getAvrgInterval() {
		return ((double) lastTime.get() - firstTime.get()) / (double) getCount();
	}

	public long getCount() {
		return accessCount.get();
	}

}
