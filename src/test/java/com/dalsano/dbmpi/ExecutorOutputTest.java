package com.dalsano.dbmpi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Executor's console output against the local MariaDB (database and user plugtest, made by .ci/run). */
class ExecutorOutputTest {

	@BeforeAll
	static void table() throws Exception {
		try (Connection c = DriverManager.getConnection(ExecutorTest.JDBC, "plugtest", "plugtest"); Statement st = c.createStatement()) {
			st.execute("DROP TABLE IF EXISTS dbmpi_output");
			st.execute("CREATE TABLE dbmpi_output (NOTE VARCHAR(32), DAY DATE)");
			st.execute("INSERT INTO dbmpi_output VALUES ('n1', NULL)");
		}
	}

	private static String run(String method, String sql) {
		return new Executor().run(new String[] { "-jdbc", ExecutorTest.JDBC, "-u", "plugtest", "-p", "plugtest", "-m", method, "-sql", sql }, 30);
	}

	@Test
	void nullDateIsPrintedEmpty() {
		String out = run("SELECT", "SELECT NOTE, DAY FROM dbmpi_output");
		assertTrue(out.startsWith("NOTE\t| DAY\t| \nn1\t| \t| \n"), out);
	}

	/** Values are printed under an alias (update call) and under a lower-case reserved name (query). */
	@Test
	void valuesOfAliasedAndLowerCaseColumns() {
		String out = run("UPDATE", "SELECT NOTE AS remark FROM dbmpi_output");
		assertTrue(out.startsWith("NOTE\t| \nn1\t| \n"), out);
		out = run("SELECT", "SELECT NOTE AS value FROM dbmpi_output");
		assertTrue(out.startsWith("NOTE\t| \nn1\t| \n"), out);
	}
}
