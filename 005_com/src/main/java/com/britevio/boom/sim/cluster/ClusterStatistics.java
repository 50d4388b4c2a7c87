/*
 * Public mutable fields only: two counters, a min/max server-time pair and an Integer-keyed
 * Histogram, all starting at zero or newly constructed.
 */
package com.britevio.boom.sim.cluster;

import com.britevio.boom.sim.util.Histogram;

public class ClusterStatistics {
    public int duplicatesCount = 0;
    public int distinctAgentsCount = 0;
    public long minServerTime = 0;
    public long maxServerTime = 0;
    public Histogram<Integer> severityCounts = new Histogram<Integer>();
}
