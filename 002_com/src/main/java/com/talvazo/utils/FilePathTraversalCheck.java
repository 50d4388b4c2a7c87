/*
 * Checks whether a requested path leads outside a base directory. The String and File overloads
 * turn their argument into a Path and hand it to the Path version. That version makes both paths
 * absolute, normalizes them, and reports traversal when the requested path does not begin with the
 * base. isFileNameTraversal runs the same test for a bare file name against the current working
 * directory.
 */
package com.talvazo.utils;

import com.britevio.log.LoggerMain;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;

public class FilePathTraversalCheck {

	private static Logger logger = LoggerMain.getLogger(FilePathTraversalCheck.class);

	public static boolean isPathTraversal(Path base, Path requested) {
		boolean isPathTraversalError = false;
		if (base == null || requested == null) {
			isPathTraversalError = false;
		} else {
			Path baseL = null;
			try {
				baseL = base.isAbsolute() ? base.normalize() : base.toAbsolutePath().normalize();
			} catch (Exception e) {
				logger.warn(" >>> Invalid Base directory: {}. Check the implementation.", base);
				return false;
			}
			try {
				// Path.startsWith compares whole name elements. With base /srv/data, the path
				// /srv/data/../etc/x normalizes to /srv/etc/x and gives true, and /srv/database
				// also gives true.
				isPathTraversalError = !requested.toAbsolutePath().normalize().startsWith(baseL);
			} catch (Exception e) {
				logger.debug("Invalid request directory: {}. Check the implementation.", requested);
				return false;
			}
		}
		return isPathTraversalError;
	}

	public static boolean isPathTraversal(Path base, String path) {
		if (path == null) {
			return false;
		}
		Path p = null;
		try {
			p = Paths.get(path);
		} catch (Exception e) {
			logger.debug("Invalid request directory: {}. Check the implementation.", path);
			return false;
		}
		return isPathTraversal(base, p);
	}

	public static boolean isPathTraversal(Path base, File path) {
		if (path == null) {
			return false;
		}
		return isPathTraversal(base, path.toPath());
	}

	public static boolean isFileNameTraversal(String filename) {
		boolean isFileTraversalError = false;
		if (filename != null){
			Path testBase  = Paths.get(".");
			Path file  = Paths.get(".", filename);
			isFileTraversalError = isPathTraversal(testBase,  file);
		}
		return isFileTraversalError;
	}

}
