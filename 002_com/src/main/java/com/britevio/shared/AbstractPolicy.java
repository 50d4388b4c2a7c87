/*
 * Holds the attributes that monitor and message policies share, and maps them to and from the main
 * Properties of a policy file. fillValues reads the keys and getMainProperties writes them back,
 * with null strings written as empty. Two text attributes also have parsed forms: setEnabledIF
 * splits ENABLED_IF into a variable and a pattern, and setDeactivationTimes turns DEACTIVATE into
 * ranges. isEnabledCheckRuntime and isDeactivationTime consult only these parsed fields, so the
 * text must be changed through the setters to keep both in step. doChecksum is a separate static
 * helper for file content.
 */
package com.britevio.shared;

import com.britevio.log.RTLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Attributes shared by monitor (mon) and message (msg) policies. They are kept in the main
 * properties of a policy file; subclasses add their own keys in getMainProperties.
 */
public abstract class AbstractPolicy {

	public static final String NAME = "NAME";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String POLICY_VERSION = "POLICY_VERSION";
	/**
	 * SYNTAX is stored under the key "VERSION", while the policy's own version uses
	 * POLICY_VERSION; the two must not be swapped.
	 */
	public static final String SYNTAX = "VERSION";
	public static final String SPI = "SPI";
	public static final String MSGKEY = "MSGKEY";
	public static final String CLOSEMASK = "CLOSEMASK";
	public static final String SET_APPLICATION = "SET_APPLICATION";
	public static final String SET_GROUP = "SET_GROUP";
	public static final String ENABLED = "ENABLED";
	public static final String ENABLED_IF = "ENABLED_IF";
	public static final String DEACTIVATE = "DEACTIVATE";

	public static final String DEFAULT_SEPARATOR = "\u25BA";

	/**
	 * Stays null until fillValues or setName sets it; getMainProperties then writes "".
	 */
	protected String policyName = null;
	protected String description = "";
	protected String version = "1.0";
	protected String syntax = "1";
	protected String separator = DEFAULT_SEPARATOR;
	protected String spiNAME = "";
	protected String intervalStr = "";
	protected String callType = "";
	protected String monprog = "";
	protected String msgkey = "";
	protected String closekey = "";
	protected String setApplication = "";
	protected String setGroup = "";

	protected boolean enabled = true;
	/** "VAR=pattern": the policy runs only where the agent's global variable VAR matches pattern */
	protected String enabledIF = "";
	/**
	 * Both are derived by setEnabledIF; if either is null, isEnabledCheckRuntime treats the policy
	 * as having no condition.
	 */
	protected String m_enabledIfVariable = null;
	protected PatternB m_enabledIfPattern = null;

	/** one DaytimeOfWeekRange line per deactivation period, e.g. "12345; 01:00; 02:00" */
	protected String deactivationTimes = null;
	/**
	 * Derived by setDeactivationTimes and replaced as a whole list, never edited in place.
	 */
	protected List<DaytimeOfWeekRange> m_deactivationRanges = new ArrayList<DaytimeOfWeekRange>(0);

	/** message storm detection: max messages per minute, block and quarantine minutes */
	protected int m_msd_mpm = 0;
	/**
	 * All three stay 0 when their key is missing or not a number.
	 */
	protected int m_msd_bm = 0;
	protected int m_msd_qm = 0;

	protected AbstractPolicy() { }

