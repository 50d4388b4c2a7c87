/*
 * Holds an immutable snapshot of one traffic-accounting interval: read and write throughput, the
 * bytes moved in each direction, when the interval ended, and how long it was.
 */
package com.dalsano.netty.ws.server.stats;

public class TrafficStatistics {
    private final long writeThroughput;
    private final long readThroughput;
    private final long writtenBytes;
    private final long readBytes;
    /**
     * Epoch milliseconds, already shifted from the counter's clock by the capturing handler.
     */
    private final long intervalEndTimeStamp;
    /**
     * The handler's check interval, in the same unit the handler was configured with.
     */
    private final long interval;

    public TrafficStatistics(long writeThroughput, long readThroughput, long writtenBytes, long readBytes, long intervalEndTimeStamp, long interval) {
        this.writeThroughput = writeThroughput;
        this.readThroughput = readThroughput;
        this.writtenBytes = writtenBytes;
        this.readBytes = readBytes;
        this.intervalEndTimeStamp = intervalEndTimeStamp;
        this.interval = interval;
    }

    public long getWriteThroughput() {
        return writeThroughput;
    }

    public long getReadThroughput() {
        return readThroughput;
    }

    public long getWrittenBytes() {
        return writtenBytes;
    }

    public long getReadBytes() {
        return readBytes;
    }

    public long getIntervalEndTimeStamp() {
        return intervalEndTimeStamp;
    }

    public long getInterval() {
        return interval;
    }
}
