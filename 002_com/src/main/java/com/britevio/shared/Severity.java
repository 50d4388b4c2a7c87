/*
 * Converts alarm severities between integer codes and lowercase names, in both directions.
 * Positive codes run from NORMAL 1 up to CRITICAL 5, with UNKNOWN 0. Each has a negative _F twin,
 * from -1 (critical_f) down to -6 (unknown_f), whose name carries an _f suffix. The string parser
 * also accepts the decimal code itself, so every known code round-trips through the two
 * getSeverity overloads.
 */
package com.britevio.shared;

import com.britevio.log.RTLogger;

public class Severity {
	public static final int CRITICAL = 5;
	public static final int MAJOR = 4;
	public static final int MINOR = 3;
	public static final int WARNING = 2;
	public static final int NORMAL = 1;
	public static final int UNKNOWN = 0;
	public static final int CRITICAL_F = -1;
	public static final int MAJOR_F = -2;
	public static final int MINOR_F = -3;
	public static final int WARNING_F = -4;
	public static final int NORMAL_F = -5;
	public static final int UNKNOWN_F = -6;
	public static final String CRITICAL_STR = "critical";
	public static final String MAJOR_STR = "major";
	public static final String MINOR_STR = "minor";
	public static final String WARNING_STR = "warning";
	public static final String NORMAL_STR = "normal";
	public static final String UNKNOWN_STR = "unknown";
	public static final String CRITICAL_F_STR = "critical_f";
	public static final String MAJOR_F_STR = "major_f";
	public static final String MINOR_F_STR = "minor_f";
	public static final String WARNING_F_STR = "warning_f";
	public static final String NORMAL_F_STR = "normal_f";
	public static final String UNKNOWN_F_STR = "unknown_f";

	public static String getSeverity(int severity) {
		// UNKNOWN (0) has no case of its own, so it falls through to this default along with any
		// code outside -6..5, e.g. 7.
		String sev = "unknown";

		switch (severity) {
		case CRITICAL:
			sev = CRITICAL_STR;
			break;
		case MAJOR:
			sev = MAJOR_STR;
			break;
		case MINOR:
			sev = MINOR_STR;
			break;
		case WARNING:
			sev = WARNING_STR;
			break;
		case NORMAL:
			sev = NORMAL_STR;
			break;
		case CRITICAL_F:
			sev = CRITICAL_F_STR;
			break;
		case MAJOR_F:
			sev = MAJOR_F_STR;
			break;
		case MINOR_F:
			sev = MINOR_F_STR;
			break;
		case WARNING_F:
			sev = WARNING_F_STR;
			break;
		case NORMAL_F:
			sev = NORMAL_F_STR;
			break;
		case UNKNOWN_F:
			sev = UNKNOWN_F_STR;
			break;
		default:
		}

		return sev;
	}

	public static int getSeverity(String severity) {
		// A null argument returns 0 (UNKNOWN) without logging; unmatched text such as "high" also
		// returns 0, but is logged first.
		int res = 0;

		if (severity != null) {
			// Names match case-insensitively but numbers must match exactly: "MAJOR" and "major"
			// give 4, while "04", "+4" or " 4" match nothing.
			if (severity.equalsIgnoreCase(Severity.CRITICAL_STR) || severity.equals("5")) {
				res = CRITICAL;
			} else if (severity.equalsIgnoreCase(Severity.MAJOR_STR) || severity.equals("4")) {
				res = MAJOR;
			} else if (severity.equalsIgnoreCase(Severity.MINOR_STR) || severity.equals("3")) {
				res = MINOR;
			} else if (severity.equalsIgnoreCase(Severity.WARNING_STR) || severity.equals("2")) {
				res = WARNING;
			} else if (severity.equalsIgnoreCase(Severity.NORMAL_STR) || severity.equals("1")) {
				res = NORMAL;
			} else if (severity.equalsIgnoreCase(Severity.UNKNOWN_STR) || severity.equals("0")) {
				res = UNKNOWN;
			} else if (severity.equalsIgnoreCase(Severity.CRITICAL_F_STR) || severity.equals("-1")) {
				res = CRITICAL_F;
			} else if (severity.equalsIgnoreCase(Severity.MAJOR_F_STR) || severity.equals("-2")) {
				res = MAJOR_F;
			} else if (severity.equalsIgnoreCase(Severity.MINOR_F_STR) || severity.equals("-3")) {
				res = MINOR_F;
			} else if (severity.equalsIgnoreCase(Severity.WARNING_F_STR) || severity.equals("-4")) {
				res = WARNING_F;
			} else if (severity.equalsIgnoreCase(Severity.NORMAL_F_STR) || severity.equals("-5")) {
				res = NORMAL_F;
			} else if (severity.equalsIgnoreCase(Severity.UNKNOWN_F_STR) || severity.equals("-6")) {
				res = UNKNOWN_F;
			} else {
				// Logged at level 3; res keeps its initial 0.
				RTLogger.print(3, "Unknown severity: "+severity+" ignored and replaced by 'unknown'");
			}
		}
		return res;
	}
}
