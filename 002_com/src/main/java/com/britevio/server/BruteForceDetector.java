/*
 * Counts failed logins per user name and locks a user after too many failures in a row; both the
 * lock and the failure count expire after configurable times. processLoginFailed counts and locks,
 * isUserLocked lifts expired locks when read, and processLoginSuccessful clears the record.
 * Records live in a ConcurrentHashMap and are changed only while synchronized on the record.
 */
package com.britevio.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BruteForceDetector {
	
	private int maxFailedLoginsInARowBeforeLock;
	private long lockRetentionPeriodMs;
	private long failCountRetentionPeriodMs;
	
	/**
	 * Entries are created on first failure or success and never removed, so the map grows with
	 * each distinct user name.
	 */
	private Map<String, UserLoginStats> userToLoginStatsMap = new ConcurrentHashMap<String, UserLoginStats>(); 
	
	
	public BruteForceDetector(final int maxFailedLoginsInARowBeforeLock, final long lockRetentionPeriodMs, final long failCountRetentionPeriodMs) {
		this.maxFailedLoginsInARowBeforeLock = maxFailedLoginsInARowBeforeLock;
		this.lockRetentionPeriodMs = lockRetentionPeriodMs;
		this.failCountRetentionPeriodMs = failCountRetentionPeriodMs;
	}
		
	/**
	 * Locks expire lazily here: once lockRetentionPeriodMs has passed since locking, unlock also
	 * resets the count. Example: retention 60000, locked at 1000, read at 61001 gives unlocked.
	 * Null or unknown users are reported unlocked.
	 */
	public boolean isUserLocked(String user) {
		boolean result = false;
		if(user!=null) {
			final UserLoginStats userLoginStats = userToLoginStatsMap.get(user);
			if(userLoginStats != null) {
				synchronized (userLoginStats) {
					if(userLoginStats.isLocked()) {
						if(userLoginStats.getLockedSinceTimestamp() + this.lockRetentionPeriodMs < System.currentTimeMillis()) {
							userLoginStats.unlock();
						}
					}
					result = userLoginStats.isLocked();
				}
			}
		}
		return result;
	}
	
	public void processLoginFailed(String user) {
		if(user!=null) {
			final UserLoginStats userLoginStats = userToLoginStatsMap.computeIfAbsent(user, u -> new UserLoginStats());
			synchronized (userLoginStats) {
				long currentTimestamp = System.currentTimeMillis();
				// Failures further apart than failCountRetentionPeriodMs restart the count from
				// zero.
				if(userLoginStats.getLastFailTimestamp() + this.failCountRetentionPeriodMs < currentTimestamp) {
					userLoginStats.resetFailedLoginCount();
				}
				// With max 3, the fourth failure inside the window locks; failures while locked
				// are not counted and do not extend lockedSinceTimestamp.
				if(!userLoginStats.isLocked() && userLoginStats.incrementFailedLoginCount() > this.maxFailedLoginsInARowBeforeLock) {
					userLoginStats.lock();
				}
				userLoginStats.setLastFailTimestamp(currentTimestamp);
			}
		}
	}

	public void processLoginSuccessful(String user) {
		if(user!=null) {
			// Creates an entry even for a user with no prior failures.
			final UserLoginStats userLoginStats = userToLoginStatsMap.computeIfAbsent(user, u -> new UserLoginStats());
			synchronized (userLoginStats) {
				userLoginStats.clear();
			}
		}
	}
	
    public int getMaxFailedLoginsInARowBeforeLock() {
		return maxFailedLoginsInARowBeforeLock;
	}

	public void setMaxFailedLoginsInARowBeforeLock(int maxFailedLoginsInARowBeforeLock) {
		this.maxFailedLoginsInARowBeforeLock = maxFailedLoginsInARowBeforeLock;
	}

	public long getLockRetentionPeriodMs() {
		return lockRetentionPeriodMs;
	}

	public void setLockRetentionPeriodMs(long lockRetentionPeriodMs) {
		this.lockRetentionPeriodMs = lockRetentionPeriodMs;
	}

	public long getFailCountRetentionPeriodMs() {
		return failCountRetentionPeriodMs;
	}

	public void setFailCountRetentionPeriodMs(long failCountRetentionPeriodMs) {
		this.failCountRetentionPeriodMs = failCountRetentionPeriodMs;
	}
	
	/**
	 * Holds no locking of its own; callers synchronize on the instance.
	 */
	private static class UserLoginStats {
		
		private boolean locked = false;
		private long lockedSinceTimestamp = 0;
		private long lastFailTimestamp = 0;
		private int failedLoginCount = 0;
		
		public void lock() {
			locked = true;
			lockedSinceTimestamp = System.currentTimeMillis(); 
		}

		public void unlock() {
			locked = false;
			lockedSinceTimestamp = 0;
			failedLoginCount = 0;
		}

		public boolean isLocked() {
			return locked;
		}
		
		public long getLockedSinceTimestamp() {
			return lockedSinceTimestamp;
		}
		
		public int getFailedLoginCount() {
			return failedLoginCount;
		}
		
		public void resetFailedLoginCount() {
			failedLoginCount = 0;
		}
		
		public int incrementFailedLoginCount() {
			return ++failedLoginCount;
		}

		public long getLastFailTimestamp() {
			return lastFailTimestamp;
		}

		public void setLastFailTimestamp(long lastFailedLoginTimestamp) {
			this.lastFailTimestamp = lastFailedLoginTimestamp;
		}
		
		public void clear() {
			locked = false;
			lockedSinceTimestamp = 0;
			lastFailTimestamp = 0;
			failedLoginCount  = 0;
		}
		
	}
	
}
