/*
 * Extends Netty's global traffic shaping handler so that each accounting pass also hands a
 * TrafficStatistics snapshot to a caller-supplied consumer. The superclass's accounting runs
 * first, and then the counter's last-interval figures are copied into a new snapshot. The
 * counter's time is moved onto the wall clock by an offset taken once at construction.
 */
package com.dalsano.netty.ws.server.stats;

import io.netty.handler.traffic.GlobalTrafficShapingHandler;
import io.netty.handler.traffic.TrafficCounter;

import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrafficStatisticCapturingHandler extends GlobalTrafficShapingHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(TrafficStatisticCapturingHandler.class);
    private final Consumer<TrafficStatistics> statisticsConsumer;

    /**
     * Offset from the clock behind TrafficCounter.milliSecondFromNano to System.currentTimeMillis,
     * so that adding it to counter.lastTime() gives an epoch-millisecond timestamp.
     */
    private final long nanoTimeDifference;

    public TrafficStatisticCapturingHandler(ScheduledExecutorService executor, long checkInterval, Consumer<TrafficStatistics> statisticsConsumer) {
        super(executor, checkInterval);
        this.statisticsConsumer = statisticsConsumer;
        this.checkInterval = checkInterval;
        nanoTimeDifference = System.currentTimeMillis() - TrafficCounter.milliSecondFromNano();
    }

    @Override
    protected void doAccounting(TrafficCounter counter) {
        // Superclass accounting runs before the snapshot is built.
        super.doAccounting(counter);
        // A consumer failure is caught and logged only at debug level, so it cannot break the
        // shaping handler's periodic accounting.
        try {
            statisticsConsumer.accept(new TrafficStatistics(
                    counter.lastWriteThroughput(),
                    counter.lastReadThroughput(),
                    counter.lastWrittenBytes(),
                    counter.lastReadBytes(),
                    counter.lastTime() + nanoTimeDifference,
                    getCheckInterval()));
        } catch (Exception e) {
            LOGGER.debug("error processing TrafficCounter {}", trafficCounter, e);
        }
    }
}
