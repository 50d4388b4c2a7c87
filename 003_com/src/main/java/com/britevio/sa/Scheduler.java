package com.britevio.sa;

import com.britevio.log.RTLogger;
import com.britevio.shared.BM;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Main scheduler of the agent.
 * Uses for time interval scheduling and running all Scheduler tasks.
 */
public class Scheduler implements Runnable
{
  // Whether this is active
  private final AtomicBoolean   m_isActive   = new AtomicBoolean(true);

  // Whether this is running
  private final AtomicBoolean   m_isRunning  = new AtomicBoolean(true);

  // Whether the Scheduler has stopped
  private AtomicBoolean         m_isStopped  = null;


  // Thread groups for internal tasks, standard monitors and Java monitors
  private final ThreadGroup     m_internalGroup   = new ThreadGroup("Other");
  private final ThreadGroup     m_monitorsGroup   = new ThreadGroup("ALL");
  private final ThreadGroup     m_javaMonGroup    = new ThreadGroup("JavaMonitors");

  // Are used for scheduling all the tasks in the assigned time.
  // key = String, next run time + task name -- to make the key unique
  // value = SchedulerTask
  private final SortedMap<String, SchedulerTask> m_threadPool = Collections.synchronizedSortedMap(new TreeMap<String, SchedulerTask>());

  // Is used for checking if the task was scheduled. For quick access to 'm_threadPool'
  // key = monitor name or Id, value = key for 'm_threadPool'
  private final Map<String, String>     m_taskMap = new ConcurrentHashMap<String, String>();

  // name of the internal tasks.
  public static final String    INTERNAL = "__@@INTERNAL";

  // This object is used for synch work with tasks
  private final Object          m_lock = new Object();

  // Tool that runs tasks
  private ThreadPoolExecutor    m_executor = new SchedulerThreadPoolExecutor(0, 10000, 5L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

  // For testing purpose
  public Long   m_systemTimeForTests = null;


  // Implementation //////////////////////////////////////////////////////////////

  /**
   * Constructor of the Scheduler.
   */
  public Scheduler()
  {
  }

  public Scheduler(int maxAllowed)
  {
    this();
    // Internal tasks get a fixed cap of 500; monitors share the caller's limit.
    m_internalGroup.setMaximum(500);
    m_javaMonGroup.setMaximum(maxAllowed);
    m_monitorsGroup.setMaximum(maxAllowed);
  }

  /**
   * Is used to re-apply the Task in the Scheduler
   */
  public void repeatMe(SchedulerTask task)
  {
    RTLogger.print(1, "WARNING! System runs out of free handles for new Processes.");
    RTLogger.print(1, "Task " + task.getName() + " will be re-scheduled");
    // Removing first stops the task; vTime 0 then gives it a fresh, staggered start.
    removeTask(task.getName());
    addTask(task, 0);
  }

  /**
   * Returns list of tasks scheduled.
   *
   * @return List of strings.
   */
  public List<String> getScheduledTasks()
  {
    // Returns a copy, so callers may change it freely.
    return new LinkedList<String>(m_taskMap.keySet());
  }

  /**
   * Checks if the Task is scheduled
   *
   * @param  name  Name of the task
   * @return       true - if the task was scheduled.
   */
  public boolean hasTask(String name)
  {
    boolean isExist = false;
    String curentKey = m_taskMap.get(name);
    if (curentKey != null) {
      // The name can still map to a key whose queue entry has just been taken by the main loop.
      isExist = m_threadPool.containsKey(curentKey);
    }
    return isExist;
  }



  //===============================================================================
  //
  //    Scheduler main section. Schedule, Refresh and Run all Monitoring processes
  //
  //===============================================================================

  /**
   * Adds task to the Scheduler. Takes interval of monitor and assign next run
   * based on monitor's FixedTimeInterval object
   *
   * @param task            Task to add to scheduler.
   */
  private void addTask(SchedulerTask task)
  {
    int type = task.getIntervalObj().m_type.get();
    Calendar cal = Calendar.getInstance();
    TimeZone tz = cal.getTimeZone();
    cal.setTimeInMillis(getCurrentMilliseconds());
    boolean isDLT = tz.inDaylightTime(cal.getTime());
    //Set to default start point
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    // Type 2 anchors at midnight today, 3 at Monday midnight of this week, 5 at midnight on the
    // 1st of the month, and any other type at the start of the current hour.
    switch (type) {
    case 2:
      cal.set(Calendar.HOUR_OF_DAY, 0);
      break;
    case 3:
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.DAY_OF_WEEK, 2); //Monday
      break;
    case 5:
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.DAY_OF_MONTH, 1);
    default:
      break;
    }
    boolean isDLT_2 = tz.inDaylightTime(cal.getTime());
    cal.add(Calendar.SECOND, task.getIntervalObj().getShiftSeconds());
    // When the anchor and the current time differ in daylight saving state, shift the anchor by an
    // hour, and flip the flag to match, so the final check compares against the adjusted anchor.
    if (isDLT != isDLT_2) {
      if (isDLT_2) {
        cal.add(Calendar.MINUTE, 60);
        isDLT_2 = false;
      } else {
        cal.add(Calendar.MINUTE, -60);
        isDLT_2 = true;
      }
    }
    boolean isDLTplanned = tz.inDaylightTime(cal.getTime());

