/*
 * Entry point used both as a scheduled monitor and as a one-shot action. getInstance parses
 * switches, fills any missing jdbc, user, password and driver from the encrypted cfg file,
 * validates them and builds a DatabaseConnector. The host then sets the interval and submitter
 * before runMonitor sends each query's rows as monitor values. run instead builds a fresh instance
 * from its parameters and returns the text results.
 */
package com.dalsano.dbmpi;

import com.britevio.db.mpi.JdbcData;
import com.britevio.ext.IAction;
import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitorExt;
import com.britevio.ext.IMonitorSubmitter;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Executor implements IMonitorExt, IAction {

	/**
	 * These drivers are chosen from the URL prefix when no driver is given.
	 */
	public static final String MSSQLDRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	public static final String ORACLEDRIVER = "oracle.jdbc.OracleDriver";
	public static final String POSTGREDRIVER = "org.postgresql.Driver";
	public static final String MYSQLDRIVER = "com.mysql.jdbc.Driver";

	private DatabaseConnector connector = null;
	private String monitor;
	private CliSwitches switches;
	private IMonitorSubmitter monSubmitter = null;
	private IMessage msgSubmitter = null;
	public long interval = 0;

	public static Executor getInstance(String monitor, String[] parameters) {
		Executor ex = new Executor();
		ex.monitor = monitor;
		ex.switches = new CliArgsParser(parameters).switchPojo(CliSwitches.class);

		// Explicit switches win; the cfg file only fills values that are still null, so an
		// empty-string switch is kept as is.
		if (ex.switches.cfg != null && !ex.switches.cfg.isEmpty()) {
			JdbcData jdbcData = EncryptionManager.ReadFromFile(ex.switches.cfg);

			if (ex.switches.jdbc == null) {
				ex.switches.jdbc = jdbcData.jdbc;
			}

			if (ex.switches.u == null) {
				ex.switches.u = jdbcData.user;
			}

			if (ex.switches.p == null) {
				ex.switches.p = jdbcData.password;
			}

			if (ex.switches.d == null) {
				ex.switches.d = jdbcData.getDriver();
			}
		}

		validateSwitches(ex.switches);

		ex.connector = getConnector(ex.switches);
		return ex;
	}

	private static void validateSwitches(CliSwitches switches) {
		if (switches.jdbc == null || switches.jdbc.isEmpty()) {
			if (switches.cfg == null || switches.cfg.isEmpty()) {
				throw new IllegalArgumentException("Please define JDBC connection or Cfg file.");
			}
		}
		// Called to set switches.d from the URL prefix, and to load the driver class, before the
		// driver check below; the connector it returns is not kept.
		getConnector(switches);

		if (switches.d == null || switches.d.isEmpty()) {
			throw new IllegalArgumentException("Driver is not found for jdbc: " + switches.jdbc);
		}

		// Either a file (f) or inline sql must be given; runMonitor and run both prefer the file.
		if (switches.f == null || switches.f.isEmpty()) {
			if (switches.sql == null || switches.sql.isEmpty()) {
				throw new IllegalArgumentException(
						"At least one of the Sql arguments must be defined, either define a sql script file or plain sql.");
			}
		}
	}

	private static DatabaseConnector getConnector(CliSwitches switches) {

		if (switches.d == null || switches.d.isEmpty()) {
			// An unknown prefix leaves d unset, so validateSwitches then throws its driver error.
			if (switches.jdbc.startsWith("jdbc:oracle:")) {
				switches.d = ORACLEDRIVER;
			} else if (switches.jdbc.startsWith("jdbc:sqlserver:")) {
				switches.d = MSSQLDRIVER;
			} else if (switches.jdbc.startsWith("jdbc:postgresql:")) {
				switches.d = POSTGREDRIVER;
			} else if (switches.jdbc.startsWith("jdbc:mysql:")) {
				switches.d = MYSQLDRIVER;
			}

		}

		return ((switches.d != null && !switches.d.isEmpty())
				? new DatabaseConnector(switches.jdbc, switches.d, switches.u, switches.p)
				: null);
	}

	/**
	 * Relies on the connector and switches from getInstance, plus the submitter and interval set
	 * by the host; each statement opens its own connection.
	 */
	@Override
	public String runMonitor() {
		List<String> queries = new ArrayList<>();
		if (switches.f != null && !switches.f.isEmpty()) {
			queries = loadQuery(switches.f, switches.s);
		} else {
			queries.add(switches.getSql());
		}

		for (String sql : queries) {
			connector.runMonitor(monitor, monSubmitter, interval, sql, switches.m, switches.t);
		}

		return null;
	}

	@Override
	public void setMessageSubmitter(IMessage submitter) {
		msgSubmitter = submitter;
	}

	@Override
	public void stop() {
	}

	/**
	 * Uses neither this instance's state nor the timeout argument; the t switch supplies the query
	 * timeout. Failures are rewrapped, keeping only the message and stack trace.
	 */
	@Override
	public String run(String[] parameters, int timeout) {
		try {
			Executor ex = getInstance("", parameters);
			List<String> queries = new ArrayList<>();
			if (ex.switches.f != null && !ex.switches.f.isEmpty()) {
				queries = loadQuery(ex.switches.f, ex.switches.s);
			} else {
				queries.add(ex.getCliSwitches().getSql());
			}
			return ex.connector.run(queries, ex.getCliSwitches().a, ex.getCliSwitches().m, ex.getCliSwitches().t);
		} catch (Exception e) {
			RuntimeException ex = new RuntimeException(e.getMessage());
			ex.setStackTrace(e.getStackTrace());
			throw ex;
		}
	}

	@Override
	public void setInterval(long interval) {
		this.interval = interval;
	}

	@Override
	public void setMonitorSubmitter(IMonitorSubmitter submitter) {
		this.monSubmitter = submitter;
	}

	/**
	 * In single-statement mode each line is joined with a trailing space into one statement, so
	 * "SELECT 1" and "FROM t" give "SELECT 1 FROM t ". Otherwise each line, blank ones included,
	 * is a separate statement. A file with no lines yields an empty list.
	 */
	public List<String> loadQuery(String filename, boolean singlestatement) {
		List<String> sqlQueries = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;
		FileReader fr = null;
		try {
			fr = new FileReader(filename);
			br = new BufferedReader(fr);
			String lineF = null;
			while ((lineF = br.readLine()) != null) {
				if (singlestatement) {
					sb.append(lineF);
					sb.append(' ');
				} else {
					sqlQueries.add(lineF);
				}
			}
		} catch (FileNotFoundException e) {
			RuntimeException rte = new RuntimeException("FileNotFound: " + filename);
			rte.setStackTrace(e.getStackTrace());
			throw rte;
		} catch (IOException e) {
			RuntimeException rte = new RuntimeException("Error reading file: " + filename);
			rte.setStackTrace(e.getStackTrace());
			throw rte;
		} finally {
			try {
				if (br != null) {
					br.close();
				}

			} catch (Throwable e) {
				// ignore
			}
			try {
				if (fr != null) {
					fr.close();
				}
			} catch (Throwable e) {
				// ignore
			}
		}
		if (sb.length() > 0) {
			sqlQueries.add(sb.toString());
		}
		return sqlQueries;
	}

	public CliSwitches getCliSwitches() {
		return this.switches;
	}
}
