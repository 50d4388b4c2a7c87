/*
 * Checks both OracleConnector paths on one in-memory H2 table. run should print selected columns
 * as a tab-and-bar table, header first. A monitor instance with two semicolon-separated statements
 * should then submit one value per row, in query order.
 */
package com.britevio.db.mpi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** OracleConnector against H2 in Oracle mode, in memory, standing in for Oracle. */
class OracleConnectorTest {

	@Test
	void actionPrintsTableAndMonitorSubmitsValues() throws Exception {
		String url = "jdbc:h2:mem:oratest;MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1";
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE TBS (TABLESPACE_NAME VARCHAR2(30), USED_PCT NUMBER(5,2), FILES NUMBER(4))");
			st.execute("INSERT INTO TBS VALUES ('SYSTEM', 71.50, 1), ('USERS', 12.25, 2)");

			String out = new OracleConnector().run(new String[] { url, "SELECT TABLESPACE_NAME, FILES FROM TBS ORDER BY 1" }, 30);
			assertEquals("TABLESPACE_NAME\t| FILES\t| \nSYSTEM\t| 1\t| \nUSERS\t| 2\t| \n", out);

			// The first statement has no MONITOR or OBJECT column, so it submits under the
			// instance name with a null object, and its string '1' is read as 1.0. ORDER BY 2
			// sorts on TABLESPACE_NAME, putting SYSTEM before USERS.
			OracleConnector mon = OracleConnector.getInstance("ORA_STATUS", new String[] { url,
					"select '1' as VALUE from DUAL;SELECT 'ORA_TBS' AS MONITOR, TABLESPACE_NAME AS OBJECT, USED_PCT AS VALUE FROM TBS ORDER BY 2" });
			List<String> submitted = new ArrayList<>();
			mon.setMonitorSubmitter((monitor, value, object, opts) -> submitted.add(monitor + "=" + value + " " + object));
			mon.setInterval(60000);
			mon.runMonitor();
			assertEquals(List.of("ORA_STATUS=1.0 null", "ORA_TBS=71.5 SYSTEM", "ORA_TBS=12.25 USERS"), submitted);
		}
	}
}