	/**
	 * Reads the attributes common to all policies. Numbers that do not parse keep their defaults.
	 */
	protected static void fillValues(AbstractPolicy pol, Properties prop, String separator) {
		// policyName is set before setEnabledIF and setDeactivationTimes run, because their log
		// messages include the name.
		pol.separator = separator;
		pol.policyName = prop.getProperty(NAME);
		pol.description = prop.getProperty(DESCRIPTION, "");
		pol.version = prop.getProperty(POLICY_VERSION, pol.version);
		pol.syntax = prop.getProperty(SYNTAX, pol.syntax);
		pol.spiNAME = prop.getProperty(SPI, "");
		pol.intervalStr = prop.getProperty("INTERVAL", "").trim();
		String ct = prop.getProperty("CALLTYPE");
		// Unlike the other keys, a missing CALLTYPE leaves the current callType as it is instead
		// of resetting it to "".
		if (ct != null)
			pol.callType = ct.trim();
		pol.msgkey = prop.getProperty(MSGKEY, "");
		pol.closekey = prop.getProperty(CLOSEMASK, "");
		pol.setApplication = prop.getProperty(SET_APPLICATION, "");
		pol.setGroup = prop.getProperty(SET_GROUP, "");
		// Only "true", ignoring case, enables; a missing key gives true, while "yes" or "1" give
		// false.
		pol.enabled = Boolean.parseBoolean(prop.getProperty(ENABLED, "true").trim());
		pol.setEnabledIF(prop.getProperty(ENABLED_IF, ""));
		pol.setDeactivationTimes(prop.getProperty(DEACTIVATE));
		pol.m_msd_mpm = getInt(prop, "MSD_MAX_PER_MINUTE", 0);
		pol.m_msd_bm = getInt(prop, "MSD_BLOCK_MINUTES", 0);
		pol.m_msd_qm = getInt(prop, "MSD_QUARANTINE_MINUTES", 0);
	}

