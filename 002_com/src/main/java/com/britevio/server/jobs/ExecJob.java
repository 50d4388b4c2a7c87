/*
 * Runs a configured command line in a configured working directory on each scheduled run and
 * records its outcome. onInit reads the EXEC group (working directory and command) through
 * initVariables and sets up a rotating log there. onGetData substitutes the server and working
 * directory placeholders with canonical paths, runs the command through ExecUtils.exec2, and
 * stores a success or error text that getLastRunResult returns.
 */
package com.britevio.server.jobs;

import com.britevio.log.SALogger;
import com.britevio.sa.ExecResult;
import com.britevio.sa.ExecUtils;
import com.britevio.shared.jobs.Group;
import com.britevio.shared.jobs.InvalidConfig;
import com.britevio.shared.jobs.JobConfig;
import com.britevio.shared.jobs.TextAttribute;

import java.io.File;

public class ExecJob extends ServerJob {

	public static final String GROUP_EXEC = "EXEC";
	public static final String ATTR_WORKING_DIR = "workingDir";
	public static final String ATTR_EXEC = "exec";

	private String m_workingdir = "srv/jobs/exec";

	private String m_exec = null;

	private File m_dir;
	private SALogger m_logger = new SALogger();
	/**
	 * Holds "-" until the first run finishes.
	 */
	public String m_lastResult = "-";

	public ExecJob(JobConfig config) throws Exception {
		super(config);
	}

	@Override
	public boolean onGetData() {
		m_logger.print(1, "Start " + getName());
		try {
			// The server directory placeholder resolves to the canonical path of the process's
			// current directory.
			m_exec = m_exec.replace("<$BOOM_SRV_DIR>", new File(".").getCanonicalPath());
			m_exec = m_exec.replace("<$BOOM_SRV_DIR>", new File(".").getCanonicalPath());
			m_exec = m_exec.replace("<$WORKING_DIR>", m_dir.getCanonicalPath());
			// The time limit is the interval in seconds minus five, for example a 10 minute
			// interval (600000 ms) gives 595.
			ExecResult er = ExecUtils.exec2(m_exec, m_dir, (int) (-5 + getInterval() / 1000));
			// Only result code 0 counts as success; both branches keep the command's output in the
			// result text.
			if (er.resultCode == 0) {
				m_lastResult = "Success: " + er.getOutput();
			} else {
				m_lastResult = "Error: " + er.getOutput();
			}

		} catch (Throwable e) {
			m_lastResult = "Error: Failed to execute " + m_exec + " : " + e.getMessage();
		}
		m_logger.print(1, "Stop " + getName());
		return true;
	}

	@Override
	public boolean onInit() throws Exception {
		initVariables();
		// init logger
		m_logger.setMaxCount(super.getJobConfig().getLogcount());
		m_logger.setMaxSize(1024L * 1024 * super.getJobConfig().getLogsize());
		m_logger.setDir(m_workingdir, "ExecJob_");
		m_logger.setLevel(super.getJobConfig().getLoglevel());
		m_logger.print(1, this.getClass() + " init done.");
		m_logger.print(1, "working dir: " + m_workingdir);
		m_logger.print(1, "scheduling interval (minutes): " + getInterval() / 60000);
		return true;
	}

	@Override
	public String getLastRunResult() {
		return m_lastResult;
	}

	public void initVariables() throws Exception {
		JobConfig jc = super.getJobConfig();
		Group specificJobConfig = jc.getConfig().getGroup(GROUP_EXEC);
		TextAttribute aa = (TextAttribute) specificJobConfig.getAttribute(ATTR_WORKING_DIR);
		if (aa == null) {
			throw new InvalidConfig(ATTR_WORKING_DIR + " is null");
		}
		m_workingdir = aa.getValue();
		// A missing working directory is created here so the command and the logger both have a
		// place to run and write.
		m_dir = new File(m_workingdir);
		if (!m_dir.exists()) {
			m_dir.mkdirs();
		}
		aa = (TextAttribute) specificJobConfig.getAttribute(ATTR_EXEC);
		if (aa == null) {
			throw new InvalidConfig(ATTR_EXEC + " is null");
		}
		m_exec = aa.getValue();

	}

}
