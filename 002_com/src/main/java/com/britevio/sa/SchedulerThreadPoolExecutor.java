/*
 * A ThreadPoolExecutor subtype that adds no behaviour of its own.
 */
package com.britevio.sa;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The pool that runs the Scheduler's tasks.
 */
public class SchedulerThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * Every argument goes unchanged to ThreadPoolExecutor.
     */
    public SchedulerThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }
}
