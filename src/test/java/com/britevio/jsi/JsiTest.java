package com.britevio.jsi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Conditions, loops and else-if chains of the interpreter, and commands on odd input. */
class JsiTest {

	@AfterEach
	void clearErrors() {
		Run.errors.clear();
	}

	private Run run(Path dir, Map<String, Object> vars, String... lines) throws Exception {
		Path script = dir.resolve("t.jsi");
		Files.writeString(script, String.join("\n", lines));
		Run.setNoExit(true);
		Run run = new Run(vars);
		run.function(new File(script.toString()));
		return run;
	}

	/** A while on the first line with "<=" unspaced, an else-if taken after a false if, and a chain whose if holds. */
	@Test
	void whileFirstLineAndElseIfChains(@TempDir Path dir) throws Exception {
		Run run = run(dir, new HashMap<>(Map.of("i", 0, "r1", 0, "r2", 0)),
				"while(i<=2) {", "i = <$i> + 1", "}",
				"if(i == 1) {", "r1 = 1", "} else if(i == 3) {", "r1 = 2", "} else {", "r1 = 3", "}",
				"if(<$i> == 3) {", "r2 = 1", "} else if(i > 5) {", "r2 = 2", "} else if(i > 0) {", "r2 = 3",
				"} else {", "r2 = 4", "}", "");
		assertTrue(Run.errors.isEmpty(), Run.errors.toString());
		assertEquals(List.of(3, 2, 1), Stream.of("i", "r1", "r2").map(run.variables::get).toList());
	}

	/** A declaration whose right side is a call, a bad pattern, and a bad literal that stops the script. */
	@Test
	void patternCallAndErrorsAreReported(@TempDir Path dir) throws Exception {
		Run run = run(dir, null, "PatternB p = stringToLowerCase(\"AB\");", "PatternB q = \"<[x\";", "int n = x1;", "");
		assertEquals("ab", run.variables.get("p"));
		assertEquals(2, Run.errors.size(), Run.errors.toString());
		assertTrue(Run.errors.get(0).startsWith("Invalid pattern") && Run.errors.get(1).startsWith("Script failed"),
				Run.errors.toString());
	}

	@Test
	void equalityWithNullOrStringAndInvertedDivision() {
		Map<String, Object> vars = Map.of("n", 5);
		assertFalse(_if.eq("n", "==", "null", vars));
		assertTrue(_if.eq("n", "!=", "\"abc\"", vars));
		Run.setNoExit(true);
		assertEquals(0.5, _math.calculateLine("2 \\ 1", vars));
		assertTrue(Run.errors.isEmpty(), Run.errors.toString());
	}

	@Test
	void sqlCommentsAroundStatements(@TempDir Path dir) throws Exception {
		Path sql = dir.resolve("t.sql");
		Files.writeString(sql, "SELECT 1; /* trailing */\nSELECT /* mid */ 2;\n/*!40101 SET NAMES utf8 */;\nSELECT 3;\n");
		List<?> list = (List<?>) new fileLoadSQL().run(sql.toString(), new HashMap<>(), 0, null);
		assertEquals(List.of("SELECT 1", "SELECT 2", "/*!40101 SET NAMES utf8 */", "SELECT 3"),
				list.stream().map(s -> s.toString().trim().replaceAll("\\s+", " ")).toList());
	}

	/** A path that exists but can't be read as a file (a directory): false, with the read error kept in _ERROR. */
	@Test
	void unreadableFileFailsTheFileCommands(@TempDir Path dir) {
		String d = dir.toString();
		Map<ICommand, String> inputs = Map.of(new fileReplace(), d + ",x,y", new fileInsert(), d + ",x,y,z",
				new fileLineReplaceAll(), d + ",x,y,z", new fileDeleteLine(), d + ",x", new fileSearchLine(), d + ",x");
		inputs.forEach((cmd, in) -> {
			Map<String, Object> vars = new HashMap<>();
			assertEquals(false, cmd.run(in, vars, 0, null), cmd.getClass().getSimpleName());
			assertTrue(("" + vars.get("_ERROR")).contains(d), cmd.getClass().getSimpleName() + ": " + vars.get("_ERROR"));
		});
	}

	/** A rename of a file that is not there: false, with the path in _ERROR. */
	@Test
	void renameOfAMissingFileFails(@TempDir Path dir) {
		String from = dir.resolve("missing.txt").toString();
		Map<String, Object> vars = new HashMap<>();
		assertEquals(false, new fileRename().run(from + "," + dir.resolve("to.txt"), vars, 0, null));
		assertTrue(("" + vars.get("_ERROR")).contains(from), "" + vars.get("_ERROR"));
	}

	@Test
	void promptsAtEndOfInput() {
		InputStream in = System.in;
		try {
			System.setIn(new ByteArrayInputStream(new byte[0]));
			assertEquals(-1, new askUserNumber().run("\"How many\",5", null, 0, null));
			assertNull(new askUserString().run("\"Name\",\"bob\"", null, 0, null));
		} finally {
			System.setIn(in);
		}
	}
}
