/*
 * Represents a shared deployment zip that counts the clients using it. trackDeployClient adds one
 * user, and the overridden delete() removes one without touching the disk, so code calling
 * delete() on a finished client's file releases only its share. deleteForced is the call that
 * actually removes the file. touch sets a 60,000 ms reuse window that DeploymentManager and
 * DeploymentTrigger compare against.
 */
package com.britevio.server;

import java.io.File;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

public class DeploymentZipFile extends File
{
  private static final long serialVersionUID = 1L;
  private String binPackageName = null;
  private boolean isAgentSpecificFileInside = false;
  private AtomicInteger deploymentTaskCount = new AtomicInteger(0);
  private long maxReuseTime = 0;

  public DeploymentZipFile(File parent, String child)
  {
    super(parent, child);
  }

  public DeploymentZipFile(String parent, String child)
  {
    super(parent, child);
  }

  public DeploymentZipFile(String pathname)
  {
    super(pathname);
  }

  private DeploymentZipFile(URI uri)
  {
    super(uri);
  }

  public int trackDeployClient()
  {
    return deploymentTaskCount.incrementAndGet();
  }

  public int getTrackingCount()
  {
    return deploymentTaskCount.get();
  }

  // only releases one user of the shared file; the file itself is removed by deleteForced()
  @Override
  public boolean delete()
  {
    deploymentTaskCount.decrementAndGet();
    // Reports success even though nothing on disk changed.
    return true;
  }

  /**
   * Left empty so the JVM never schedules this shared file for removal at exit.
   */
  @Override
  public void deleteOnExit()
  {
  }

  public boolean deleteForced()
  {
    return super.delete();
  }

  public String getBinPackageName()
  {
    return binPackageName;
  }

  public void setBinPackageName(String binPackageName)
  {
    this.binPackageName = binPackageName;
  }

  public boolean isAgentSpecificFileInside()
  {
    return isAgentSpecificFileInside;
  }

  public void setAgentSpecificFileInside(boolean isAgentSpecificFileInside)
  {
    this.isAgentSpecificFileInside = isAgentSpecificFileInside;
  }

  public long getMaxReuseTime()
  {
    return this.maxReuseTime;
  }

  public void touch()
  {
    this.maxReuseTime = System.currentTimeMillis() + (1 * 60 * 1000);
  }
}