	private static int getInt(Properties prop, String key, int def) {
		try {
			// A missing key parses "" + def, so it yields def; " 30 " trims to 30, and "abc" falls
			// back to def.
			return Integer.parseInt(prop.getProperty(key, "" + def).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * The common attributes as written to the policy file.
	 */
	public Properties getMainProperties() {
		Properties p = new Properties();
		p.setProperty(NAME, policyName == null ? "" : policyName);
		p.setProperty(DESCRIPTION, description == null ? "" : description);
		p.setProperty(POLICY_VERSION, version);
		p.setProperty(SYNTAX, syntax);
		p.setProperty(SPI, spiNAME);
		p.setProperty(MSGKEY, msgkey == null ? "" : msgkey);
		p.setProperty(CLOSEMASK, closekey == null ? "" : closekey);
		p.setProperty(SET_APPLICATION, setApplication == null ? "" : setApplication);
		p.setProperty(SET_GROUP, setGroup == null ? "" : setGroup);
		p.setProperty(ENABLED, "" + enabled);
		p.setProperty(ENABLED_IF, enabledIF == null ? "" : enabledIF);
		// DEACTIVATE is left out when unset; reading the file back then passes null, which gives
		// an empty range list.
		if (deactivationTimes != null)
			p.setProperty(DEACTIVATE, deactivationTimes);
		return p;
	}

	public abstract AbstractConditions<? extends AbstractCondition> getConditions();

	/**
	 * @return "mon" or "msg", also the middle part of the file name (name.mon.xml)
	 */
	public abstract String getPolicyType();

	/**
	 * MD5 of the file's content as lower case hex, or null if the file can't be read.
	 */
	public static String doChecksum(File file) {
		// try-with-resources closes the stream on both success and failure.
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				md.update(buf, 0, n);
			StringBuilder sb = new StringBuilder();
			// "%02x" gives two hex digits per byte, so byte -1 becomes "ff", and the 16-byte MD5
			// becomes 32 characters.
			for (byte b : md.digest())
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			// Any failure, whether I/O or a missing algorithm, is logged at level 3 and returns
			// null instead of throwing.
			RTLogger.print(3, "Checksum failed for: " + file + " " + e.getMessage());
			return null;
		}
	}

	/**
	 * Enabled and, if an ENABLED_IF condition is set, the global variable it names is defined
	 * and matches its pattern.
	 */
	public boolean isEnabledCheckRuntime(IEnv env) {
		if (!enabled)
			return false;
		if (m_enabledIfVariable == null || m_enabledIfPattern == null)
			return true;
		// A null env is handled like an undefined variable, so the policy is reported disabled.
		String value = (env == null) ? null : env.getVariable(m_enabledIfVariable);
		if (value == null)
			return false;
		PatternMatchResult pmr = PatternMatcherThread.match(m_enabledIfPattern, value);
		// A null match result counts as no match.
		return pmr != null && pmr.isMatch();
	}

	public boolean isDeactivationTime(long ms) {
		// True as soon as any range matches; an empty list never deactivates.
		for (DaytimeOfWeekRange r : m_deactivationRanges) {
			if (r.matched(ms))
				return true;
		}
		return false;
	}

	public String getDeactivationTimes() {
		return deactivationTimes;
	}

	/**
	 * Lines that are not valid ranges are kept in the text but take no effect.
	 */
	public void setDeactivationTimes(String deactivationTimes) {
		this.deactivationTimes = deactivationTimes;
		// Builds a fresh list and assigns it only after the loop, so readers see either the old
		// ranges or the complete new ones.
		List<DaytimeOfWeekRange> ranges = new ArrayList<DaytimeOfWeekRange>(0);
		if (deactivationTimes != null) {
			// Splits on "\n"; a trailing "\r" on Windows line ends is removed by the trim below.
			for (String line : deactivationTimes.split("\\n")) {
				if (line.trim().length() == 0)
					continue;
				try {
					ranges.add(new DaytimeOfWeekRange(line.trim()));
				} catch (RuntimeException e) {
					RTLogger.print(4, "Policy " + policyName + " ignores deactivation time: " + line);
				}
			}
		}
		m_deactivationRanges = ranges;
	}

	public String getEnabledIfCond() {
		return enabledIF;
	}

	public String getEnabledIfVariable() {
		return m_enabledIfVariable;
	}

	public PatternB getEnabledIfPattern() {
		return m_enabledIfPattern;
	}

	/**
	 * @param cond "VAR=pattern" or empty for no condition
	 */
	public void setEnabledIF(String cond) {
		// Normalizes null to "", so the text written by getMainProperties is never null.
		enabledIF = (cond == null) ? "" : cond;
		// Clears the old parsed values first, so that an empty or malformed condition leaves no
		// previous condition active.
		m_enabledIfVariable = null;
		m_enabledIfPattern = null;
		int pos = enabledIF.indexOf('=');
		// Needs a non-empty variable name: "=x" (pos 0) and text without '=' mean no condition.
		// For "OS = lin.*", the variable is the trimmed "OS", and the pattern gets " lin.*"
		// untrimmed.
		if (pos > 0) {
			m_enabledIfVariable = enabledIF.substring(0, pos).trim();
			try {
				m_enabledIfPattern = PatternB.getPattern(enabledIF.substring(pos + 1));
			} catch (RuntimeException e) {
				// The variable stays set but the pattern stays null, so isEnabledCheckRuntime
				// ignores the condition and returns true.
				RTLogger.print(2, "Policy " + policyName + " has invalid ENABLED_IF pattern: " + enabledIF);
			}
		}
	}

	public String getName() {
		return policyName;
	}

	public void setName(String name) {
		this.policyName = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSyntax() {
		return syntax;
	}

	public void setSyntax(String syntax) {
		this.syntax = syntax;
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public String getSpiName() {
		return spiNAME;
	}

	public void setSpiName(String spiName) {
		this.spiNAME = spiName;
	}

	public String getIntervalStr() {
		return intervalStr;
	}

	public void setIntervalStr(String intervalStr) {
		this.intervalStr = intervalStr;
	}

	public String getCallType() {
		return callType;
	}

	public void setCallType(String callType) {
		this.callType = callType;
	}

	public String getMonprog() {
		return monprog;
	}

	public void setMonprog(String monprog) {
		this.monprog = monprog;
	}

	public String getKey() {
		return msgkey;
	}

	public void setKey(String msgkey) {
		this.msgkey = msgkey;
	}

	public String getCloseMask() {
		return closekey;
	}

	public String getSetApplication() {
		return setApplication;
	}

	public void setSetApplication(String setApplication) {
		this.setApplication = setApplication;
	}

	public String getSetGroup() {
		return setGroup;
	}

	public void setSetGroup(String setGroup) {
		this.setGroup = setGroup;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getMsd_mpm() {
		return m_msd_mpm;
	}

	public int getMsd_bm() {
		return m_msd_bm;
	}

	public int getMsd_qm() {
		return m_msd_qm;
	}
}
