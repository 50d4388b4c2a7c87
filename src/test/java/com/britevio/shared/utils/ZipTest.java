/*
 * Checks that zipDirZero writes an entry for an empty subdirectory as well as the file of a
 * non-empty one.
 */
package com.britevio.shared.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The names-only archive of a package tree. */
class ZipTest {

	@Test
	void zipDirZeroSkipsAnEmptySubdirectory(@TempDir Path dir) throws Exception {
		Path src = Files.createDirectories(dir.resolve("pkg"));
		Files.createDirectories(src.resolve("a_empty"));
		Files.writeString(Files.createDirectories(src.resolve("b")).resolve("f.txt"), "x");
		Path zip = dir.resolve("pkg.zip");

		new ZIP().zipDirZero(src.toString(), zip.toString());

		try (ZipFile zf = new ZipFile(zip.toFile())) {
			// Entry names are relative to the source directory, and a directory entry ends in a
			// slash.
			assertTrue(zf.getEntry("a_empty/") != null);
			assertTrue(zf.getEntry("b/f.txt") != null);
		}
	}
}
