/*
 * Exercises LogFileMonitor, MPathLogFileMonitor and the two transaction monitors on logs in a
 * JUnit temp directory. A first run fixes where reading starts. Lines are then appended, and the
 * monitor either runs again or, for the pool-based and transaction monitors, the test polls with
 * await until the messages arrive. Monitors that keep background work are stopped in finally.
 */
package com.britevio.agent.monitors;

import static com.britevio.agent.monitors.PluginRun.await;
import static java.nio.file.StandardOpenOption.APPEND;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The log file monitor and the multi-file (path pattern) log monitors on files that grow between
 * runs: only lines written after the first run are read, grouped into records.
 */
class LogFileMonitorsTest {

	/**
	 * The indented line does not match the record start pattern used below, so it joins the ERROR
	 * record before it, giving "0102 ERROR disk full\n  at store()".
	 */
	private static final String LINES = "0101 INFO started\n0102 ERROR disk full\n  at store()\n0103 INFO done\n";

	@Test
	void logFileSendsTheNewRecordsMatchingThePattern(@TempDir Path dir) throws Exception {
		// This ERROR line exists before the first run and must never be reported.
		Path log = Files.writeString(dir.resolve("app1.log"), "0100 ERROR before the start\n");
		PluginRun run = new PluginRun(LogFileMonitor.class, dir + "/app*.log", "\\d{4} .*", ".*ERROR.*", "FROM_LAST").run();
		Files.writeString(log, LINES, APPEND);
		run.run();
		// Messages name the file by its real path, so the expected strings are built from it.
		String path = log.toRealPath().toString();
		assertEquals(List.of("normal " + path + ": LFM start to monitor file: " + path, "null " + path + ": 0102 ERROR disk full\n  at store()"),
				run.messages);
		assertEquals(100.0, run.values.get(dir + "/app*.log"));

		// This one is only constructed, never run, so the missing file is reported by the
		// constructor alone.
		PluginRun missing = new PluginRun(LogFileMonitor.class, dir + "/none*.log", "\\d{4} .*", ".*", "FROM_LAST");
		assertEquals(List.of("major " + dir + "/none*.log: File(s) not found"), missing.messages);
	}

	@Test
	void logFileReadsLinesWithMultiByteCharactersOnce(@TempDir Path dir) throws Exception {
		Path log = Files.writeString(dir.resolve("app1.log"), "");
		PluginRun run = new PluginRun(LogFileMonitor.class, dir + "/app*.log", "\\d{4} .*", ".*ERROR.*", "FROM_LAST").run();
		// Each é is two bytes in UTF-8, so the first line is 31 characters but 51 bytes, and byte
		// and character offsets differ by 20 after it.
		String accents = "\u00e9".repeat(20);
		Files.writeString(log, "0101 ERROR " + accents + "\n0102 ERROR short\n", APPEND);
		run.run();
		Files.writeString(log, "0103 INFO next\n", APPEND);
		// This run must add no message: the INFO line does not match, and the two ERROR records
		// must not come again.
		run.run();
		String path = log.toRealPath().toString();
		// subList(1) skips the start-to-monitor message that the first run sends.
		assertEquals(List.of("null " + path + ": 0101 ERROR " + accents, "null " + path + ": 0102 ERROR short"), run.messages.subList(1, run.messages.size()));
	}

	@Test
	void multiPathLogReadsEveryFileOfThePattern(@TempDir Path dir) throws Exception {
		// one log in each directory matched by the pattern
		Path a = Files.writeString(Files.createDirectory(dir.resolve("a")).resolve("app.log"), "0100 ERROR before the start\n");
		Path b = Files.writeString(Files.createDirectory(dir.resolve("b")).resolve("app.log"), "");
		PluginRun run = new PluginRun(MPathLogFileMonitor.class, dir + "/*/app.log", "\\d{4} .*", ".*ERROR.*").run();
		try {
			Files.writeString(a, LINES, APPEND);
			Files.writeString(b, "0200 ERROR b failed\n", APPEND);
			// each run hands the files to jobs on the monitor's pool, as the agent's schedule does
			await(() -> run.run().messages.size() == 2);
			// Sorted because the two files' jobs may finish in either order; the older ERROR line
			// in a is again absent.
			assertEquals(List.of("null " + a + ": 0102 ERROR disk full\n  at store()", "null " + b + ": 0200 ERROR b failed"),
					run.messages.stream().sorted().toList());

			PluginRun missing = new PluginRun(MPathLogFileMonitor.class, dir + "/none/*.log", "", ".*").run();
			assertEquals(List.of("major " + dir + "/none/*.log: File(s) not found"), missing.messages);
			missing.monitor.stop();
		} finally {
			run.monitor.stop();
		}
	}

	@Test
	void logFileTransactionMonitorTakesEveryTransactionGroup(@TempDir Path dir) throws Exception {
		Path log = Files.writeString(dir.resolve("tx.log"), "");
		PluginRun run = new PluginRun(LogFileTransactionMonitor.class, dir + "/tx*.log", "START (\\w+)", "END <$svar1>", "FAIL <$svar1>", "30",
				"OPEN (\\w+)", "CLOSE <$svar1>", "ABORT <$svar1>", "30").run();
		try {
			Files.writeString(log, "START t1\nOPEN t2\nABORT t2\nEND t1\n", APPEND);
			// There is no further runMonitor call, because after its first run the monitor picks
			// up the appended lines by itself.
			await(() -> run.messages.size() == 3);
			// t2 belongs to the second group and ends with its ABORT line, which gives a critical
			// FAIL_END; t1 ends normally. Each message carries the transaction's start line.
			assertEquals(List.of("critical FAIL_END: OPEN t2", "normal SUCCESS_END: START t1"), run.messages.subList(1, 3));
		} finally {
			run.monitor.stop();
		}
	}

	@Test
	void transactionEndPatternTakesTheCapturedTextLiterally(@TempDir Path dir) throws Exception {
		// the optional group takes no part in these start lines
		Path log = Files.writeString(dir.resolve("tx.log"), "");
		PluginRun run = new PluginRun(LogFileTransactionMonitor.class, dir + "/tx*.log", "START (\\S+)( retry)?", "END <$svar1>", "FAIL <$svar1>", "30").run();
		try {
			// Trace: START a+b captures "a+b", and END aab would match if that text were a regex,
			// but it does not. START (x captures "(x", which is not even a valid regex, and END (x
			// ends it. END a+b ends the first.
			Files.writeString(log, "START a+b\nSTART (x\nEND aab\nEND (x\nEND a+b\n", APPEND);
			await(() -> run.messages.size() == 3);
			assertEquals(List.of("normal SUCCESS_END: START (x", "normal SUCCESS_END: START a+b"), run.messages.subList(1, 3));
		} finally {
			run.monitor.stop();
		}
	}

	@Test
	void transactionMonitorEndsOrFailsEachStartedTransaction(@TempDir Path dir) throws Exception {
		Path log = Files.writeString(dir.resolve("tx.log"), "");
		PluginRun run = new PluginRun(MPathLogFileTransactionMonitor.class, dir + "/*.log", "START (\\w+)", "END <$svar1>", "FAIL <$svar1>", "30").run();
		try {
			Files.writeString(log, "START t1\nSTART t2\nFAIL t2\nEND t1\n", APPEND);
			await(() -> run.messages.size() == 2);
			assertEquals(List.of("critical FAIL_END: START t2", "normal SUCCESS_END: START t1"), run.messages);
		} finally {
			run.monitor.stop();
		}
	}
}
