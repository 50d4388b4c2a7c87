/*
 * Base class for server jobs run by SchedulerTask, holding a job configuration whose scheduling
 * interval text is parsed into the task interval. It supplies default run hooks: onStartRun
 * records the start time, onStopRun stores the processing time and announces an updated job list
 * to all event listeners. The last run date, last processing time and active flag are derived from
 * this state and the configuration.
 */
package com.britevio.server.jobs;

import com.britevio.log.RTLogger;
import com.britevio.sa.SchedulerTask;
import com.britevio.server.ServerEngine;
import com.britevio.shared.Interval;
import com.britevio.shared.jobs.IServerJob;
import com.britevio.shared.jobs.InvalidConfig;
import com.britevio.shared.jobs.JobConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class ServerJob extends SchedulerTask implements IServerJob {

	protected SimpleDateFormat m_sdfDATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	protected long m_lastTimeStart = 0;
	protected static String ERROR = "Error: ";
	protected static String SUCCESS = "Success: ";
	protected static String FAILED = "Failed: ";

	/**
	 * Package-private, so subclasses in this package such as CleanPerfDB read it directly when
	 * backing up the configuration.
	 */
	JobConfig m_config = new JobConfig();
	/**
	 * Last processing time in milliseconds, updated only when a run stops.
	 */
	long m_LPT = 0;
	Throwable m_initError = null;
	
	
	public ServerJob(JobConfig config) throws Exception {
		super(config.getJobName());
		m_config = config;
		String textInterval = m_config.getSchedulingInterval();
		// Interval.parseInterval receives -1 as its fallback value.
		setInterval(Interval.parseInterval(textInterval, -1));
	}

	public boolean onGetData() {
		RTLogger.print(4, "dummy run. Server Job: " + getName());
		return true;
	}

	public boolean onStartRun() {
		m_lastTimeStart = System.currentTimeMillis();
		RTLogger.print(4, "Starting Server Job: " + getName());
		return true;
	}

	public boolean onStopRun() {
		m_LPT = System.currentTimeMillis() - getStartTime();
		RTLogger.print(4, "Finished Server Job: " + getName() + " pt=" + m_LPT);
		// Sends SJOBS_LIST to all listeners after every run.
		ServerEngine.getInstance().getEventsRouter().addPendingToALL("SJOBS_LIST");
		return true;
	}

	protected boolean onStopTask() {
		RTLogger.print(4, "Stopped Server Job: " + getName());
		return true;
	}

	public boolean refresh() {
		return true;
	}
	
	public JobConfig getJobConfig() {
		return m_config;
	}
	
	public void setJobConfig(JobConfig config) throws InvalidConfig {
		if (config == null) {
			throw new InvalidConfig("null config");
		}
		m_config = config;
		String textInterval = m_config.getSchedulingInterval();
		setInterval(Interval.parseInterval(textInterval, -1));
	}

	public long getLastProcessingTime() {
		if (isRunning()) {
			// While a run is active this returns the elapsed time so far, otherwise the duration
			// of the last finished run.
			return System.currentTimeMillis() - getStartTime();
		} else {
			return m_LPT;
		}
	}
	public String getLastRunDate(){
		// Shows "-" until onStartRun has recorded a start time.
		if(m_lastTimeStart == 0) return "-";
		return m_sdfDATE.format(new Date(m_lastTimeStart));
		
	}
	public String getLastRunTime(){
		return "" + getLastProcessingTime();
	}
	
	public boolean setActive(boolean isActive) {
		getJobConfig().setActive(isActive);
		// Returns the flag as read back from the configuration after setting it.
		return getJobConfig().getActive();	
	}
	
}
