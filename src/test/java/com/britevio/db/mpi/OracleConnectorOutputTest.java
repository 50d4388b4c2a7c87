/*
 * Tests OracleConnector against an in-memory H2 database in Oracle mode, through both of its
 * paths. In the monitor path, getInstance takes a JDBC URL and SQL statements, and runMonitor
 * hands each result row to the monitor or message submitter. In the action path, run returns the
 * result as text. All three tests share one database name, so a table made over a plain JDBC
 * connection is seen by the connector's own queries.
 */
package com.britevio.db.mpi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** OracleConnector against H2 in Oracle mode, in memory, as OracleConnectorTest runs it. */
class OracleConnectorOutputTest {

	private static final String URL = "jdbc:h2:mem:oraoutput;MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1";

	/**
	 * Both submitters append to one list, so the returned list keeps the order and kind of every
	 * submission in a single run.
	 */
	private static List<String> runMonitor(OracleConnector mon, long interval) {
		List<String> submitted = new ArrayList<>();
		mon.setMonitorSubmitter((monitor, value, object, opts) -> submitted.add(monitor + "=" + value + " " + opts));
		mon.setMessageSubmitter((node, app, grp, object, text, severity, opts) -> submitted.add(severity + " " + text));
		mon.setInterval(interval);
		mon.runMonitor();
		return submitted;
	}

	/** Block comments are cut out of their line only, and a NULL column leaves out its attribute. */
	@Test
	void commentsAndNullColumns() {
		OracleConnector mon = OracleConnector.getInstance("ORA", new String[] { URL,
				"SELECT 'A' AS MONITOR, 1 AS VALUE FROM DUAL /* first */;",
				"SELECT 'B' AS MONITOR, /* second */ 2 AS VALUE, CAST(NULL AS VARCHAR2(5)) AS NOTE FROM DUAL;",
				"SELECT 'C' AS MONITOR, 3 AS VALUE FROM DUAL" });
		// Each statement, whether split on a semicolon or left unterminated, yields one
		// submission, and the NULL NOTE column adds no option, so opts stays "{}".
		assertEquals(List.of("A=1.0 {}", "B=2.0 {}", "C=3.0 {}"), runMonitor(mon, 60000));
	}

	@Test
	void ratePerSecondOfAnIntervalInMilliseconds() throws Exception {
		try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE CNT (N NUMBER(6))");
			st.execute("INSERT INTO CNT VALUES (10)");
			OracleConnector mon = OracleConnector.getInstance("ORA_RATE",
					new String[] { URL, "SELECT 'COUNT/INTERVAL_SEC' AS TYPE, N AS VALUE FROM CNT" });
			// The first run only records the baseline count of 10, so its output is dropped.
			runMonitor(mon, 1500);
			st.execute("UPDATE CNT SET N = 40");
			// The value is a rate over the interval in seconds: (40 - 10) / 1.5 = 20.0. With no
			// MONITOR column, the name falls back to the instance name.
			assertEquals(List.of("ORA_RATE=20.0 {}"), runMonitor(mon, 1500));
		}
	}

	@Test
	void actionPrintsALowerCaseReservedColumn() {
		// The quoted alias keeps its lower case in the header, and every cell, header included,
		// ends with a tab, a bar and a space.
		assertEquals("value\t| \n7\t| \n", new OracleConnector().run(new String[] { URL, "SELECT 7 AS \"value\" FROM DUAL" }, 30));
	}
}
