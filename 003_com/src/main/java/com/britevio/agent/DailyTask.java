/*
 * Runs as a scheduler task whose data step takes an inventory and drops monitor series older than
 * three days, while every other lifecycle hook just reports success.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.sa.SchedulerTask;

public class DailyTask extends SchedulerTask
{
    public DailyTask(String TaskName)
    {
        super(TaskName);
    }
    @Override
    public boolean onGetData() {
        try {
            RTLogger.print(1,"check logfiles");
            AgentEngine.inventory(new StringBuilder(), false);
            // The cutoff is now minus 1000*24*3600*3 = 259,200,000 ms, three days back.
            AgentEngine.getInstance().getCalcEngine().dropOldMonitorSeries(System.currentTimeMillis()-(1000L*24L*3600L*3L));
        } catch (Throwable th) {
        }
        // Reports true even if a step above threw, because any Throwable is caught.
        return true;
    }
    @Override
    public boolean onInit() throws Exception { return true; }
    @Override
    public boolean onStartRun() { return true; }
    @Override
    public boolean onStopRun() { return true; }
    @Override
    public boolean refresh() { return true; }
    @Override
    protected boolean onStopTask() { return true; }
}
