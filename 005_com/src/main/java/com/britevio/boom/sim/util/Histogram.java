/*
 * Counts how often each distinct value occurs, keeping the counts in a hash map from value to
 * count. Values are added singly or from a collection, then read back as the whole map, as single
 * counts, or as the entries tied for the highest count; contentEquals compares two histograms key
 * by key.
 */
package com.britevio.boom.sim.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Histogram<T> {
    
    private Map<T, Integer> histogram = null;
    
    public Histogram() {
        histogram = new HashMap<T, Integer>();
    }
    
    public Histogram(int size) {
        histogram = new HashMap<T, Integer>(size);
    }
    
    /**
     * A null collection is ignored, but null elements inside it are counted under a null key,
     * whereas add(T) skips null.
     */
    public void add(final Collection<T> entries) {
        if (entries != null) {
            for (T entry : entries) {
                if (histogram.containsKey(entry)) {
                    histogram.put(entry, histogram.get(entry)+1);
                } else {
                    histogram.put(entry, 1);
                }
            }
        }
    }
    
    public void add(final T entry) {
        if (entry != null) {
            Integer count = histogram.get(entry);
            if (count == null) {
                histogram.put(entry, 1);
            } else {
                histogram.put(entry, count+1);
            }
        }
    }

    /**
     * Returns the live map, so changes made by callers alter the counts.
     */
    public Map<T, Integer> getHistogram() {
        return histogram;
    }
    
    /**
     * Uses two passes: the first finds the largest count, the second collects every entry with
     * that count, so ties all come back; for {a=3,b=3,c=1} the result holds a and b. An empty
     * histogram gives an empty list.
     */
    public List<Map.Entry<T, Integer>> getTopEntries() {
        List<Map.Entry<T, Integer>> topEntries = new ArrayList<Map.Entry<T, Integer>>();
        int maxHits = 0;
        for (Map.Entry<T, Integer> entry : histogram.entrySet()) {    
            if ( maxHits < entry.getValue() ) {
                maxHits = entry.getValue();
            }
        }
        for (Map.Entry<T, Integer> entry : histogram.entrySet()) {    
            if ( entry.getValue().intValue() == maxHits ) {
                topEntries.add(entry);
            }
        }
        return topEntries;
    }
    
    public Set<T> keySet() {
        return histogram.keySet();
    }
    
    /**
     * Returns null, not zero, for a value never added.
     */
    public Integer getCount(final T key) {
        return histogram.get(key);
    }
    
    public int size() {
        return histogram.size();
    }
    
    /**
     * Equal sizes plus every key here having the same count in other means both hold the same keys
     * and counts; a null other throws NullPointerException at other.size().
     */
    public boolean contentEquals(final Histogram<T> other) {
        boolean result = true;
        if (this.size() == other.size()) {
            Integer thisResult;
            Integer otherResult;
            for (T currentKey : this.histogram.keySet()) {
                thisResult = this.getCount(currentKey);
                otherResult = other.getCount(currentKey);
                // A key absent from other gives null, which counts as a mismatch.
                if (otherResult == null || !otherResult.equals(thisResult)) {
                    result = false;
                }
            }
        } else {
            result = false;
        }
        return result;
    }
}
