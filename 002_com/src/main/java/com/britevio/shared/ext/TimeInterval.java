/*
 * Models a time window that opens at firstStart and lasts interval milliseconds, optionally
 * repeated on the schedule of a TimeMask. isActive(time) decides whether a moment falls inside a
 * window and corrects by one hour when a daylight-saving switch lies between two occurrences.
 * getCurrentStart returns the start of the current or next window. Both methods move the TimeMask
 * cursor with setTime before reading getNextTime, so the mask is shared, mutable state.
 */
package com.britevio.shared.ext;

import com.britevio.log.LoggerMain;

import java.util.Calendar;

import org.slf4j.Logger;

public class TimeInterval {

	private static Logger logger = LoggerMain.getLogger(TimeInterval.class);
	
	private long firstStart = 0;
	/**
	 * Long.MAX_VALUE means the window never closes once opened.
	 */
	private long interval = Long.MAX_VALUE;
	private TimeMask timeMask = null;

	/**
	 * The interval must exceed 1000 ms: 1000 throws and 1001 is accepted. With a mask, the next
	 * occurrence is computed even when firstStart is positive, so a failing mask makes
	 * construction fail; it replaces firstStart only when firstStart is not positive.
	 */
	public TimeInterval(long firstStart, long interval, TimeMask tm) throws Exception {
		this.firstStart = firstStart;
		if(interval<=0) throw new Exception("Invalid Interval");
		if(interval<=1000) throw new Exception("Invalid Interval (less than a second)");
		this.interval = interval;
		this.timeMask = tm;
		if (timeMask != null) {
			long nextstart = timeMask.getNextTime();
			if (firstStart <= 0) {
				this.firstStart = nextstart;
			}
		}
	}

	public TimeInterval(long firstStart, long interval) throws Exception {
		this(firstStart, interval, null);
	}

	public TimeInterval(long firstStart) throws Exception {
		this(firstStart, Long.MAX_VALUE, null);
	}

	public long getFirstStart() {
		return firstStart;
	}

	public void setFirstStart(long firstStart) {
		this.firstStart = firstStart;
	}

	public TimeMask getTimeMask() {
		return timeMask;
	}

	public boolean isActive() {
		long time = System.currentTimeMillis();
		return isActive(time);
	}

	public boolean isActive(long time) {

		boolean isActive = false;
		try {
			// Before firstStart the result is false. An unbounded interval, or a moment inside the
			// first window with no mask, gives true. Without a mask, a moment after the first
			// window falls through and gives false.
			if (time < firstStart) {
				isActive = false;
			} else if (time >= firstStart && (interval == Long.MAX_VALUE || (time < firstStart + interval && timeMask == null))) {
				/* 
				 * se scaduto o per sempre 
				 * e senza ripetizioni 
				 */
				isActive = true;
			} else if (timeMask != null) {
				/* 
				 * solo di schedulazioni si puo parlare all'applicazione di maschere temporali 
				 */
				timeMask.setTime(time - interval - 1000);
				// The cursor is moved back by interval + 1000 ms, so the next occurrence found is
				// one whose window could still cover the time; with interval 3,600,000 the cursor
				// sits 3,601,000 ms before the time.
				long start = timeMask.getNextTime();

				Calendar calStart = Calendar.getInstance();
				calStart.setTimeInMillis(start);
				long prevStart1 = timeMask.getPreviousTimeFrom(start, 1);
				Calendar calPrev1 = Calendar.getInstance();
				calPrev1.setTimeInMillis(prevStart1);

				boolean isPrevInDST = timeMask.getTimeZone().inDaylightTime(calPrev1.getTime());
				boolean isActualInDST = timeMask.getTimeZone().inDaylightTime(calStart.getTime());
				// The value -1 means the previous and next occurrences are on the same side of a
				// DST switch, and it makes the check on the previous window below skip. Otherwise
				// the previous window's end is shifted by plus or minus one hour, or by 0.
				long switchTimeIntervalCorrection = -1;

				if (isPrevInDST == true && isActualInDST == false) {
					Calendar endOfInterval = Calendar.getInstance();
					endOfInterval.setTimeInMillis(prevStart1 + interval);
					if (!timeMask.getTimeZone().inDaylightTime(endOfInterval.getTime())) {
						switchTimeIntervalCorrection = 1000 * 60 * 60;
					} else {
						switchTimeIntervalCorrection = 0;
					}
				} else if (isPrevInDST == false && isActualInDST == true) {
					Calendar endOfInterval = Calendar.getInstance();
					endOfInterval.setTimeInMillis(prevStart1 + interval);
					if (timeMask.getTimeZone().inDaylightTime(endOfInterval.getTime())) {
						switchTimeIntervalCorrection = -1 * (1000 * 60 * 60);
					} else {
						switchTimeIntervalCorrection = 0;
					}
				}

				// A match on the previous occurrence parks the cursor at one interval before it.
				// Any exception in this method is only traced and leaves the result false.
				if (interval < Long.MAX_VALUE && switchTimeIntervalCorrection != -1 && time < prevStart1 + interval + switchTimeIntervalCorrection) {
					timeMask.setTime(prevStart1 - interval);
					isActive = true;
				} else if (time >= start && (interval == Long.MAX_VALUE || time < start + interval)) {
					isActive = true;
				}

			}
		} catch (Exception e) {
			logger.trace("",e);
		}
		return isActive;
	}

	public boolean isScheduled() {
		boolean isSch = false;
		if (timeMask != null) {
			try {
				timeMask.getNextTime();
				isSch = true;
			} catch (Exception e) {
				logger.trace("",e);
			}
		}
		return isSch;
	}

	public long getInterval() {
		return interval;
	}

	public long getCurrentStart() {
		return getCurrentStart(System.currentTimeMillis());
	}

	/**
	 * The TimeMask cursor is left moved on every scheduled path.
	 */
	public long getCurrentStart(long now) {

		// caso in cui non sia cominciato
		if (firstStart > 0 && now < firstStart) {
			// The window has not opened yet, so its first start is the answer.
			return firstStart;
		}
		// caso one-shot
		if (now >= firstStart && (now - firstStart) < interval) {
			// Inside the first window; with an unbounded interval this holds for any moment from
			// firstStart on, so that start is returned.
			return firstStart;
		}

		// caso schedulato
		if (isScheduled()) {
			// While a window is open, setting the cursor to now - interval + 1 makes getNextTime
			// return the start of that window; otherwise the next future start is returned. A
			// failure gives -1, the same value as the unscheduled case.
			if (isActive(now)) {
				timeMask.setTime(now - interval + 1);
			} else {
				timeMask.setTime(now);
			}
			long res = -1;
			try {
				res = timeMask.getNextTime();
			} catch (Exception e) {
				logger.trace("",e);
			}
			return res;
		} else {
			return -1;
		}

	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (firstStart ^ (firstStart >>> 32));
		result = prime * result + (int) (interval ^ (interval >>> 32));
		result = prime * result + ((timeMask == null) ? 0 : timeMask.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TimeInterval other = (TimeInterval) obj;
		if (firstStart != other.firstStart)
			return false;
		if (interval != other.interval)
			return false;
		if (timeMask == null) {
			if (other.timeMask != null)
				return false;
		} else if (!timeMask.equals(other.timeMask))
			return false;
		return true;
	}

}
