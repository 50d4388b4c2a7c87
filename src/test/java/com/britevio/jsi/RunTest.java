/*
 * Writes small scripts into a temporary directory, runs each through Run and checks the variables
 * the script leaves in run.variables, with Run.errors required to be empty first. The first script
 * covers a counting loop, upper-casing, a list and statements against a database named by a
 * properties file; the second covers nested ifs, if/else and break inside while loops.
 */
package com.britevio.jsi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A script with a loop, strings, a list and a query against the local MariaDB (plugtest, made by .ci/run). */
class RunTest {

	@Test
	void scriptRunsItsCommandsAndQuery(@TempDir Path dir) throws Exception {
		Path props = dir.resolve("db.props");
		// The script passes this file's path as the first argument of dbExecute and dbQuery, so
		// the connection details live here rather than in the script.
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
		// A static setting, set again in each test so that either one can run alone.
		Run.setNoExit(true);
		Run run = new Run(null);
		run.function(new File(script.toString()));
		// Run.errors is static; its contents become the failure message, so a script error shows
		// before the value checks.
		assertTrue(Run.errors.isEmpty(), Run.errors.toString());
		// The loop runs for i = 0..3, so sum = 0+1+2+3 = 6; the cast through Number leaves the
		// boxed type open.
		assertEquals(6, ((Number) run.variables.get("sum")).intValue());
		assertEquals("JSI TEST", run.variables.get("up"));
		assertEquals(2, run.variables.get("n"));
		// listGet(rows,1) gives the second row, as the ORDER BY id makes the name "y".
		assertEquals(2, run.variables.get("rc"));
		assertEquals("y", run.variables.get("name"));
	}

	/** Blocks inside loops: a false if holding an if, if/else both ways, and break from an if and an if/else, also in a nested loop. */
	@Test
	void ifElseAndBreakInsideWhile(@TempDir Path dir) throws Exception {
		Path script = dir.resolve("loops.jsi");
		Files.writeString(script, String.join("\n",
				"int c = 0", "int hits = 0", "int odd = 0",
				"while(c < 5) {", "if(c == 2) {", "if(c > 1) {", "hits = <$hits> + 1", "}", "}",
				"if(c == 3) {", "odd = <$odd> + 10", "} else {", "odd = <$odd> + 1", "}",
				"c = <$c> + 1", "}",
				"int n = 0", "int d = 0",
				"while(n < 2) {", "d = 0", "while(d < 10) {", "if(d == 4) {", "break", "}", "d = <$d> + 1", "}",
				"n = <$n> + 1", "}",
				"int e = 0",
				"while(e < 10) {", "if(e == 6) {", "break", "} else {", "e = <$e> + 1", "}", "}", ""));
		Run.setNoExit(true);
		Run run = new Run(null);
		run.function(new File(script.toString()));
		assertTrue(Run.errors.isEmpty(), Run.errors.toString());
		// c stops at 5; hits counts only c == 2, where c > 1 holds, so 1; odd gets 10 at c == 3
		// and 1 on the other four passes, so 14; n ends at 2; d is reset each outer pass and stops
		// at the break, so 4; e breaks at 6.
		assertEquals(List.of(5, 1, 14, 2, 4, 6), Stream.of("c", "hits", "odd", "n", "d", "e").map(run.variables::get).toList());
	}
}
