/*
 * Mutable holder for one series' running statistics (average, count, stdDev), its learning limits
 * (maxCount, weight) and its monitor and object names; clone gives a shallow field copy.
 */
package com.britevio.agent.da;

public class DaConfig implements Cloneable {

    public double average;
    public long count;
    public double stdDev;
    /**
     * Defaults to no upper limit on count.
     */
    public long maxCount = Long.MAX_VALUE;
    public double weight;

    public String monitorName;
    public String objectName;

    /**
     * A null object gives "monitor@null".
     */
    public String getID() {
        return monitorName + "@" + objectName;
    }

    @Override
    public DaConfig clone() throws CloneNotSupportedException {
        return (DaConfig) super.clone();
    }

    @Override
    public String toString() {
        return "DaConfig{" +
                "average=" + average +
                ", count=" + count +
                ", stdDev=" + stdDev +
                ", maxCount=" + maxCount +
                ", weight=" + weight +
                ", monitorName='" + monitorName + '\'' +
                ", objectName='" + objectName + '\'' +
                '}';
    }
}
