/*
 * Supplies event filters; ClusterProvider skips filtering when the iterator is empty.
 */
package com.britevio.boom.sim;

import com.britevio.boom.engine.EventFilter;

import java.util.Iterator;

public interface FilterProvider {

	Iterator<EventFilter> getActiveFiltersIterator();
}