    setThreadGroup(task);

    // Move the first start into the future
    long firstStart = cal.getTimeInMillis();
    while (firstStart < getCurrentMilliseconds()) {
      firstStart += task.getInterval();
      cal.setTimeInMillis(firstStart);
      isDLTplanned = tz.inDaylightTime(cal.getTime());
    }
    // Runs are anchor + n * interval in milliseconds, so a daylight saving change moves the
    // wall-clock time. For example, a daily 01:00 run after spring forward would land at 02:00, so
    // an hour is subtracted. Type 1 is exempt.
    if (type != 1 && isDLT_2 != isDLTplanned) {
      //Compensate a daylight saving change between the start point and the planned run
      if (!isDLTplanned) {
        firstStart += 60 * 60 * 1000;
      } else {
        firstStart -= 60 * 60 * 1000;
      }
    }
    putTask(task, task.getInterval(), firstStart);
    if (RTLogger.getCurrentLevel() >= 3) {
      String msg = "Added new fixed time task " + task +
                   " to the Scheduler, next run: " +
                   new Date(firstStart) + " type=" + type;
      RTLogger.print(3, msg);
    }
    synchronized(m_lock) {
      try {
        // Wakes the main loop so it re-reads the earliest key instead of finishing a one-second
        // wait.
        m_lock.notifyAll();
      } catch (Throwable thr) {}
    }
  }

  /**
   * Adds task to the Scheduler. Takes interval of monitor and assign next run
   * based on monitor's FixedTimeInterval object
   *
   * @param task            Task to add to scheduler.
   * @param vTime           Previous starting point in milliseconds.
   */
  public synchronized void addTask(SchedulerTask task, long vTime)
  {
    if (task.getIntervalObj().getType() != 0) {
      addTask(task);
    } else {
      long interval = task.getInterval();
      // With no interval and no previous run there is nothing to schedule.
      if (interval == 0 && vTime == 0) {
        if (RTLogger.getCurrentLevel() >= 3) {
          RTLogger.print(3, task + " was not scheduled. Interval=" + interval);
        }
        return; 
      }
      long nextRun;
      if (vTime == 0) {
        if (task.getName().contains(INTERNAL)) {
          // Spread first runs so new tasks do not fire together. Internal tasks add 10 ms per
          // scheduled task; others add 200 ms per full ten, e.g. 25 tasks give (25 / 10) * 200 =
          // 400 ms.
          nextRun = getCurrentMilliseconds() + interval + 10L * m_taskMap.size();
        } else {
          nextRun = getCurrentMilliseconds() + interval + (m_taskMap.size()/10) * 200L;
        }
        if (RTLogger.getCurrentLevel() >= 3) {
          Date d = new Date(nextRun);
          String msg = "Add new " + task + " to the Scheduler, next run: " +
                       BM.m_sdf.format(d) +
                       "\nCurrent thread poll size:" +
                       m_taskMap.size();
          RTLogger.print(3, msg);
        }
      } else {
        // Try to find the next turn
        for (nextRun = vTime + interval; nextRun < getCurrentMilliseconds(); nextRun += interval);
      }
      setThreadGroup(task);
      putTask(task, interval, nextRun);
      synchronized(m_lock) {
        try {
          m_lock.notifyAll();
        } catch (Throwable thr) {}
      }
    }
 }

  /**
   * Sets Thread Group to the task
   *
   * @param task Task to assign a thread group to
   */
  private void setThreadGroup(SchedulerTask task)
  {
    if (!task.getName().contains(INTERNAL)) {
      if (task.getType() > 0) {
        task.setThreadGroup(m_javaMonGroup);
      } else {
        task.setThreadGroup(m_monitorsGroup);
      }
    } else {
      task.setThreadGroup(m_internalGroup);
    }
  }

  /**
   * Returns time of the next scheduled run
   *
   * @return Long value of millisecond of next run
   */
  public long getNextRunScheduled(String taskName)
  {
    String key = m_taskMap.get(taskName);
    if (key == null) {
      return 0;
    }
    long res = -1;
    try {
      // The run time is the text before the first '_', so names containing '_' still parse.
      // Returns 0 when not scheduled and -1 when the prefix is not a number.
      res = Long.parseLong(key.substring(0, key.indexOf('_')));
    } catch (Throwable thr) {
    }
    return res;
  }

  private void putTask(SchedulerTask task, long interval, long nextRun)
  {
    if (interval > 0) {
      // Only repeating tasks get their stop flag cleared, so a stopped one-off stays stopped.
      task.clearStopFlag();
    }

    // Remove the old entry if the task is already scheduled
    String checkOldKey = m_taskMap.get(task.getName());
    // Drop the previous entry so a task never has two run times in the queue.
    if (checkOldKey != null) {
      m_threadPool.remove(checkOldKey);
    }

    // Keys sort as strings, so ordering by run time holds only while every run time has the same
    // number of digits. The task name makes keys unique when two tasks share a run time.
    String key = nextRun + "_" + task.getName();
    m_threadPool.put(key, task);
    m_taskMap.put(task.getName(), key);
    if(RTLogger.getCurrentLevel() > 6) {
      String msg =
          "next turn for " + task.getName() + " Interval=" + interval + " : " +
          new Date(nextRun);
      RTLogger.print(9, msg);
    }

  }

  public boolean removeTask(String ID)
  {
    SchedulerTask task;
    synchronized (this) {
      String currentKey = m_taskMap.remove(ID);
      if (currentKey == null) {
        return true;
      }
      task = m_threadPool.remove(currentKey);
    }
    if (task == null) {
      return true;
    }

    if (task.stopTask()) {
      RTLogger.print(3, "Task " + task.getName() + " was stopped.");
    } else {
      RTLogger.print(2, "Unable to stop task:" + task.getName());
    }
    if (RTLogger.getCurrentLevel() >= 3) {
      String msg = task + " was removed from Scheduler.\nCurrent thread poll size:" +
                   m_taskMap.size();
      RTLogger.print(3, msg);
    }

    // Always true, including when the task was not scheduled.
    return true;
  }

  /**
   * Drops the queue entry and assigns the next run only while the task is still registered.
   */
  private synchronized void reschedule(SchedulerTask task, String key, long vTime)
  {
    m_threadPool.remove(key);
    if (m_taskMap.containsKey(task.getName())) {
      addTask(task, vTime);
    }
  }

  public SchedulerTask getTask(String ID)
  {
    String currentKey = m_taskMap.get(ID);
    if (currentKey == null) {
      return null;
    }
    return m_threadPool.get(currentKey);
  }

  /**
   * Scheduler main loop.
   */
  @Override
  public void run()
  {
   try {
      m_isStopped = new AtomicBoolean(false);
      m_isRunning.set(true);
      if (m_executor.isShutdown()) {
        m_executor = new SchedulerThreadPoolExecutor(0, 10000, 5L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
      }

      while (m_isRunning.get()) {
        if (m_threadPool.isEmpty()) {
          synchronized(m_lock) {
            try {
              m_lock.wait(1000);
            } catch (Throwable thr) {}
            if (!m_isRunning.get()) {
              break;
            }
          }
          continue;
        }

        long first = 0;
        String key = "";
        try {
          key = m_threadPool.firstKey();
        } catch (NoSuchElementException ex) {
          //This may happen when we've removed the task or the only task
          //fired and didn't have time to be placed in queue again
          continue;
        }
        first = Long.parseLong(key.substring(0, key.indexOf("_")));
        // Millisecond before first run
        long deltaCurrent = first - getCurrentMilliseconds();
        if (deltaCurrent > 1) {
          //Wait untill something appear in the queue for next 1 second
          synchronized (m_lock) {
            try {
              m_lock.wait(1000);
            } catch (InterruptedException ex) {
              Thread.currentThread().interrupt();
            } catch (Exception ex) {
            }
            //If called to stop the process then go out
            if (!m_isRunning.get()) {
              break;
            }
          }
        } else {
          SchedulerTask task = m_threadPool.get(key);
          // Entries whose task has been removed from 'm_taskMap' are only dropped, never run.
          if (task != null && m_taskMap.containsKey(task.getName())) {
            // Need to run or wait
            if (!task.isStopped() && task.getInterval() > 0) {
              // Is task still executing?
              if (task.isRunning()) {
                // A task still running from its last turn loses this turn but keeps its schedule.
                if (!task.iCanRunLongerThanScheduleInterval() && RTLogger.getCurrentLevel() >= 5) {
                  RTLogger.print(5, task + " is busy. This turn skipped.");
                }
                // Assign next run
                reschedule(task, key, first);
                continue;
              } else {
                try {
                  runTask(task);
                  reschedule(task, key, first);
                } catch (OutOfMemoryError oome) {
                  RTLogger.print(2, "", oome);
                  // Assign next run
                  reschedule(task, key, first);
                } catch (NoMoreSlots ex) {
                      RTLogger.print(4, ex.getMessage());
                  // Assign next run
                  reschedule(task, key, first + 33);
                } catch (InterruptedException ex) {
                  Thread.currentThread().interrupt();
                } catch (Throwable thr) {
                  RTLogger.print(5, "", thr);
                  reschedule(task, key, first);
                }
              }

            // One off. Won't have next turn
            } else {
              // An interval of 0 runs once, even if the task is flagged stopped, and is then
              // removed; stopped or negative-interval tasks are removed without running.
              if (task.getInterval() == 0) {
                m_threadPool.remove(key);
                try {
                  runTask(task);
                } catch (InterruptedException ex) {
                  Thread.currentThread().interrupt();
                } catch (Exception ex) {
                }
              }
              removeTask(task.getName());
            }
          } else {
            //If task is stopped or removed then just left only old entry
            m_threadPool.remove(key);
          }
        }
      }
    } catch (Throwable tr) {
      if (m_isRunning.get()) {
        RTLogger.print(1, "Unexpected stop of Scheduler.", tr);
      }
    } finally {
      // Always mark the loop as stopped, so stopScheduler and isStopped see it even after an
      // unexpected error.
      if (m_isStopped == null) {
        m_isStopped = new AtomicBoolean(true);
      } else {
        m_isStopped.compareAndSet(false, true);
      }
      RTLogger.print(2, "Scheduler stopped");
    }
  }


  /**
   * Run the already scheduled task.
   *
   * @param  task         Thread we need to run.
   * @return delay        How long did we wait for a free slot
   * @throws InterruptedException
   */
  private long runTask(SchedulerTask task) throws InterruptedException
  {
    long delay = 0;
    ThreadGroup ourGroup;

    if (task.getName().contains(INTERNAL)) {
      ourGroup = m_internalGroup;
    } else if (task.getType() > 0) {
      // While deactivated only internal tasks run; others return without starting, and the caller
      // still schedules their next turn.
      if (m_isActive.get()) {
        ourGroup = m_javaMonGroup;
      } else {
        return delay;
      }
    } else {
      if (m_isActive.get()) {
        ourGroup = m_monitorsGroup;
      } else {
        return delay;
      }
    }

    int i;
    // Up to four checks, 100 ms apart, for the group to drop to its maximum; about 400 ms at most.
    for (i = 0; i < 4; i++) {
      if (ourGroup.getActiveCount() > ourGroup.getMaximum()) {
        try {
          delay += 100;
          Thread.sleep(100);
        } catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
        }
      } else {
        break;
      }
    }

    //If we run out of try then reschedule task
    if (i == 4) {
      throw new NoMoreSlots("All slots are busy. Maximum number of running processes: " + ourGroup.getMaximum());
    }

    //Start using executor
    boolean started = false;
    // With a SynchronousQueue the executor rejects work when no thread is free, so retry every 10
    // ms until one takes it.
    do {
      try {
        m_executor.execute(task);
        started = true;
      } catch(RejectedExecutionException rejEx) {
        try {
          //If we have no free threads in the pull then awaiting 10 millisec for new free thread
          Thread.sleep(10);
        } catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
        } catch (Exception ex) {
        }
      }
    } while(!started && m_isRunning.get());

    return delay;
  }

  /**
   * Used to notify Scheduler tasks that something base they are working with changed
   * Should re-read it from persistent storage
   *
   */
  public void refresh()
  {
    // Copy first so task refreshes do not iterate the shared map while the scheduler changes it.
    List<SchedulerTask> tasks = new ArrayList<SchedulerTask>(m_threadPool.values());
    for (SchedulerTask task : tasks) {
      task.refresh();
    }
  }

  /**
   * @return true if the Scheduler main loop is stopped or was never started
   */
  public boolean isStopped()
  {
    return (m_isStopped == null || m_isStopped.get());
  }

  /**
   * Stop scheduler.
   *
   * @return false if was not able to stop
   */
  public boolean stopScheduler()
  {
    m_isRunning.compareAndSet(true, false);
    synchronized(m_lock) {
      try {
        m_lock.notifyAll();
      } catch (Throwable thr) {}
    }
    // 300 polls of 10 ms give the main loop about 3 seconds to leave.
    int countDown = 300; // 3 sec
    while (!isStopped() && --countDown > 0) {
      try {
        Thread.sleep(10);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
    };

    RTLogger.print(2, "Scheduler main thread is stopped. Start stopping tasks...");

    // Trying to stop already running processes
    while (!m_threadPool.isEmpty()) {
      Object key = m_threadPool.firstKey();
      SchedulerTask task = m_threadPool.get(key);
      if (task.stopTask()) {
        RTLogger.print(2, "Task {" + task.getName() + "} was stopped by Scheduler.");
      } else {
        RTLogger.print(3, "Task {" + task.getName() + "} wasn't stopped by Scheduler.");
      }

      m_threadPool.remove(key);
    }
    // After this the executor accepts no work; activate or a restart creates a new one.
    m_executor.shutdownNow();
    RTLogger.print(2, "Scheduler stopped.");

    return (isStopped());
  }

  public void clean()
  {
    m_taskMap.clear();
    m_threadPool.clear();
  }

  /**
   * @return int amount of task in Scheduler
   */
  public int getSize()
  {
    return m_taskMap.size();
  }


  /**
   * This method is used to control fixed interval in testing purposes
   *
   *@return long amount of milliseconds that is used as Schedular time
   */
  public long getCurrentMilliseconds()
  {
      // A non-null test time freezes the scheduler clock at that value.
      return (m_systemTimeForTests == null)? System.currentTimeMillis() : m_systemTimeForTests;
  }

	@Override
	public String toString() {
		return "Scheduler";
	}

  public void deactivate()
  {
    if (m_isActive.compareAndSet(true, false)) {
      RTLogger.print(1, "Scheduler is deactivated");
    }
  }

  public void activate()
  {
    if (m_isActive.compareAndSet(false, true)) {
      // Replaces an executor shut down by stopScheduler.
      if (m_executor == null || m_executor.isTerminated()) {
        m_executor = new SchedulerThreadPoolExecutor(0, 10000, 5L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
      }
      RTLogger.print(1, "Scheduler is activated");
    }
  }

  /**
   * Class for NoMoreSlot Exception
   */
  public static class NoMoreSlots extends RuntimeException
  {
    public NoMoreSlots(String message)
    {
      super(message);
    }
  }

}
