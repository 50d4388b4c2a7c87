/*
 * Deletes rows older than a configured number of days from every performance table the database
 * reports, on each scheduled run. The scheduler's onInit reads the DATA group (working directory
 * and maximum history days) through initVariables and configures a rotating log in that directory.
 * onGetData then walks the tables, deleting in batches until a table yields a short batch, and
 * builds the summary string that getLastRunResult returns. setJobConfig reapplies a new
 * configuration and falls back to the previous one if initialisation throws.
 */
package com.britevio.server.jobs;

import com.britevio.log.SALogger;
import com.britevio.server.ServerEngine;
import com.britevio.server.db.DB;
import com.britevio.shared.jobs.Group;
import com.britevio.shared.jobs.InvalidConfig;
import com.britevio.shared.jobs.JobConfig;
import com.britevio.shared.jobs.TextAttribute;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CleanPerfDB extends ServerJob {

	public static final String GROUP_DATA = "DATA";
	public static final String ATTR_WORKING_DIR = "workingDir";
	public static final String ATTR_MAX_DAYS = "max_days_history";

	private String m_workingdir = "srv/jobs/cleanPerfDB";

	/**
	 * Stays 0 until initVariables parses the configured value; onGetData refuses to run with 0 or
	 * less.
	 */
	private int m_maxDays = 0;

	/**
	 * Null until initVariables runs, so onStartRun relies on onInit having been called first.
	 */
	private File m_dir;
	private SALogger m_logger = new SALogger();
	public String m_lastResult = "-";

	public CleanPerfDB(JobConfig config) throws Exception {
		super(config);
	}

	@Override
	public boolean onInit() throws Exception {
		initVariables();
		// init logger
		m_logger.setMaxCount(super.getJobConfig().getLogcount());
		// The configured log size is read as megabytes, for example 5 gives 5,242,880 bytes.
		m_logger.setMaxSize(1024L * 1024 * super.getJobConfig().getLogsize());
		m_logger.setDir(m_workingdir, "CleanPerfDB_");
		m_logger.setLevel(super.getJobConfig().getLoglevel());
		
		m_logger.print(1, this.getClass() + " init done.");
		m_logger.print(1, "working dir: " + m_workingdir);
		// The interval is held in milliseconds, so 600000 logs as 10 minutes.
		m_logger.print(1, "scheduling interval (minutes): " + getInterval() / 60000);
		m_logger.print(1, "max history days: " + m_maxDays);
		return true;
	}

	@Override
	public String getLastRunResult() {
		return m_lastResult;
	}

	public void initVariables() throws Exception {
		JobConfig jc = super.getJobConfig();
		Group specificJobConfig = jc.getConfig().getGroup(GROUP_DATA);
		TextAttribute aa = (TextAttribute) specificJobConfig.getAttribute(ATTR_WORKING_DIR);
		if (aa == null) {
			throw new InvalidConfig(ATTR_WORKING_DIR + " is null");
		}
		m_workingdir = aa.getValue();
		m_dir = new File(m_workingdir);
		if (!m_dir.exists()) {
			m_dir.mkdirs();
		}
		aa = (TextAttribute) specificJobConfig.getAttribute(ATTR_MAX_DAYS);
		if (aa == null) {
			throw new InvalidConfig(ATTR_MAX_DAYS + " is null");
		}
		// A non-numeric value makes parseInt throw NumberFormatException, which propagates out of
		// onInit or setJobConfig.
		m_maxDays = Integer.parseInt(aa.getValue());
	}

	@Override
	public boolean onStartRun() {
		try {
			// Recreates the working directory if it was removed since init; any failure is ignored
			// so the run still starts.
			if (!m_dir.exists()) {
				m_dir.mkdirs();
			}
		} catch (Exception e) {
		}
		return super.onStartRun();
	}

	@Override
	public boolean onGetData() {

		// check_maxdays
		if (m_maxDays <= 0) {
			m_logger.print(1, "max history days: " + m_maxDays + " must be bigger 0.");
			// A non-positive history length stops the task instead of deleting everything up to
			// now.
			stopTask();
			return true;
		}

		// The 24L keeps the product in long arithmetic; with 30 days the cutoff is now minus
		// 2,592,000,000 ms, compared against the _TIME column as epoch milliseconds.
		long limt = System.currentTimeMillis() - (24L * 60 * 60 * 1000 * m_maxDays);
		DB db = ServerEngine.getInstance().getDB();
		// Copies the table names so the loop works on a fixed list even if the database's map
		// changes during the run.
		List<String> tables = new ArrayList<String>(ServerEngine.getInstance().getDB().getPerfTables().keySet());
		Iterator<String> it = tables.iterator();
		int errors = 0;
		int total = tables.size();
		int cleanedRows = 0;
		while (it.hasNext()) {
			String table = it.next();
			try {
				int res = 0;
				int limitRows = 50000;
				String SQL = "DELETE FROM `" + table + "` WHERE `_TIME` < " + limt + " LIMIT " + limitRows;
				// Oracle has no LIMIT clause, so the batch is bounded with rownum and identifiers
				// use double quotes instead of backticks.
				if (db.m_isOraclePERF)
					SQL = "DELETE FROM \"" + table + "\" WHERE \"_TIME\" < " + limt + " AND rownum <= " + limitRows;
				do {
					m_logger.print(1, SQL);
					res = db.executePerf2(SQL, 1800);
					m_logger.print(1, "Cleaned " + res + " rows");
					if (res > 0) {
						cleanedRows += res;
					}
				} while (res == limitRows);
			} catch (SQLException e) {
				// A failing table is counted and skipped so the remaining tables are still
				// cleaned.
				errors++;
				m_logger.print(1, "Error cleaning table: " + table, e);
			}
		}
		if (errors != 0) {
			m_lastResult = "tables: " + total + ". errors: " + errors + " deleted rows: " + cleanedRows;
		} else {
			m_lastResult = "tables: " + total + ". deleted rows: " + cleanedRows;
		}
		return true;
	}

	@Override
	public void setJobConfig(JobConfig config) throws InvalidConfig {
		// Keeps the current configuration so it can be restored if the new one fails to
		// initialise.
		JobConfig bkp = m_config;
		try {
			super.setJobConfig(config);
			onInit();
		} catch (Exception e) {
			m_logger.print(1, "Error processing new configuration. Rollback.");
			try {
				super.setJobConfig(bkp);
				onInit();
			} catch (Throwable e1) {
				m_logger.print(1, "Rollback failed");
			}
			// Thrown even after a successful rollback, so the caller learns the new configuration
			// was rejected.
			throw new InvalidConfig(e);
		}
	}

}
