/*
 * Writes an encrypted connection config with CreateConfigFile, then runs Executor with -cfg on
 * that file against the local MariaDB. The file must not hold the user name as plain text, and a
 * query whose {word} placeholder is filled by -a must print hello.
 */
package com.dalsano.dbmpi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The encrypted config CreateConfigFile writes is what Executor -cfg connects with (local MariaDB, plugtest). */
class CreateConfigFileTest {

	@Test
	void executorConnectsWithTheWrittenConfig(@TempDir Path dir) throws Exception {
		String cfg = dir.resolve("plugtest.cfg").toString();
		String res = new CreateConfigFile().run(new String[] { "-jdbc", ExecutorTest.JDBC, "-u", "plugtest", "-p",
				"plugtest", "-f", cfg }, 30);
		assertTrue(res.contains("successfully"), res);
		assertTrue(new File(cfg).length() > 0);
		// ISO-8859-1 maps every byte to a character, so reading the encrypted bytes as text cannot
		// fail.
		assertTrue(!Files.readString(Path.of(cfg), java.nio.charset.StandardCharsets.ISO_8859_1).contains("plugtest"),
				"the config is encrypted");

		String out = new Executor().run(new String[] { "-cfg", cfg, "-sql", "SELECT '{word}' AS WORD", "-a", "word=hello" }, 30);
		assertTrue(out.contains("WORD\t| \nhello\t| \n"), out);
	}
}
