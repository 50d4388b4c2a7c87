package com.britevio.sa;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts the SchedulerTasks of one group that are running now. The Scheduler starts no new task
 * of the group while more than getMaximum of them run.
 */
public class ThreadGroup {

    private final String m_name;

    private final Set<SchedulerTask> m_running = ConcurrentHashMap.newKeySet();

    private volatile int m_maximum = Integer.MAX_VALUE;

    public ThreadGroup(String name) {
        m_name = name;
    }

    public void registerRun(SchedulerTask task) {
        m_running.add(task);
    }

    public void registerStop(SchedulerTask task) {
        m_running.remove(task);
    }

    public int getActiveCount() {
        return m_running.size();
    }

    public int getMaximum() {
        return m_maximum;
    }

    public void setMaximum(int maximum) {
        m_maximum = maximum;
    }

    @Override
    public String toString() {
        return m_name;
    }
}
