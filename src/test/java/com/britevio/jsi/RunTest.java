package com.britevio.jsi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A script with a loop, strings, a list and a query against the local MariaDB (plugtest, made by .ci/run). */
class RunTest {

	@Test
	void scriptRunsItsCommandsAndQuery(@TempDir Path dir) throws Exception {
		Path props = dir.resolve("db.props");
		Files.writeString(props, "Driver=com.mysql.cj.jdbc.Driver\nHost=127.0.0.1\nPort=3306\nDbName=plugtest\n"
				+ "Login=plugtest\nPassword=plugtest\n");
		String p = props.toString();
		Path script = dir.resolve("t.jsi");
		Files.writeString(script, String.join("\n",
				"int i = 0",
				"int sum = 0",
				"while(i < 4) {",
				"    sum = <$sum> + <$i>",
				"    i = <$i> + 1",
				"}",
				"String up = stringToUpperCase(\"jsi test\")",
				"List l = list()",
				"listAdd(l,\"a\")",
				"listAdd(l,\"b\")",
				"int n = listSize(l)",
				"dbExecute(\"" + p + "\",\"DROP TABLE IF EXISTS jsi_test\")",
				"dbExecute(\"" + p + "\",\"CREATE TABLE jsi_test (id INT, name VARCHAR(16))\")",
				"dbExecute(\"" + p + "\",\"INSERT INTO jsi_test VALUES (1,'x'),(2,'y')\")",
				"List rows = dbQuery(\"" + p + "\",\"SELECT id, name FROM jsi_test ORDER BY id\")",
				"int rc = listSize(rows)",
				"Map row = listGet(rows,1)",
				"String name = mapGet(row,\"name\")",
				""));
		Run.setNoExit(true);
		Run run = new Run(null);
		run.function(new File(script.toString()));
		assertTrue(Run.errors.isEmpty(), Run.errors.toString());
		assertEquals(6, ((Number) run.variables.get("sum")).intValue());
		assertEquals("JSI TEST", run.variables.get("up"));
		assertEquals(2, run.variables.get("n"));
		assertEquals(2, run.variables.get("rc"));
		assertEquals("y", run.variables.get("name"));
	}
}
