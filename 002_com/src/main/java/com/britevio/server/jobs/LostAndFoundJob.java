/*
 * Supplies one shared job that checks the policy repository for lost policies every ten minutes.
 * getLostAndFoundJob builds its job configuration in code, with the name, description and interval
 * fixed there and only the class attribute made non-editable, and creates the instance on first
 * call. Each run asks the policy repository to check lost and found policies and, when it reports
 * something, notifies all event listeners to fetch policies again.
 */
package com.britevio.server.jobs;

import com.britevio.log.RTLogger;
import com.britevio.server.ServerEngine;
import com.britevio.shared.jobs.JobConfig;

import java.util.LinkedList;

public class LostAndFoundJob extends ServerJob {

	protected String m_lastResult = "-";
	protected static ServerJob m_this = null;

	/**
	 * Synchronized so concurrent first calls create only one instance; if construction throws, the
	 * error is logged, null is returned and the next call tries again.
	 */
	public synchronized static ServerJob getLostAndFoundJob() {
		if (m_this == null) {
			JobConfig jc = new JobConfig();
			jc.setJobName("Find Lost Policies");
			jc.setJobDescription("Automatically detects Lost policies and add to the Policy Tree");
			jc.setSchedulingInterval("10m");
			jc.getJobGroup().getAttribute("scheduling").setEditable(true);

			jc.setClassName(LostAndFoundJob.class.getCanonicalName());
			jc.setActive(true);

			jc.getJobGroup().getAttribute("jobname").setEditable(true);
			jc.getJobGroup().getAttribute("jobDescription").setEditable(true);
			jc.getJobGroup().getAttribute("class").setEditable(false);
			jc.getJobGroup().getAttribute("active").setEditable(true);

			try {
				m_this = new LostAndFoundJob(jc);
			} catch (Throwable e) {
				RTLogger.print(2, "LostAndFoundJob initialization failed", e);
			}
		}
		return m_this;
	}

	public LostAndFoundJob(JobConfig config) throws Exception {
		super(config);
	}

	public boolean onInit() throws Exception {
		return true;
	}

	public String getLastRunResult() {
		return m_lastResult;
	}

	public JobConfig getJobConfig() {
		return super.getJobConfig();
	}

	@Override
	public boolean onGetData() {
		LinkedList<String> dummyList = new LinkedList<String>();
		String res = ServerEngine.getInstance().getPolicyRepository().checkLostAndFound(dummyList);
		// A reply longer than five characters is treated as a report of found policies; shorter
		// replies record "OK" and send no event.
		if (res.length() > 5) {
			m_lastResult = res;
			ServerEngine.getInstance().getEventsRouter().addPendingToALL("GETPOLICIES");
		} else {
			m_lastResult = "OK";
		}

		return true;
	}

}
