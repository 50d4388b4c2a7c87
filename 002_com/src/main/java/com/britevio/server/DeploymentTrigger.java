/*
 * Runs as a scheduled task that, on each run, walks all agent cards and hands queued deployment
 * clients to a bounded thread pool. For each eligible agent it first expires a running task that
 * is past its time. If the agent has no running task, or the last one is ready, it starts the next
 * queued client when the agent is online, or expires queued clients when it is offline. It then
 * triggers pending update tasks. A static counter, raised and lowered through the increase and
 * decrease methods, is checked against the configured limit before each start. Each run also drops
 * cached zips whose reuse window has passed and that no client still tracks.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.sa.SchedulerTask;
import com.britevio.shared.Interval;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DeploymentTrigger extends SchedulerTask
{
  /**
   * Shared by all instances and read without locks through the static methods.
   */
  private static AtomicInteger m_countRunning = new AtomicInteger();
  /**
   * Starts at 10 and is overwritten from server properties in onStartRun. The pool's maximum size
   * is fixed from the value read at construction, so a later change here limits starts but does
   * not resize the pool.
   */
  private static int m_maxDeploys = 10;
  private long nextStatusPrint = 0;
  private ThreadPoolExecutor m_threadPool = null;

  public DeploymentTrigger(String TaskName)
  {
    super(TaskName);
    this.setInterval(Interval.getSimpleInterval(2));
    // Uses 2 core threads, up to m_maxDeploys threads, and a 5-second idle timeout. A
    // SynchronousQueue holds no tasks, so when every thread is busy, submit throws
    // RejectedExecutionException under the default policy, and startTask catches it.
    m_threadPool = new ThreadPoolExecutor(2, m_maxDeploys, 5, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
  }

  @Override
  public boolean onInit() throws Exception
  {
    return true;
  }

  @Override
  public boolean onStartRun()
  {
    m_maxDeploys = ServerEngine.getInstance().getServerProps().getMaxDeployThreads();
    return true;
  }

  @Override public boolean onStopRun()
  {
    return true;
  }

  @Override protected boolean onStopTask()
  {
    // Interrupts deployment clients that are still running.
    m_threadPool.shutdownNow();
    return true;
  }

  public static boolean canStartDeployClient()
  {
    return m_countRunning.get() < m_maxDeploys;
  }

  public static int getDeploymentsRunning()
  {
    return m_countRunning.get();
  }

  public static void increaseDeploymentsRunning()
  {
    m_countRunning.incrementAndGet();
  }

  public static void decreaseDeploymentsRunning()
  {
    m_countRunning.decrementAndGet();
  }

  @Override public boolean refresh()
  {
    return true;
  }

  @Override public boolean onGetData()
  {
    Map<String, AgentCard> map = ServerEngine.getInstance().getAgentRepository().getAgentCards();
    Iterator<Map.Entry<String, AgentCard>> it = map.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry<String, AgentCard> me = it.next();
      AgentCard ac = me.getValue();
      // && binds tighter than ||, so an IoT hub qualifies even when it is firewalled, external or
      // not local.
      if (ac != null && (!ac.isFirewalled() && !ac.isExternal() && ac.isLocalAgent() || ac.isIoTHub()) )
      {
        // Runs before the free-agent check, so a running task that has expired is expired first.
        checkTaskResult(ac);
        if (ac.m_deploymentTask == null || ac.m_deploymentTask.isReady())
        {
          if (ac.pendingDeployments())
          {
            if (ac.isOnline())
            {
              startTask(ac);
            }
            else
            {
              DeploymentManager.getInstance().checkExpiredDeployments(ac);
            }
          }
          else // reset task
          {
            // With nothing pending, the agent drops its reference to the finished task.
            ac.m_deploymentTask = null;
          }
        }

        // pending update check if any in queue
        try
        {
          // Again by precedence: an IoT hub always starts its first pending task, while other
          // agents need mode 1 and pending updates. Failures are caught so one agent cannot stop
          // the loop.
          if (ac.getMode() == 1 && ac.pendingUpdates() || ac.isIoTHub())
          {
            ac.startFirstPendingTask();
          }
        }
        catch (Throwable e)
        {
          RTLogger.print(3, "Pending trigger failed." + e);
        }
      }

    }

    // clean temp files cache
    cleanCachedFiles(DeploymentManager.getInstance().getCachedDeploymentZipFiles());
    cleanCachedFiles(DeploymentManager.getInstance().getCachedUnDeploymentZipFiles());
    if (System.currentTimeMillis() > this.nextStatusPrint)
    {
      // Logs cache sizes at most once every 180,000 ms.
      this.nextStatusPrint = System.currentTimeMillis() + (3 * 60 * 1000);
      RTLogger.print(3, "temp deploy files (deploy/undeploy): %d/%d",
          DeploymentManager.getInstance().getCachedDeploymentZipFiles().size(), DeploymentManager.getInstance().getCachedUnDeploymentZipFiles().size());
    }
    return true;
  }

  public void cleanCachedFiles(Map<String, DeploymentZipFile> map)
  {
    try
    {
      // Iterating a copy lets entries be removed from the live map inside the loop.
      Map<String, DeploymentZipFile> files = new LinkedHashMap<>(map); // iterate over copy
      for (Map.Entry<String, DeploymentZipFile> en : files.entrySet())
      {
        // Example: with limit 1,060,000, current time 1,070,000 and count 0, the entry is removed
        // and the file deleted. deleteForced is needed because delete() only lowers the count.
        if (en.getValue().getMaxReuseTime() < System.currentTimeMillis() && en.getValue().getTrackingCount() <= 0)
        {
          map.remove(en.getKey());
          en.getValue().deleteForced();
          RTLogger.print(4, "deployment tmp file deleted: " + en.getValue().getName());
        }
        else if (en.getValue().getMaxReuseTime() < System.currentTimeMillis() && en.getValue().getTrackingCount() > 0 && System.currentTimeMillis() > (en.getValue().getMaxReuseTime() + (10 * 60 * 1000)))
        {
          // Reached when a zip is still tracked more than 600,000 ms past its limit, for example
          // count 2 at 1,660,001 with limit 1,060,000; this is logged on each run until the count
          // drops.
          RTLogger.print(4, "deployment temp file is still used: " + en.getValue().getName() + " count=" + en.getValue().getTrackingCount());
        }
      }
    }
    catch (Throwable e)
    {
      RTLogger.print(3, "", e);
    }
  }

  /**
   * The client is peeked, submitted, and only then polled, so it leaves the queue only if the pool
   * accepted it. On rejection the task reference is reset and the client stays queued for the next
   * run.
   */
  private void startTask(AgentCard ac)
  {
    if (canStartDeployClient())
    {
      DeployClient dc = ac.getDeploymentQueue().peek();
      if (dc != null)
      {
        try
        {
          ac.m_deploymentTask = dc;
          m_threadPool.submit(dc);
          ac.getDeploymentQueue().poll();
          if (RTLogger.getCurrentLevel() >= 5)
          {
            StringBuilder sb = new StringBuilder();
            sb.append("Deployment task started. Agent ").append(ac.getAgentHost()).append(". ").append(dc);
            RTLogger.print(5, sb);
          }
        }
        catch (Throwable e)
        {
          ac.m_deploymentTask = null;
          if (RTLogger.getCurrentLevel() >= 3)
          {
            StringBuilder sb = new StringBuilder();
            sb.append("Deployment task failed get free thread. Agent ").append(ac.getAgentHost()).append(". ").append(dc);
            RTLogger.print(3, sb);
          }
        }
      }
    }
    else
    {
      // At the limit, every queued client's expiry is pushed back so that waiting for a slot does
      // not expire it.
      shiftExpirationTimeForAllDeployments(ac);
    }
  }

  private void checkTaskResult(AgentCard ac)
  {
    // Only a task that is neither ready nor still within its time is expired.
    if (ac.m_deploymentTask != null && !ac.m_deploymentTask.isReady() && ac.m_deploymentTask.isExpired())
    {
      ac.m_deploymentTask.expire();
    }
  }

  public void shiftExpirationTimeForAllDeployments(AgentCard ac)
  {
    if (ac.pendingDeployments())
    {
      if (RTLogger.getCurrentLevel() >= 5)
      {
        StringBuilder sb = new StringBuilder();
        sb.append("Deployment tasks delayed because all slot are busy. Agent: ").append(ac.getAgentHost());
        RTLogger.print(5, sb);
      }
      Iterator<DeployClient> itd = ac.getDeploymentQueue().iterator();
      while (itd.hasNext())
      {
        DeployClient dc = itd.next();
        dc.extendExpireTimePlus10Minutes();
      }
    }
  }
}
