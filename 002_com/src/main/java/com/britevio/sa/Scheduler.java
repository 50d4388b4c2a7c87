/*
 * Runs named SchedulerTask objects on repeating or fixed calendar schedules from one loop thread,
 * handing each due task to an executor. Its state lives in two maps kept in step. tasks sorts keys
 * of the form nextRunMillis_name, so its first key is the next due run. taskMap maps each name to
 * its current key, so a stale key can be spotted and dropped. addTask computes the next run and
 * files it through putTask; run() takes the first key once due, starts the task through runTask
 * and files the following run through requeue; removeTask drops the name so requeue stops
 * re-filing it.
 */
package com.britevio.sa;

import com.britevio.log.RTLogger;
import com.britevio.server.AgentHB;
import com.britevio.shared.BM;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class Scheduler implements Runnable {

    /**
     * Thrown by runTask when the task's group stays above its maximum; run() catches it and
     * retries the task 33 ms after its planned time.
     */
    public static class NoMoreSlots extends RuntimeException {

        public NoMoreSlots(String m) {
            super(m);
        }
    }

    /**
     * Cleared by deactivate and set by activate; while false, runTask skips every task whose name
     * lacks INTERNAL.
     */
    private final AtomicBoolean m_isActive = new AtomicBoolean(true);

    /**
     * Keeps the run() loop going; stopScheduler clears it, which also ends runTask's retry loop
     * for rejected tasks.
     */
    private final AtomicBoolean m_isRunning = new AtomicBoolean(true);

    /**
     * Null until run() first starts, so isStopped() reports true before then; run() sets a fresh
     * false flag and its finally block sets it true, which stopScheduler waits for.
     */
    private AtomicBoolean m_isStopped = null;

    /**
     * Group for AgentHB and INTERNAL tasks; Scheduler(int) caps it at 500.
     */
    private final ThreadGroup serverInternal = new ThreadGroup("Other");

    /**
     * Tasks whose name lacks INTERNAL, heartbeats to agents aside (the agent's monitors).
     * Scheduler(int) caps how many of them run at once.
     */
    private final ThreadGroup monitors = new ThreadGroup("ALL");

    /**
     * Name marker of the agent's own tasks (heartbeat, sending): they run on their own threads and
     * keep running while the Scheduler is deactivated.
     */
    public static final String INTERNAL = "__@@INTERNAL";

    /**
     * Keys are nextRunMillis + "_" + name compared as strings, so firstKey is the earliest run
     * only while all timestamps have the same digit count; for example 5000_b sorts before 6000_a.
     */
    private final SortedMap<String, SchedulerTask> tasks = Collections.synchronizedSortedMap(new TreeMap<String, SchedulerTask>());

    /**
     * Task name to its current key in tasks, one entry per name; a key in tasks whose name maps to
     * a different key is stale.
     */
    private final Map<String, String> taskMap = new ConcurrentHashMap<String, String>();

    /**
     * Monitor that the loop and runTask wait on through wait(int); addTask and stopScheduler
     * notify it so the loop wakes early.
     */
    private final Object lock = new Object();

    /**
     * Pool for all non-internal tasks; it is not final because run() and activate() replace it
     * after it has been shut down.
     */
    private ThreadPoolExecutor executorForNonHeartbeats = new SchedulerThreadPoolExecutor(
            2, 20, 5, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

    /**
     * Each AgentHB and INTERNAL task gets its own virtual thread, so heartbeats never compete with
     * the 20-thread pool.
     */
    private final ExecutorService hbExecutor = Executors.newVirtualThreadPerTaskExecutor();

    // For unit testings
    public Long systemTimeForTests = null;

    public Scheduler() {

    }

    /**
     * Caps the monitors group at maxAllowed; the no-argument constructor sets no maximum on either
     * group.
     */
    public Scheduler(int maxAllowed) {
        this();
        serverInternal.setMaximum(500);
        monitors.setMaximum(maxAllowed);
    }

    /**
     * Called by a task that could not start its process: the task is removed and added again as
     * new, so its next run is one interval from now.
     */
    public void repeatMe(SchedulerTask task) {
        RTLogger.print(1, "WARNING! System runs out of free handles for new Processes.");
        RTLogger.print(1, "Task " + task.getName() + " will be re-scheduled");
        removeTask(task.getName());
        addTask(task, 0);
    }

    /**
     * Checks both maps, so a name still in taskMap whose entry has left tasks (as stopScheduler
     * leaves it) reads as absent.
     */
    public boolean hasTask(String name) {
        boolean isExist = false;
        String curentKey = taskMap.get(name);
        if (curentKey != null) {
            isExist = tasks.containsKey(curentKey);
        }
        return isExist;
    }

    /**
     * Schedules a task whose interval type is not 0. It truncates the current time to the start of
     * a period, adds the configured shift, then steps forward by whole intervals until the time is
     * not in the past. Finally it corrects by one hour when a daylight-saving change lies between
     * the base and the planned run.
     */
    private void addTask(SchedulerTask task) {
        int type = task.getIntervalObj().m_type.get();

        Calendar cal = Calendar.getInstance();

        TimeZone tz = cal.getTimeZone();
        cal.setTimeInMillis(getCurrentMilliseconds());
        boolean isDLT = tz.inDaylightTime(cal.getTime());

        // By default the time is truncated to the start of the current hour. Types 2, 3 and 5 go
        // further back: to midnight today, to Monday of the current calendar week (by Calendar's
        // week rules), or to the 1st of the month.
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        switch (type) {
            case 2:
                cal.set(Calendar.HOUR_OF_DAY, 0);
                break;
            case 3:
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                break;
            case 5:
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                break;
            default:
                break;
        }
        boolean isDLT_2 = tz.inDaylightTime(cal.getTime());

        // get to the start point
        cal.add(Calendar.SECOND, task.getIntervalObj().getShiftSeconds());

        // fix for hour-shifts (last hour of day)
        if (isDLT != isDLT_2) {
            // When the base and now differ in daylight saving, the base is moved by an hour.
            // isDLT_2 is flipped so it equals now's state for the check after the loop.
            if (isDLT_2) {
                cal.add(Calendar.MINUTE, 60);
                isDLT_2 = false;
            } else {
                cal.add(Calendar.MINUTE, -60);
                isDLT_2 = true;
            }
        }

        boolean isDLTplanned = tz.inDaylightTime(cal.getTime());

        // The group must be set before putTask, because runTask reads it as soon as the task comes
        // due.
        setThreadGroup(task);

        // set run in future
        long firstStart = cal.getTimeInMillis();
        // For example, type 2 with a shift of 7200 s at 14:30 gives 02:00 today. That time is
        // past, so with an interval of 86,400,000 ms the first run becomes 02:00 tomorrow.
        while (firstStart < getCurrentMilliseconds()) {
            firstStart += task.getInterval();

            cal.setTimeInMillis(firstStart);
            isDLTplanned = tz.inDaylightTime(cal.getTime());
        }

        // fix for hour-shifts
        if (type != 1) {
            // Stepping by fixed milliseconds across a daylight-saving change moves the local clock
            // time by an hour, so the run is shifted back to the same local time of day. Type 1 is
            // not corrected.
            if (isDLT_2 != isDLTplanned) {
                if (!isDLTplanned) {
                    firstStart += 3600000L;
                } else {
                    firstStart -= 3600000L;
                }
            }
        }

        putTask(task, task.getInterval(), firstStart);

        if (RTLogger.getCurrentLevel() >= 3) {
            String msg = "Added new fixed time task " + task + " to the Scheduler, next run: " + new Date(firstStart) + " type=" + type;
            RTLogger.print(3, msg);
        }

        // Wakes the loop, so a task due sooner than the loop's current one-second wait is picked
        // up at once.
        synchronized (lock) {
            try {
                lock.notifyAll();
            } catch (Throwable th) {
            }
        }

    }

    /**
     * Public entry point for scheduling; it is synchronized with requeue and removeTask's map
     * update so filings don't interleave. Non-zero interval types ignore vTime and take the
     * fixed-time path. For type 0, a vTime of 0 means a fresh task, and any other vTime is the
     * time of the run just done.
     */
    public synchronized void addTask(SchedulerTask task, long vTime) {

        if (task.getIntervalObj().getType() != 0) {
            addTask(task);
        } else {
            long interval = task.getInterval();

            // With neither an interval nor a previous run time there is nothing to plan, so the
            // task stays out of both maps.
            if (interval == 0 && vTime == 0) {
                if (RTLogger.getCurrentLevel() >= 3) {
                    String msgT = task + " was not scheduled. Interval=" + interval;
                    RTLogger.print(3, msgT);
                }
                return;
            }

            long nextRun = 0;
            if (vTime == 0) {
                // Adding 10 ms per known task spreads out tasks added together: with 5 tasks and a
                // 60,000 ms interval the run lands at now + 60,050.
                nextRun = getCurrentMilliseconds() + interval + 10L * taskMap.size();
                if (RTLogger.getCurrentLevel() >= 3) {
                    Date d = new Date(nextRun);
                    String msg = "Add new " + task + " to the Scheduler, next run: " + BM.m_sdf.format(d)
                            + ". Tasks: " + taskMap.size();
                    RTLogger.print(3, msg);
                }

            } else {
                // skip potentially missed runs
                nextRun = vTime + interval;
                // For example, with vTime = now - 150,000 and an interval of 60,000, vTime +
                // 60,000 and vTime + 120,000 are past, so the run lands at vTime + 180,000 = now +
                // 30,000.
                while (nextRun < getCurrentMilliseconds()) {
                    nextRun += interval;
                }
            }
            setThreadGroup(task);
            putTask(task, interval, nextRun);
            synchronized (lock) {
                try {
                    lock.notifyAll();
                } catch (Throwable th) {
                }
            }
        }
    }

    private void setThreadGroup(SchedulerTask task) {
        task.setThreadGroup(isInternal(task) ? serverInternal : monitors);
    }

    /**
     * AgentHB instances count as internal even without the INTERNAL marker in their name, so they
     * go to hbExecutor and the serverInternal group.
     */
    private static boolean isInternal(SchedulerTask task) {
        return task instanceof AgentHB || task.getName().contains(INTERNAL);
    }

    /**
     * Reads the time back out of the key. Returns 0 when the name is not scheduled, and -1 if the
     * text before '_' does not parse as a number.
     */
    public long getNextRunScheduled(String taskName) {
        String key = taskMap.get(taskName);
        if (key == null) {
            return 0;
        }

        long res = -1;
        try {
            res = Long.parseLong(key.substring(0, key.indexOf('_')));
        } catch (Throwable th) {}
        return res;
    }

    /**
     * Files one run: it drops the name's previous key so a name has at most one entry in tasks,
     * then stores the new key in both maps. Every caller (both addTask methods and requeue) runs
     * under the Scheduler monitor.
     */
    private void putTask(SchedulerTask task, long interval, long nextRun) {
        // Only repeating tasks get their stop flag cleared; a zero-interval task keeps its flag.
        if (interval > 0) {
            task.clearStopFlag();
        }

        String checkOldKey = taskMap.get(task.getName());
        if (checkOldKey != null) {
            tasks.remove(checkOldKey);
        }

        String key = nextRun + "_" + task.getName();
        tasks.put(key, task);

        taskMap.put(task.getName(), key);

        if (RTLogger.getCurrentLevel() > 6) {
            String msg = "next turn for " + task.getName() + " Interval=" + interval
                    + " : " + new Date(nextRun);
            RTLogger.print(9, msg);
        }

    }

    /**
     * The name is taken out of taskMap first, under the same monitor as requeue, so a run in
     * progress is then dropped instead of re-filed. Returns true in every case, including unknown
     * names.
     */
    public boolean removeTask(String ID) {
        // Remove from tasks
        String currentKey;
        synchronized (this) {
            currentKey = taskMap.remove(ID);
        }
        if (currentKey == null) {
            return true;
        }

        SchedulerTask task = tasks.remove(currentKey);
        if (task == null) {
            return true;
        }
        if (task.stopTask()) {
            RTLogger.print(3, "Task " + task.getName() + " was stopped.");
        } else {
            RTLogger.print(2, "Unable to stop task:" + task.getName());
        }

        if (RTLogger.getCurrentLevel() >= 3) {
            String msg = task + " was removed from Scheduler. Tasks: " + taskMap.size();
            RTLogger.print(3, msg);
        }
        return true;
    }

    /**
     * Null when the name is unknown or its key has already left tasks.
     */
    public SchedulerTask getTask(String ID) {
        String currentKey = taskMap.get(ID);
        if (currentKey == null) {
            return null;
        }

        return tasks.get(currentKey);
    }

    /**
     * Re-files a task after its turn. The key just handled is removed; if taskMap no longer points
     * at it, the task was removed or re-added meanwhile and nothing more is done. A zero-interval
     * task is filed at vTime itself; any other task gets the next interval step after vTime.
     */
    private synchronized void requeue(String key, SchedulerTask task, long vTime) {
        tasks.remove(key);
        if (!key.equals(taskMap.get(task.getName()))) {
            return;
        }
        if (task.getInterval() == 0) {
            putTask(task, 0, vTime);
        } else {
            addTask(task, vTime);
        }
    }

    @Override
    public void run() {

        try {
            // A fresh flag for each run, so stopScheduler waits for the end of this run.
            m_isStopped = new AtomicBoolean(false);

            m_isRunning.set(true);
            // stopScheduler shuts the pool down, so a restarted run needs a new one.
            if (executorForNonHeartbeats.isShutdown()) {
                executorForNonHeartbeats = new SchedulerThreadPoolExecutor(
                        2, 20, 5, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
            }

            while (m_isRunning.get()) {

                long first;

                String key;

                if (tasks.isEmpty()) {

                    this.wait(1000);

                    continue;
                } else {
                    // Another thread can empty the map between isEmpty and firstKey; the exception
                    // is then ignored and the loop checks again.
                    try {
                        key = tasks.firstKey();
                    } catch (NoSuchElementException ex) {
                        continue;
                    }
                }

                first = Long.parseLong(key.substring(0, key.indexOf("_")));

                long deltaCurrent = first - getCurrentMilliseconds();
                // schedule resolution: 1 second
                if (deltaCurrent > 1) {
                    this.wait(1000);

                    continue;
                }

                // Between firstKey and here, removeTask or clean can take away the task or its
                // name entry; such leftover keys are dropped.
                SchedulerTask task = tasks.get(key);

                if (task == null || !taskMap.containsKey(task.getName())) {
                    tasks.remove(key);

                    continue;
                }

                // A zero-interval task runs once even if stopped, then leaves both maps;
                // remove(name, key) keeps any mapping that was re-added during the run. A stopped
                // repeating task, or one with a negative interval, is removed without running.
                if (task.isStopped() || task.getInterval() <= 0) {

                    if (task.getInterval() == 0) {
                        try {
                            runTask(task);
                        } catch (NoMoreSlots e) {
                            RTLogger.print(4, e.getMessage());
                            requeue(key, task, first + 33);
                            continue;
                        } catch (Throwable th) {
                        }
                        tasks.remove(key);
                        taskMap.remove(task.getName(), key);
                        continue;
                    }

                    removeTask(task.getName());

                    continue;
                }

                // A turn for a task still running from its previous turn is skipped, and the next
                // turn is planned from this turn's time; iCanRunLongerThanScheduleInterval only
                // controls the log line.
                if (task.isRunning()) {
                    if (!task.iCanRunLongerThanScheduleInterval()
                            && RTLogger.getCurrentLevel() >= 5) {
                        RTLogger.print(5, task + " is busy. This turn skipped.");
                    }

                    requeue(key, task, first);

                    continue;
                }

                try {
                    // The next run is planned from the scheduled time first, not from when the
                    // task actually started, so a late loop does not make the schedule drift.
                    runTask(task);

                    requeue(key, task, first);
                } catch (java.lang.OutOfMemoryError e) {

                    RTLogger.print(2, "", e);
                    requeue(key, task, first);
                } catch (NoMoreSlots e) {
                    RTLogger.print(4, e.getMessage());

                    // Retrying 33 ms after the planned time: a repeating task then gets its next
                    // interval step after that point, while a zero-interval task is filed at that
                    // past time and comes due again on the next pass.
                    requeue(key, task, first + 33);
                } catch (java.lang.Throwable e) {

                    RTLogger.print(5, "", e);
                    requeue(key, task, first);
                }
            }

        } catch (Throwable tr) {
            // A throwable that arrives after stopScheduler cleared the flag is not logged as an
            // unexpected stop.
            if (m_isRunning.get()) {
                RTLogger.print(1, "Unexpected stop of Scheduler.",
                        tr);
            }
        } finally {
            if (null == m_isStopped) {
                new AtomicBoolean(true);
            } else {
                m_isStopped.compareAndSet(false, true);
            }

            RTLogger.print(2, "Scheduler stopped");
        }
    }

    /**
     * When inactive, returns without starting the task unless its name holds INTERNAL. The caller
     * still re-queues it, so the turn is used up.
     */
    private void runTask(SchedulerTask task) {
        if (!m_isActive.get() && !task.getName().contains(INTERNAL)) {
            return;
        }

        // The group was set by setThreadGroup when the task was filed.
        ThreadGroup group = task.m_threadGroup;
        int tries = 0;
        // Waits up to four times 100 ms for the task's group to fall to its maximum. After the
        // fourth wait it throws even if the count has since dropped.
        for (tries = 0; tries < 4 && group.getActiveCount() > group.getMaximum(); tries++) {
            wait(100);
        }

        // tries reaches 4 only when all four waits ran; the exception goes to run(), which
        // re-files the task 33 ms later.
        if (tries == 4) {
            throw new NoMoreSlots(
                    "All slots are busy. Maximum number of running processes: "
                            + group.getMaximum());
        }

        boolean started = false;
        // Blocks the scheduler loop until an executor accepts the task or the scheduler stops.
        do {
            try {
                // Internal tasks go to the virtual-thread executor; all others go to the pool, and
                // a rejection there is retried every 10 ms. If the scheduler stops meanwhile, the
                // loop ends without the task having started.
                if (isInternal(task)) {
                    hbExecutor.execute(task);
                } else {
                    executorForNonHeartbeats.execute(task);
                }
                started = true;
            } catch (RejectedExecutionException e) {
                wait(10);
            }
        } while (!started && m_isRunning.get());
    }

    /**
     * Waits on lock, not on this; any throwable, an interrupt included, just ends the wait early.
     */
    private void wait(int timeoutMillis) {
        synchronized (lock) {
            try {
                lock.wait(timeoutMillis);
            } catch (Throwable th) {
            }
        }
    }

    public void refresh() {
        // Copies the values first, so the tasks' refresh calls run without iterating the live map.
        List<SchedulerTask> tasks = new ArrayList<SchedulerTask>(this.tasks.values());
        for (SchedulerTask task : tasks) {
            task.refresh();
        }
    }

    public boolean isStopped() {
        return m_isStopped == null || m_isStopped.get();
    }

    /**
     * Ends the loop and waits for run() to finish, then stops every task in key order and removes
     * it from tasks. taskMap keeps its entries until clean(). Only the pool is shut down, and
     * run() builds a new one on restart.
     */
    public void stopScheduler() {

        m_isRunning.compareAndSet(true, false);
        synchronized (lock) {
            try {
                lock.notifyAll();
            } catch (Throwable th) {
            }
        }
        // Polls every 10 ms; if run() was never started, isStopped is already true.
        while (!isStopped()) {
            wait(10);
        }
        RTLogger.print(2, "Scheduler main thread is stopped. Start stopping tasks...");

        while (!tasks.isEmpty()) {
            Object key = tasks.firstKey();

            SchedulerTask task = tasks.get(key);
            if (task.stopTask()) {
                RTLogger.print(2,
                        "Task {" + task.getName() + "} was stopped by Scheduler.");
            } else {
                RTLogger.print(3,
                        "Task {" + task.getName() + "} wasn't stopped by Scheduler.");
            }

            tasks.remove(key);
        }

        this.executorForNonHeartbeats.shutdownNow();

        RTLogger.print(2, "Scheduler stopped.");
    }

    public void clean() {
        taskMap.clear();
        tasks.clear();
    }

    public int getSize() {
        return taskMap.size();
    }

    /**
     * Returns systemTimeForTests when it is set, so tests can fix the clock used by every time
     * check here.
     */
    public long getCurrentMilliseconds() {
        return systemTimeForTests == null ? System.currentTimeMillis()
                : systemTimeForTests;
    }

    @Override
    public String toString() {
        return "Scheduler";
    }

    public void deactivate() {
        // Only flips the flag: tasks already started keep running, and the loop still takes turns,
        // which runTask then skips.
        if (m_isActive.compareAndSet(true, false)) {
            RTLogger.print(1, "Scheduler is deactivated");
        }
    }

    public void activate() {
        if (m_isActive.compareAndSet(false, true)) {

            // Replaces a pool that has fully terminated, for example after stopScheduler; the new
            // pool keeps no core threads.
            if (executorForNonHeartbeats == null || executorForNonHeartbeats.isTerminated()) {
                executorForNonHeartbeats = new SchedulerThreadPoolExecutor(
                        0, 20, 5, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
            }

            RTLogger.print(1, "Scheduler is activated");
        }
    }
}
