/*
 * Runs Executor against the local MariaDB table dbmpi_test, which is rebuilt once before the
 * tests. In action mode run prints the result set as tab and bar separated text. In monitor mode,
 * made with getInstance, the row goes to the submitter set on the instance. Without -jdbc or -cfg,
 * run throws.
 */
package com.dalsano.dbmpi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Executor against the local MariaDB (database and user plugtest, made by .ci/run). */
class ExecutorTest {

	/**
	 * Shared with the other dbmpi tests; the database must be listening on the local default port.
	 */
	static final String JDBC = "jdbc:mysql://127.0.0.1:3306/plugtest";

	@BeforeAll
	static void table() throws Exception {
		try (Connection c = DriverManager.getConnection(JDBC, "plugtest", "plugtest"); Statement st = c.createStatement()) {
			// Dropping the table first lets every run start from the same two rows.
			st.execute("DROP TABLE IF EXISTS dbmpi_test");
			st.execute("CREATE TABLE dbmpi_test (MONITOR VARCHAR(32), OBJECT VARCHAR(32), VALUE DOUBLE, NOTE VARCHAR(32))");
			st.execute("INSERT INTO dbmpi_test VALUES ('DB_SESSIONS', 'plugtest', 7, 'n1'), ('DB_SIZE_MB', 'plugtest', 12.5, 'n2')");
		}
	}

	@Test
	void actionPrintsTheTableAndMonitorSubmitsTheRow() {
		String out = new Executor().run(new String[] { "-jdbc", JDBC, "-u", "plugtest", "-p", "plugtest", "-sql",
				"SELECT MONITOR, VALUE FROM dbmpi_test ORDER BY MONITOR" }, 30);
		assertTrue(out.startsWith("MONITOR\t| VALUE\t| \n"), out);
		// VALUE is a DOUBLE column, so 7 is printed as 7.0.
		assertTrue(out.contains("DB_SESSIONS\t| 7.0\t| \nDB_SIZE_MB\t| 12.5\t| \n"), out);

		Executor mon = Executor.getInstance("DBMPI", new String[] { "-jdbc", JDBC, "-u", "plugtest", "-p", "plugtest",
				"-sql", "SELECT OBJECT, VALUE, NOTE FROM dbmpi_test WHERE MONITOR = 'DB_SESSIONS'" });
		List<String> submitted = new ArrayList<>();
		// Records each submission in a list instead of sending it, so the call can be checked.
		mon.setMonitorSubmitter((monitor, value, object, opts) -> submitted.add(monitor + "=" + value + " " + object + " " + opts));
		mon.setInterval(60000);
		mon.runMonitor();
		// The monitor name comes from getInstance, the value from VALUE and the object from
		// OBJECT, and the other column, NOTE, lands in the options map.
		assertEquals(List.of("DBMPI=7.0 plugtest {NOTE=n1}"), submitted);
	}

	@Test
	void withoutJdbcOrCfgTheActionSaysSo() {
		RuntimeException e = assertThrows(RuntimeException.class, () -> new Executor().run(new String[] { "-sql", "SELECT 1" }, 30));
		assertEquals("Please define JDBC connection or Cfg file.", e.getMessage());
	}
}
