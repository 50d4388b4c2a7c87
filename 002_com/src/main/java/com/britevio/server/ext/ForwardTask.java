/*
 * A scheduler task that empties the ForwardActionsManager queue on each data cycle and runs every
 * queued action in turn. Its start, stop, init and refresh hooks do nothing and return true.
 */
package com.britevio.server.ext;

import com.britevio.log.RTLogger;
import com.britevio.sa.SchedulerTask;
import com.britevio.shared.Interval;

import java.io.IOException;

public class ForwardTask extends SchedulerTask {
  ForwardActionsManager m_fam = null;

  public ForwardTask(String TaskName, ForwardActionsManager fam)
   {
    super(TaskName);
    m_fam = fam;
    setInterval(Interval.getSimpleInterval(5));
   }

  @Override
  protected boolean onStopTask() {
    return true;
   }

  @Override
  public boolean refresh() {
    return true;
   }

  @Override
  public boolean onInit()
    throws Exception
   {
    return true;
   }

  @Override
  public boolean onGetData() {
    ForwardAction fa = null;
    // The loop ends only when poll returns null, so one cycle handles everything that is queued at
    // that point.
    while ((fa = m_fam.m_queue.poll()) != null)
     {
       try {
            // An IOException from one action is logged and the loop continues with the next
            // action. Any other exception leaves the loop and escapes onGetData.
            fa.run();
            } catch (IOException e) {
                RTLogger.print(1, "ForwardAction failed.",e);
            }
     }

    return true;
   }

  @Override
  public boolean onStartRun() {
    return true;
   }

  @Override
  public boolean onStopRun() {
    return true;
   }
}
