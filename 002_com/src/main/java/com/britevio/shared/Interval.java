/*
 * Parses interval strings into a period length plus an offset within that period, and also builds
 * intervals directly through static factories. parseInterval first tries the colon form, a letter
 * followed by four colon-separated numbers, which gives fixed hourly, daily, weekly or
 * shifted-minute periods. Any other string goes to the private parser, which accepts unit strings
 * such as 1h30m, the sec:N form, or a bare number of minutes. Results are kept in three
 * AtomicInteger fields (type, period seconds and shift seconds), which equals, hashCode and
 * toString read. checkInterval wraps parseInterval to test a string.
 */
package com.britevio.shared;

import com.britevio.shared.exceptions.ConfigException;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Interval {
	
	private static final String WRONG_INCOMING_FORMAT_OF_INTERVAL = "Wrong incoming format of interval: ";
	/**
	 * Second counts used as period lengths: a day is 86400 s, a week 604800 s and an hour 3600 s.
	 */
	public static final int OneDay = 86400;
	public static final int OneWeek = OneDay * 7;
	public static final int OneHour = 60 * 60;

	/**
	 * Each unit group is optional and group 6 takes whatever follows, so the private parser
	 * decides validity from which groups matched; e.g. 1h30m gives group 3 = 1, group 4 = 30 and
	 * an empty group 6.
	 */
	public static Pattern mainPattern= Pattern.compile("\\s*(?:(\\d+)w)?(?:(\\d+)d)?(?:(\\d+)h)?(?:(\\d+)m)?(?:(\\d+)s)?(.*)");
	/**
	 * Group 1 is the period letter and groups 2 to 5 are four optional numbers, e.g. d0:8:30:0
	 * gives 0, 8, 30 and 0; an empty slot, as in h::15:, leaves its group null.
	 */
	public static Pattern fixedTimePeriodPattern = Pattern.compile("\\s*([w|d|h|m])(\\d+)?:(\\d+)?:(\\d+)?:(\\d+)?\\s*");
	// for sss - 673 for example
	public static Pattern emergencyPattern = Pattern.compile("(\\d+).*"); 
	// for sec:673
	public static Pattern notOfficialSecondsPattern = Pattern.compile("\\s*sec:(\\d+).*"); 
	/**
	 * Type codes stored in m_type; parseInterval and the factories choose among them, and toString
	 * picks its format by them.
	 */
	public static final int PLAIN_SECONDS = 0;
	public static final int FIXED_HOURLY = 1;
	public static final int FIXED_DAILY = 2;
	public static final int FIXED_WEEKLY = 3;
	public static final int FIXED_MONTHLY = 5;
	public static final int FIXED_SHIFTED_MINUTES = 4;
	/**
	 * The defaults make a plain 60-second interval with no shift; the fields are public and
	 * mutable, so callers can change an interval after it is created.
	 */
	public AtomicInteger m_type = new  AtomicInteger(PLAIN_SECONDS);
	public AtomicInteger m_shiftSeconds = new AtomicInteger(0);
	public AtomicInteger m_intervalSeconds = new AtomicInteger(60);
	
	private Interval(){
		this(PLAIN_SECONDS);
	}
	
	private Interval(int type){
		m_type.set(type);
	}
	
	private Interval(int type, int seconds, int shiftseconds) {
		m_type.set(type);
		m_shiftSeconds.set(shiftseconds);
		m_intervalSeconds.set(seconds);
	}
	
	/**
	 * Plain type with no shift; seconds is stored as given, with no range check.
	 */
	public static Interval getSimpleInterval(int seconds) {
		Interval ivl = new Interval();
		ivl.m_intervalSeconds.set(seconds);
		return ivl;
	}
	
	/**
	 * The period is one hour and the shift is the offset into it, e.g. (15, 30) gives a shift of
	 * 930 s; no range check is made on the arguments.
	 */
	public static Interval getHourlyInterval(int minutes, int seconds) {
		Interval ivl = new Interval(FIXED_HOURLY);
		ivl.m_intervalSeconds.set(OneHour);
		ivl.m_shiftSeconds.set(minutes*60 + seconds);
		return ivl;
	}
	
	public static Interval getDailyInterval(int hours, int minutes, int seconds) {
		Interval ivl = new Interval(FIXED_DAILY);
		ivl.m_intervalSeconds.set(OneDay);
		ivl.m_shiftSeconds.set(hours*3600+minutes*60 + seconds);
		return ivl;
	}
	
	/**
	 * The shift counts from the start of the week, e.g. (1, 2, 0, 0) gives 86400 + 7200 = 93600 s.
	 */
	public static Interval getWeeklyInterval(int days,int hours, int minutes, int seconds) {
		Interval ivl = new Interval(FIXED_WEEKLY);
		ivl.m_intervalSeconds.set(OneWeek);
		ivl.m_shiftSeconds.set(days*86400+hours*3600+minutes*60 + seconds);
		return ivl;
	}
	
	public long getIntervalMilliseconds() {
		return 1000L * m_intervalSeconds.get();
	}
	
	public int getIntervalSeconds(){
		return m_intervalSeconds.get();
	}
	
	public int getIntervalMinutes(){
		return getIntervalSeconds() / 60;
	}

	public int getShiftSeconds() {
		return m_shiftSeconds.get();
	}

	public int getType() {
		return m_type.get();
	}

	/**
	 * Colon-form input yields a fixed type; other input is parsed as a plain number of seconds. If
	 * the colon form fails its range checks, or the plain parse fails while
	 * overrideIfIncorrectToValue is below 0, the result is a PLAIN_SECONDS object with interval -1
	 * rather than null; only the shifted-minute branch returns null. input must not be null,
	 * because the matcher is built before any check.
	 */
	public static Interval parseInterval(String input, int overrideIfIncorrectToValue) {
		int intervalSeconds = -1;
		Interval intervalObj = new Interval(PLAIN_SECONDS,-1,0);
		int shiftSeconds = 0;
		Matcher fixedMatcher = fixedTimePeriodPattern.matcher(input);
	
		if (fixedMatcher.matches()) {
			String character = fixedMatcher.group(1);
			String daysS = fixedMatcher.group(2);
			if(daysS == null) {
				daysS = "0";
			}
			
			String hoursS = fixedMatcher.group(3);
			if (hoursS == null) {
				hoursS = "0";
			}
			
			String minS = fixedMatcher.group(4);
			if (minS == null) {
				minS = "0";
			}

			String secS = fixedMatcher.group(5);
			if (secS == null) {
				secS = "0";
			}
			
			int days = Integer.parseInt(daysS);
			int hours = Integer.parseInt(hoursS);
			int min = Integer.parseInt(minS);
			int sec = Integer.parseInt(secS);
			// Range checks: for m the first number may be any size, since it is the minute count;
			// for other letters it must be below 8, and hours, minutes and seconds must fit within
			// a day, an hour and a minute.
			if ((days < 8 || character.charAt(0) == 'm') && hours < 24 && min < 60 && sec < 60) {
				intervalObj = new Interval(PLAIN_SECONDS,-1,0);
				if (character.charAt(0) == 'm') {
					// For m the first number is the period in minutes and the rest is the shift,
					// e.g. m15:0:5:0 gives a period of 900 s and a shift of 300 s; 900 * 60 =
					// 54000 is not below 300, so the object is returned.
					intervalSeconds = days * 60;
					intervalObj.m_type.set(FIXED_SHIFTED_MINUTES);
					intervalObj.m_intervalSeconds.set(intervalSeconds);
					shiftSeconds = hours*3600+min*60 + sec;
					intervalObj.m_shiftSeconds.set(shiftSeconds);
					if ( (intervalObj.m_intervalSeconds.get() * 60) < shiftSeconds ) {
						return null;
					}
				}
				else {
					if (character.charAt(0) == 'w') {
						intervalObj.m_type.set(FIXED_WEEKLY);
						intervalObj.m_intervalSeconds.set(0);
						intervalObj.m_intervalSeconds.set(OneDay * 7);
					}
					else if (character.charAt(0) == 'd') {
						intervalObj.m_type.set(FIXED_DAILY);
						intervalObj.m_intervalSeconds.set(OneDay);
						days = 0;
					}
					else if (character.charAt(0) == 'h') {
						intervalObj.m_type.set(FIXED_HOURLY);
						intervalObj.m_intervalSeconds.set(OneHour);
						days = hours = 0;
					}
					// Fields larger than the period were zeroed, so the shift stays inside one
					// period: e.g. d0:8:30:0 gives 8*3600 + 30*60 = 30600 s, and h2:5:15:0 gives
					// 900 s.
					intervalSeconds = days*86400+hours*3600+min*60 + sec;
					intervalObj.m_shiftSeconds.set(intervalSeconds);
				} 
			}
		} else {
			try{
				intervalSeconds = parseInterval(input);
			} catch(ConfigException ce){
				// The fallback is used only when it is 0 or more; otherwise intervalSeconds stays
				// -1 and the -1 object built at the start is returned.
				if(overrideIfIncorrectToValue>-1){
					intervalSeconds = overrideIfIncorrectToValue;
				}
			}
			
			if(intervalSeconds > -1){
				intervalObj = new Interval();
				intervalObj.m_type.set(PLAIN_SECONDS);
				intervalObj.m_shiftSeconds.set(0);
				intervalObj.m_intervalSeconds.set(intervalSeconds);
			}
		}
		
		return intervalObj;
	}
	
	/**
	 * Parses a time interval of the form XXwXXdXXhXXmXXs where XXw, XXh, XXd, XXm and XXs are optional. Any inappropriate
	 * string or start of string will throw a ConfigException. Also, if the entire string is not processed in this process
	 * (by treating everything after an appropriate string was input, say).
	 * 
	 * @param interval
	 * @return the number of seconds the interval represents
	 * @throws ConfigException
	 */
	private static int parseInterval(String interval) throws ConfigException {
		
		if (( interval == null ) || (0 == interval.length())) {
			throw new ConfigException(WRONG_INCOMING_FORMAT_OF_INTERVAL + interval);
		}
		else {
			// Lower-casing lets units such as 1H30M match. The sec:N form is tried first because
			// the unit pattern would find no unit there, and the bare-number fallback cannot match
			// text that starts with a letter, so sec:673 would otherwise be rejected.
			Matcher mainMatcher = mainPattern.matcher(interval.toLowerCase());
			int ival = -1;
			Matcher secondsMatcher = notOfficialSecondsPattern.matcher(interval.toLowerCase());
			if (secondsMatcher.matches()) {
				try {
					
					String sec = secondsMatcher.group(1);
					// A number too large for int makes parseInt throw; the exception is swallowed,
					// ival stays -1 and the final check rejects the input.
					ival = Integer.parseInt(sec);
					
				} catch(Throwable th) {
					
				}
				
			} else if (mainMatcher.matches()) {
				
				try {

					String weeks = mainMatcher.group(1);
					String days = mainMatcher.group(2);
					String hours = mainMatcher.group(3);
					String min = mainMatcher.group(4);
					String sec = mainMatcher.group(5);
					String other = mainMatcher.group(6);
					// noUnit means only the leftover group matched, so the input is tried as a
					// bare number.
					boolean noUnit = (null == weeks) && (null == days) && (null == hours) && (null == min) && (null == sec);
					
					// Trailing text after valid units is rejected, e.g. 1h30x. This exception is
					// caught by the catch below, which sets ival to -1, so the final check throws
					// a fresh ConfigException.
					if ((other != null) && (other.length() > 0) && !noUnit) {
						throw new ConfigException(WRONG_INCOMING_FORMAT_OF_INTERVAL + interval);
					}
					
					if (noUnit) {
						
						Matcher emergencyMatcher = emergencyPattern.matcher(interval.toLowerCase());
						if (emergencyMatcher.matches()) {
							// A bare leading number is read as minutes and anything after it is
							// ignored, e.g. 15 and 15abc both give 900 s; leading whitespace stops
							// this pattern from matching.
							min = emergencyMatcher.group(1);
							
						} else {
							
							throw new ConfigException(WRONG_INCOMING_FORMAT_OF_INTERVAL + interval);
							
						}
						
					}

					// The units add up, e.g. 2w1d gives 2*604800 + 86400 = 1296000 s; a sum that
					// wraps to a negative int is rejected by the final check.
					int total = 0;		
					
					if (sec != null) {
						total += Integer.parseInt(sec);
					}
				
					if (min != null) {
						total += (Integer.parseInt(min)* 60);
					}

					if (hours != null) {
						total += (Integer.parseInt(hours) * 3600);
					}

					if (days != null) {
						total += (Integer.parseInt(days) * 86400);
					}

					if (weeks != null) {
						total += (Integer.parseInt(weeks) * 86400 * 7);
					}	
							
					ival = total;
					
				} catch(Throwable th) {
					
					ival = -1;
					
				}
				
			}
			
			// Any input that gets past the null check and fails to parse leaves ival at -1, so it
			// is rejected here.
			if (ival < 0) {
					throw new ConfigException(WRONG_INCOMING_FORMAT_OF_INTERVAL + interval);
			}

			return ival;
		}
	}
	
	/**
	 * Checks if the given String is a valid interval to be passed to parseInterval.  If not, then this returns
	 * false.  Otherwise, it returns true.
	 * 
	 * @param interval the interval to check
	 * @return true if the interval is valid and false otherwise
	 */
	public static boolean checkInterval(String interval) {	
		// Fixed colon forms pass too, because their interval is the period length; a colon form
		// that fails its range checks gives -1 and so false.
		Interval ivl = parseInterval(interval, -1);
		return ivl != null && ivl.getIntervalSeconds() >= 0;
	}

	/**
	 * Checks if the given String is a valid interval to be passed to parseInterval and is at least minimumSeconds seconds.  If not,
	 * then this returns false.  Otherwise, it returns true.
	 * 
	 * @param interval the interval to check
	 * @param minimumSeconds the minimum to check against
	 * @return true if the interval is valid and false otherwise
	 */
	public static boolean checkInterval(String interval, int minimumSeconds) {	
		// For fixed types the minimum is compared with the period, not the shift, e.g. d0:8:0:0 is
		// checked as 86400.
		Interval ivl = parseInterval(interval, -1);
		return ivl != null && ivl.getIntervalSeconds() >= minimumSeconds;
	}
	
	@Override
	public boolean equals(Object obj) {
		if ((obj != null)&&(obj instanceof Interval)) {
			Interval ivl = (Interval) obj;
			if (( m_type.get() == ivl.m_type.get()) &&
				( m_intervalSeconds.get() == ivl.m_intervalSeconds.get()) &&
				( m_shiftSeconds.get() == ivl.m_shiftSeconds.get())){
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		// Uses only the period, which equals also compares, so equal objects share a hash.
		return m_intervalSeconds.get();
	}
	
	@Override
	public String toString() {
		// Daily and weekly types keep this default, e.g. 86400s.
		String res = ""+getIntervalSeconds()+"s";
		switch (m_type.get()) {
			// Splits the total into days, hours, minutes and seconds and leaves out zero parts,
			// e.g. 5400 gives 1h30m and eight days give 8d; 0 or a negative interval gives an
			// empty string.
			case PLAIN_SECONDS: {
				int total = getIntervalSeconds();
				int days = total / 86400;
				total -= days* 86400;
				int hours = total / 3600;
				total -= hours * 3600;
				int min = total / 60;
				total -= min * 60;
				int sec = total;
				StringBuilder sb = new StringBuilder();
				if (days > 0) {
					sb.append(days).append('d');
				}
				if (hours > 0) {
					sb.append(hours).append('h');
				}
				if (min > 0) {
					sb.append(min).append('m');
				}
				if (sec > 0) {
					sb.append(sec).append('s');
				}
				res = sb.toString();
				break;
			}
			case FIXED_HOURLY: {
				StringBuilder sb = new StringBuilder();
				// Always the same text, whatever the shift.
				sb.append("h0:00");
				res = sb.toString();
				break;
			}
			case FIXED_DAILY: {
				break;
			}
			case FIXED_WEEKLY: {
				break;
			}
			default: {
				// Shifted-minute and any other type show the period in minutes, e.g. 900 s gives
				// 15m.
				res = "" + getIntervalSeconds()/60 + "m";
				break;
			}
		}
		
		return res;
	}

	
}
