/*
 * With a limit of 3, three failures leave "admin" unlocked and the fourth locks it, leaves another
 * user untouched, and a success unlocks it. With a limit of 0 and 1 ms as the second argument, one
 * failure locks, and after 5 ms the lock has lapsed.
 */
package com.britevio.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The GUI login's lock after too many failed logins in a row. */
class BruteForceDetectorTest {

	@Test
	void locksAfterTheLimitAndASuccessClearsTheStreak() {
		BruteForceDetector d = new BruteForceDetector(3, 60_000, 60_000);
		for (int i = 0; i < 3; i++) {
			d.processLoginFailed("admin");
		}
		assertFalse(d.isUserLocked("admin"), "three failures for a limit of 3 do not lock");
		d.processLoginFailed("admin");
		assertTrue(d.isUserLocked("admin"), "the fourth failure locks");
		assertFalse(d.isUserLocked("other"));
		d.processLoginSuccessful("admin");
		assertFalse(d.isUserLocked("admin"));
	}

	@Test
	void lockIsLiftedAfterTheRetentionPeriod() throws InterruptedException {
		BruteForceDetector d = new BruteForceDetector(0, 1, 60_000);
		d.processLoginFailed("u");
		Thread.sleep(5);
		assertFalse(d.isUserLocked("u"));
	}
}
