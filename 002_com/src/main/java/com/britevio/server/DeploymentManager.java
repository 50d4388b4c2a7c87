/*
 * Keeps one shared registry that prepares and tracks deployment clients. schedule runs init and
 * then track on a virtual-thread pool, but only for local, non-external agents. init builds or
 * reuses a zip of the package directory, with separate caches for deploy and undeploy. track then
 * adds the client to a set ordered by init time and hands it to its agent card. cleanOld and
 * forgetFinished later prune that set, and the list and cancel calls filter clients by whether the
 * user can see the agent. checkExpiredDeployments drains expired clients from one agent's queue.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.server.jetty.json.DeployClientJson;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.ZIP;
import com.google.gson.JsonArray;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class DeploymentManager
{
  /**
   * A concurrent sorted set, so adds, removes and iterators from different threads can overlap
   * without locking; its order comes from the comparator built in the constructor.
   */
  private ConcurrentSkipListSet<DeployClient> m_deployments = null;

  private static volatile DeploymentManager m_instance;
  /**
   * Double-checked locking. The field is volatile so that a thread skipping the synchronized block
   * still sees a fully built instance.
   */
  public static DeploymentManager getInstance()
  {
    if (m_instance == null)
    {
	    synchronized (DeploymentManager.class)
	    {
        if (m_instance == null)
        {
          m_instance = new DeploymentManager();
        }
	    }
    }
    
    return m_instance;
  }

  private DeploymentManager()
  {
    // Ordering is by init time, then by ID, so clients with equal init times are all kept.
    // Descending iteration yields the newest first.
    m_deployments = new ConcurrentSkipListSet<>(new Comparator<DeployClient>()
        {
          @Override
          public int compare(DeployClient o1, DeployClient o2)
          {
            int c = Long.compare(o1.getInitTime(), o2.getInitTime());
            // If two clients have equal init times and equal ID strings, the set treats them as
            // one, and the second add is ignored.
            return c != 0 ? c : String.valueOf(o1.getID()).compareTo(String.valueOf(o2.getID()));
          }
        });
  }
  
  /**
   * Returns true once the work is submitted, not once it succeeds: init and track run later on a
   * pool thread. Any Throwable there cancels the client.
   */
  public boolean schedule(DeployClient dc)
  {
    boolean isScheduled = false;
    if (dc.getAgentCard() != null && !dc.getAgentCard().isExternal() && dc.getAgentCard().isLocalAgent())
    {
      ServerVirtualThreadPool.getInstance().submit(() -> {
        try
        {
          // init runs first so the zip is attached to the client before track hands it to the
          // agent card.
          init(dc);
          track(dc);
        }
        catch (Throwable e)
        {
          RTLogger.print(4, "Error DC init", e);
          dc.cancel();
        }
      });
      isScheduled = true;
    }
    else
    {
      RTLogger.print(2, "Agent does not support deployments. " + dc.getAgentCard());
    }
    
    return isScheduled;
  }

  private void track(DeployClient dc)
  {
    // Only a client still in state 0 is added and scheduled; any other state is logged and
    // skipped. The new state is 2 when the agent is firewalled or offline, otherwise 1.
    if (dc.m_state == 0)
    {
      this.m_deployments.add(dc);
      dc.getAgentCard().scheduleDeployClient(dc);
      if (dc.getAgentCard().isFirewalled() || !dc.getAgentCard().isOnline())
      {
        dc.m_state = 2;
      }
      else
      {
        dc.m_state = 1;
      }
    }
    else
    {
      RTLogger.print(3, "DC skipped " + dc);
    }
  }

  private static final long MAX_OLD = 3600000L; // 1hr
  /**
   * Walks from the oldest init time and stops at the first client whose expire time is within the
   * last hour (3,600,000 ms). Clients behind it are not checked in this pass.
   */
  public void cleanOld()
  {
    if (!m_deployments.isEmpty())
    {
      Iterator<DeployClient> it = m_deployments.iterator();
      while (it.hasNext())
      {
        DeployClient dc = it.next();
        // Example: a client with expire time 5,000,000 at current time 8,600,001 gives a
        // difference of 3,600,001, which is over the limit, so it is removed. At 8,600,000 the
        // difference is exactly the limit, so the walk stops there.
        if (System.currentTimeMillis() - dc.getExpireTime() > MAX_OLD)
        {
          it.remove();
        }
        else
        {
          return;
        }
      }
    }
  }

  /**
   * Unlike cleanOld, this checks every client and removes each one that reports ready; the
   * iteration direction does not change the result.
   */
  public void forgetFinished()
  {
    if (!m_deployments.isEmpty())
    {
      Iterator<DeployClient> it = m_deployments.descendingIterator();
      while (it.hasNext())
      {
        DeployClient dc = it.next();
        if (dc.isReady())
        {
          it.remove();
        }
      }
    }
  }
  
  public JsonArray getListJsonArray(String user)
  {
    GroupTreeObject nodeGroups = UserManager.getInstance().getNodeGroups(user);
    // newest first
    Iterator<DeployClient> it = m_deployments.descendingIterator();
    JsonArray array = new JsonArray();
    while (it.hasNext())
    {
      DeployClient dc = it.next();
      // The user's node groups are fetched once per call and reused for each client's visibility
      // check.
      if (!UserManager.getInstance().isAgentVisible(user, dc.getAgentCard().getAgentID(), nodeGroups))
      {
        continue;
      }
      array.add(new DeployClientJson().serialize(dc, null, null));
    }

    return array;
  }

  /**
   * Only clients whose ID is in the list and whose agent the user can see are canceled. IDs for
   * hidden agents or unknown clients are silently ignored, and an empty list cancels nothing.
   */
  public void cancelDeployClient(String user, List<String> ids)
  {
    GroupTreeObject nodeGroups = UserManager.getInstance().getNodeGroups(user);
    Iterator<DeployClient> it = m_deployments.descendingIterator();
    while (it.hasNext())
    {
      DeployClient dc = it.next();
      if (ids.contains(dc.getID()))
      {
        cancelDeployClient(dc, user, nodeGroups);
      }
    }
  }
  
  public void cancelAll(String user)
  {
    GroupTreeObject nodeGroups = UserManager.getInstance().getNodeGroups(user);
    Iterator<DeployClient> it = m_deployments.descendingIterator(); 
    while (it.hasNext())
    {
      DeployClient dc = it.next();
      cancelDeployClient(dc, user, nodeGroups);
    }
  }

  private void cancelDeployClient(DeployClient dc, String user, GroupTreeObject nodeGroups)
  {
    if(UserManager.getInstance().isAgentVisible(user, dc.getAgentCard().getAgentID(), nodeGroups))
    {
      // Cancellation goes through the agent card, not through the client directly.
      dc.getAgentCard().cancelDeployClient(dc);
    }
  }

  /**
   * Acts only on a client in state 0 with no files yet, so a second call does not attach another
   * zip. Each attached file has its tracking count raised, which the trigger's cache cleanup
   * reads. Types other than the two cases attach nothing.
   */
  public void init(DeployClient dc)
  {
    if (dc.getState() == 0 && dc.getFiles().isEmpty())
    {
      DeploymentZipFile fileToShare = null;
      try
      {
        switch(dc.getType())
        {
          case DEPLOY_PACKAGES:
            fileToShare = getCachedOrNew(dc, cachedDeploymentZipFiles);
            fileToShare.trackDeployClient();
            dc.getFiles().add(fileToShare);
            break;
          case UNDEPLOY_PACKAGES:
            fileToShare = getCachedOrNew(dc, cachedUnDeploymentZipFiles);
            fileToShare.trackDeployClient();
            dc.getFiles().add(fileToShare);
            break;
        }
      }
      catch(Throwable e)
      {
        // The exact message "Directory is empty" finishes the client with code 30 and sends no
        // error. Any other failure finishes it with code 20, logs it and sends an error message to
        // the client.
        if ("Directory is empty".equals(e.getMessage()))
        {
          dc.setFinished(30);
        }
        else
        {
          dc.setFinished(20);
          RTLogger.print(2, "Error zip package: " + dc.getPackageName(), e);
          dc.sendErrorMessage("Package '" + dc.getPackageName() + "'. Server unable to compress content.\n" + e.getMessage());
          // fileToShare is non-null here only if something failed after getCachedOrNew returned.
          // Files.deleteIfExists works on the path, so it really removes the file and bypasses the
          // overridden delete(), which only lowers a count.
          if (fileToShare != null)
          {
            try
            {
              Files.deleteIfExists(fileToShare.toPath());
            }
            catch (IOException ex)
            {
              RTLogger.print(3, "Error deleting temp file: " + fileToShare.getName(), ex);
            }
          }
        }
      }
    }
  }

  /**
   * Both caches map a package name to its current shared zip.
   */
  private final ConcurrentHashMap<String, DeploymentZipFile> cachedDeploymentZipFiles = new ConcurrentHashMap<>();
  private final ConcurrentHashMap<String, DeploymentZipFile> cachedUnDeploymentZipFiles = new ConcurrentHashMap<>();

  /**
   * Synchronized so two clients for the same package cannot both miss the cache and build two
   * zips. A cached zip is reused only while the client's init time is before its reuse limit.
   * Example: a zip touched at 1,000,000 has limit 1,060,000, so init 1,059,999 reuses it and init
   * 1,060,000 builds a new one. Zips holding agent-specific files are built for one agent and
   * never cached.
   */
  private synchronized DeploymentZipFile getCachedOrNew(DeployClient dc, ConcurrentHashMap<String, DeploymentZipFile> cache) throws FileNotFoundException, IOException
  {
    DeploymentZipFile fileToShare = cache.get(dc.getPackageName());
    if (fileToShare != null && dc.getInitTime() >= fileToShare.getMaxReuseTime())
    {
      fileToShare = null;
    }
    if (fileToShare == null)
    {
      fileToShare = getPackageZip(dc.getPackageName(), dc.getAgentCard().getAgentID(), true);
      if (!fileToShare.isAgentSpecificFileInside())
      {
        cache.put(dc.getPackageName(), fileToShare);
      }
    }
    return fileToShare;
  }

  /**
   * Throws FileNotFoundException when the package folder is missing. The temp name joins the
   * package name and System.nanoTime(), so concurrent builds of one package get distinct files.
   * isDeploy picks zipDir or zipDirZero.
   */
  public DeploymentZipFile getPackageZip(String boomPackageName, String agentID, boolean isDeploy) throws FileNotFoundException, IOException
  {
    final File packageDirectory = ServerEngine.getInstance().getBinariesRepository().getPackageDirectory();
    final File boomPackageDirectory = new File(packageDirectory, boomPackageName);
    if (!boomPackageDirectory.isDirectory())
    {
      throw new FileNotFoundException("Binary package directory not found: " + boomPackageName);
    }
    ZIP zip = new ZIP();
    // With an agent ID set, ZIP processes agent-specific files, and afterwards it reports whether
    // it found any.
    if (agentID != null && !agentID.isEmpty())
    {
      zip.setForceAgentSpecificFilesProcessing(agentID);
    }
    String zipTempFile = packageDirectory.getPath() + File.separator + boomPackageName + "_" + System.nanoTime() + ".zip";
    RTLogger.print(5, "Zip temp: " + zipTempFile);
    DeploymentZipFile tmpFile = new DeploymentZipFile(zipTempFile);
    if (isDeploy)
    {
      zip.zipDir(boomPackageDirectory.getPath(), zipTempFile);
    }
    else
    {
      zip.zipDirZero(boomPackageDirectory.getPath(), zipTempFile);
    }
    // touch runs after zipping, so the reuse window starts when the zip is complete, not when it
    // started.
    tmpFile.touch();
    tmpFile.setAgentSpecificFileInside(zip.isAgentSpecificFileFound());
    return tmpFile;
  }

  /**
   * Removes and expires clients from the head of the agent's queue until it reaches the first one
   * that has not expired. Expired clients behind that one stay queued until a later call.
   */
  public void checkExpiredDeployments(AgentCard ac)
  {
    try
    {
      boolean isExpired = true;
      while(isExpired)
      {
        DeployClient dc = ac.getDeploymentQueue().peek();
        // An empty queue ends the loop.
        if (dc != null)
        {
          isExpired = dc.isExpired();
          if (isExpired)
          {
            ac.getDeploymentQueue().poll();
            dc.expire();
          }
        }
        else
        {
          isExpired = false;
        }
      }
    }
    catch (Throwable e)
    {
      RTLogger.print(5, "Cancel Deploy Task failed: ", e);
    }
  }

  /**
   * Checks every 300 ms until no client in the list is still in state 0. An empty list returns at
   * once. After 600,000 ms it logs the first unstarted client and returns. An interrupt during
   * sleep restores the thread's interrupt flag.
   */
  public static void waitDeploymentsStarted(List<DeployClient> list)
  {
    long start = System.currentTimeMillis();
    boolean notStarted = true;
    while(notStarted)
    {
      notStarted = false;
      DeployClient dcNotReady = null;
      for (DeployClient dc : list)
      {
        if (dc.getState() == 0)
        {
          dcNotReady = dc;
          notStarted = true;
          break;
        }
      }
      if (dcNotReady != null)
      {
        try { Thread.sleep(300); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        if (System.currentTimeMillis() - start > (10 * 60 * 1000))
        {
          RTLogger.print(2, "Deployment not ready to start within 10 min: %s", dcNotReady);
          return;
        }
      }
    }
  }

  /**
   * Returns the live map, not a copy; DeploymentTrigger removes expired entries from it directly.
   */
  public Map<String, DeploymentZipFile> getCachedDeploymentZipFiles()
  {
    return this.cachedDeploymentZipFiles;
  }

  public Map<String, DeploymentZipFile> getCachedUnDeploymentZipFiles()
  {
    return this.cachedUnDeploymentZipFiles;
  }

  /**
   * Returns the live set itself, so callers see and can change the registry.
   */
  public Set<DeployClient> getDeployClients()
  {
    return m_deployments;
  }

  /**
   * Only empties both caches; zip files already on disk are not deleted here.
   */
  public void clean()
  {
    cachedDeploymentZipFiles.clear();
    cachedUnDeploymentZipFiles.clear();
  }
}
