/*
 * Polls a file's last-modified time and reports a change at most once per throttle interval.
 * isChanged skips the file system entirely while the interval since the previous check has not
 * elapsed. It returns true only when the stored time differs from the current one, and it then
 * stores the new time.
 */
package com.dalsano.crt.hlp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileModificationChecker {

	/**
	 * Default interval of 10 seconds.
	 */
	private long ignoreCheckIntervalMs = 1000 * 10;

	private Path path;

	private long lastCheckMs = 0;
	private long lastModifiedMs = 0;

	public FileModificationChecker(Path path) {
		this.path = path;
		try {
			// If the time cannot be read, the stored value stays 0, so the first successful read
			// later reports a change.
			this.lastModifiedMs = Files.getLastModifiedTime(path).toMillis();
		} catch (IOException ignored) {
		}
	}

	public FileModificationChecker(Path path, long ignoreCheckIntervalMs) {
		this.path = path;
		this.ignoreCheckIntervalMs = ignoreCheckIntervalMs;
		// Seeds the stored time; the returned flag is discarded.
		isFileChanged();
	}

	public boolean isChanged() {
		boolean result = false;

		long currentMs = System.currentTimeMillis();

		// lastCheckMs starts at 0, so the first call always checks; with 10000 ms and a check at
		// time t, the next real check happens after t + 10000.
		if ((lastCheckMs + ignoreCheckIntervalMs) < currentMs) {
			result = isFileChanged();
			lastCheckMs = currentMs;
		} else {
			result = false;
		}

		return result;

	}

	private boolean isFileChanged() {
		boolean result = false;

		try {
			long currentLastModifiedMs = Files.getLastModifiedTime(path).toMillis();
			if (currentLastModifiedMs != lastModifiedMs) {
				result = true;
				lastModifiedMs = currentLastModifiedMs;
			}
		} catch (IOException ignored) {

		}
		return result;
	}

}
