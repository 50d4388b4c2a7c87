/*
 * Sends messages through the static RTLogger after pointing it at a temporary directory with a
 * file prefix and level 3. It then reads every file with that prefix and checks that the level-1
 * message is there with its placeholders filled and the level-5 message is not. A second test
 * writes through an SALogger instance and checks that it hands back the same PrintStream after a
 * further line.
 */
package com.britevio.log;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program's log lands in the directory given to setDir, filtered by the level set. */
class RTLoggerTest {

	@Test
	void writesIntoTheDirectoryAtTheLevelSet(@TempDir Path dir) throws Exception {
		RTLogger.setDir(dir.toString(), "unit_");
		RTLogger.setLevel(3);
		// Both the %s and the {} placeholder are expected to be filled, in order, giving "a1" then
		// "srv".
		RTLogger.print(1, "agent %s registered with {}", "a1", "srv");
		RTLogger.print(5, "too detailed to be written");
		// Flushed before the files are read, so the buffered line is on disk.
		RTLogger.flush();

		// The logger may write more than one file with the prefix, so all of them are joined
		// before searching.
		File[] files = dir.toFile().listFiles((d, n) -> n.startsWith("unit_"));
		assertTrue(files != null && files.length > 0, "a log file with the prefix");
		StringBuilder all = new StringBuilder();
		for (File f : files) {
			all.append(Files.readString(f.toPath()));
		}
		assertTrue(all.toString().contains("agent a1 registered with srv"));
		assertFalse(all.toString().contains("too detailed"));
	}

	@Test
	void keepsWritingThroughTheFileItOpened(@TempDir Path dir) throws Exception {
		SALogger logger = new SALogger(dir.toString(), "keep_", 0, 0);
		try {
			logger.print(1, "first");
			PrintStream opened = logger.getPrintStream(false);
			logger.print(1, "second");
			assertSame(opened, logger.getPrintStream(false), "the log file is not opened again for each line");
		} finally {
			// Closed in finally so the temporary directory can be removed even when the assertion
			// fails.
			logger.closeAllStreams();
		}
	}
}
