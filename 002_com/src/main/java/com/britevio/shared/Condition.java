package com.britevio.shared;

import com.britevio.log.RTLogger;
import com.britevio.shared.exceptions.ConfigException;

import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * A threshold condition of a monitor policy. The policy type decides whether a value at or above
 * (MAX*) or at or below (MIN*) the threshold matches; reset is the value that ends the match.
 */
public class Condition extends AbstractCondition implements Cloneable {

	protected double threshold = 0;
	protected double reset = 0;
	protected boolean ignoreReset = false;
	/** how many repeated matches of the same condition are held back before one is sent */
	protected long silenceCount = 0;
	/** after this many minutes without a sent value the state of a key is dropped; 0 = never */
	protected int resetStateMinutes = 0;
	protected boolean sendFirst = false;
	protected int set_severity = Severity.UNKNOWN;

	/**
	 * Builds a condition from policy properties. THRESHOLD is required; RESET defaults to the
	 * threshold. A bad RESET fails the condition only for a policy with reset.
	 */
	public static Condition getInstance(Properties prop, boolean reset) throws ConfigException {
		Condition c = new Condition();
		c.initFrom(prop);
		try {
			c.threshold = getDouble(prop.getProperty(_THRESHOLD));
		} catch (RuntimeException e) {
			throw new ConfigException("THRESHOLD value is not set or invalid: " + prop.getProperty(_THRESHOLD));
		}
		String r = prop.getProperty(_RESET);
		c.reset = c.threshold;
		if (r != null && r.trim().length() > 0) {
			try {
				c.reset = getDouble(r);
			} catch (NumberFormatException e) {
				if (reset)
					throw new ConfigException("RESET value is invalid: " + r);
			}
		}
		c.ignoreReset = Boolean.parseBoolean(prop.getProperty(_INGORE_RESET, "false").trim());
		c.sendFirst = Boolean.parseBoolean(prop.getProperty(SEND_FIRST, "false").trim());
		try {
			c.silenceCount = (long) getDouble(prop.getProperty(_DURACTION, "0"));
		} catch (NumberFormatException e) {
			RTLogger.print(5, "DURATION is not a number. CondID: " + c.condition_id);
		}
		try {
			c.resetStateMinutes = Integer.parseInt(prop.getProperty(_RESEND, "0").trim());
		} catch (NumberFormatException e) {
			RTLogger.print(5, "RESEND is not integer. CondID: " + c.condition_id);
		}
		c.set_severity = Severity.getSeverity(prop.getProperty(SET_SEVERITY, Severity.UNKNOWN_STR).trim());
		c.set_text = prop.getProperty(SET_TEXT, "");
		return c;
	}

	/**
	 * Parses a number written with '.' or ',' as decimal mark.
	 */
	public static double getDouble(String value) throws NumberFormatException {
		return Double.parseDouble(value.trim().replace(',', '.'));
	}

	public static Condition getNew(int number) {
		Condition cn = new Condition();
		cn.description = "Condition " + number;
		cn.actionType = "".intern();
		cn.set_text = "".intern();
		cn.m_filter_obj = new PatternB("<*>");
		cn.initCAs();
		return cn;
	}

	/**
	 * Matches the object against this condition's object filter and adds the filter's variables
	 * to addVariablesHere. A match that times out counts as no match.
	 */
	public boolean isObjectMatch(String object, Map<String, String> addVariablesHere) {
		if (m_filter_obj == null)
			return false;
		PatternMatchResult pmr = PatternMatcherThread.match(m_filter_obj, object == null ? "" : object);
		if (pmr == null) {
			RTLogger.print(2, "Slow object pattern: " + m_filter_obj.getOvPattern() + " condition id: " + condition_id);
			return false;
		}
		if (pmr.isMatch() && addVariablesHere != null && pmr.getVariableMap() != null)
			addVariablesHere.putAll(pmr.getVariableMap());
		return pmr.isMatch();
	}

	@Override
	public Properties getProperties() {
		Properties p = super.getProperties();
		p.setProperty(_THRESHOLD, "" + threshold);
		p.setProperty(_RESET, "" + reset);
		p.setProperty(_INGORE_RESET, "" + ignoreReset);
		p.setProperty(_DURACTION, "" + silenceCount);
		p.setProperty(_RESEND, "" + resetStateMinutes);
		p.setProperty(SEND_FIRST, "" + sendFirst);
		p.setProperty(SET_SEVERITY, Severity.getSeverity(set_severity));
		p.setProperty(SET_TEXT, set_text == null ? "" : set_text);
		p.setProperty(SET_MSGGRP, set_msggrp == null ? "" : set_msggrp);
		p.setProperty(MSGKEY, msgkey == null ? "" : msgkey);
		putCustomAttributes(p);
		return p;
	}

	@Override
	public String getAsSourceString(String policy_name) {
		StringBuilder sb = new StringBuilder();
		sb.append("Monitor:").append(policy_name).append(':').append(condition_id);
		return sb.toString();
	}

	/**
	 * A copy with new condition and help text ids, or null if the copy does not parse.
	 */
	@Override
	public Condition clone() {
		Properties nP = this.getProperties();
		nP.setProperty(CONDITION_ID, UUID.randomUUID().toString());
		nP.setProperty(HELPTEXT_ID, UUID.randomUUID().toString());
		try {
			return Condition.getInstance(nP, true);
		} catch (Throwable e) {
			RTLogger.print(4, "Cannot clone condition ID: " + condition_id, e);
			return null;
		}
	}

	public double getThreshold() {
		return threshold;
	}

	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}

	public double getReset() {
		return reset;
	}

	public void setReset(double reset) {
		this.reset = reset;
	}

	public boolean isIgnoreReset() {
		return ignoreReset;
	}

	public void setIgnoreReset(boolean ignoreReset) {
		this.ignoreReset = ignoreReset;
	}

	public long getSilenceCount() {
		return silenceCount;
	}

	public void setSilenceCount(long silenceCount) {
		this.silenceCount = silenceCount;
	}

	public int getResetStateMinutes() {
		return resetStateMinutes;
	}

	public void setResetStateMinutes(int resetStateMinutes) {
		this.resetStateMinutes = resetStateMinutes;
	}

	public boolean isSendFirst() {
		return sendFirst;
	}

	public void setSendFirst(boolean sendFirst) {
		this.sendFirst = sendFirst;
	}

	public int getSetSeverity() {
		return set_severity;
	}

	public void setSetSeverity(int setSeverity) {
		this.set_severity = setSeverity;
	}
}
