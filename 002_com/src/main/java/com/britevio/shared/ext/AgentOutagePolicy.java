/*
 * Outage policy tied to one agent, built on ServerPolicyTemplate. It is built either from a row
 * map of loosely typed values or from explicit values. The row constructor turns values into
 * numbers with getLong and getInt, parses newline-separated attribute=pattern lines into
 * ForwardFilters, and reads the enabled flag from a Boolean, a number or the string "1".
 * Serialization writes the agent ID after the parent's fields. Equality and hashing add the agent
 * ID to the parent's.
 */
package com.britevio.shared.ext;

import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.StrUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class AgentOutagePolicy extends ServerPolicyTemplate {

	public static String ID = "ID";
	public static String AGENTID = "AGENTID";
	public static String PATTERNS = "PATTERNS";
	public static String STARTTIME = "STARTTIME";
	public static String EXPDURATION = "EXPDURATION";
	public static String ENDTIME = "ENDTIME";
	public static String ENABLED = "ENABLED";
	public static String DISABLEDBY = "DISABLEDBY";
	public static String ACTION = "ACTION";
	public static String POSTACTION = "POSTACTION";
	public static String INTERVAL = "INTERVAL";

	private String m_agentID = null;

	public AgentOutagePolicy() {

	}

	/**
	 * PATTERNS must be non-null, since parseFilters splits it. STARTTIME, EXPDURATION, ENDTIME,
	 * ACTION and POSTACTION must be numbers or numeric strings, or getLong/getInt throw
	 * NumberFormatException.
	 */
	public AgentOutagePolicy(Map<String, Object> row) {
		m_UUID = (String) row.get(ID);
		m_agentID = (String) row.get(AGENTID);

		String patterns = (String) row.get(PATTERNS);
		List<ForwardFilter> list = parseFilters(patterns);
		addFilters(list);

		long start = getLong(row.get(STARTTIME));
		Object ivl = row.get(INTERVAL);
		// A missing INTERVAL means Long.MAX_VALUE.
		long interval = Long.MAX_VALUE;
		if (ivl != null) {
			interval = getLong(ivl);
		}

		// Any exception from TimeInterval is ignored, leaving m_timeInterval unset by this
		// constructor.
		try {
			m_timeInterval = new TimeInterval(start, interval);
		} catch (Exception e) {
		}

		m_expectedDuration = getLong(row.get(EXPDURATION));
		m_isDisableTime = getLong(row.get(ENDTIME));

		Object enObj = row.get(ENABLED);

		// A Boolean is used as is, and any Number is enabled only when its value equals 1 after
		// conversion; for example, Double 1.9 gives intValue 1 and so enabled. Anything else is
		// compared as text with "1", so null becomes "null" and is disabled.
		if (enObj instanceof Boolean) {
			m_enabled.set(((Boolean) enObj).booleanValue());
		} else if (enObj instanceof Integer) {
			int enInt = ((Integer) enObj).intValue();
			m_enabled.set(enInt == 1);
		} else if (enObj instanceof Long) {
			m_enabled.set(((Long) enObj).longValue() == 1L);
		} else if (enObj instanceof Number) {
			m_enabled.set(((Number) enObj).intValue() == 1);
		} else {
			String en = "" + enObj;
			m_enabled.set("1".equals(en));
		}

		// Set whether or not the policy is enabled.
		m_enabledBy = "Agent:" + m_agentID;
		m_disabledBy = (String) row.get(DISABLEDBY);

		m_action = getInt(row.get(ACTION));
		m_postAction = getInt(row.get(POSTACTION));
	}

	public String getAgentID() {
		return m_agentID;
	}

	public void setAgentID(String m_agentID) {
		this.m_agentID = m_agentID;
	}

	public static List<ForwardFilter> parseFilters(String patterns) {
		StrUtils su = new StrUtils();
		List<ForwardFilter> res = new LinkedList<>();

		// The regex accepts LF and CRLF endings. Lines without '=' are skipped, but FILTER_NUMBER
		// keeps the raw line index. For example, "A=x\r\nfoo\nB=y" yields filters numbered 0 and
		// 2. Splitting at the first '=' lets a pattern itself contain '='.
		String[] farr = patterns.split("\r*\n");

		for (int i = 0; i < farr.length; i++) {
			String f = farr[i];
			int pos = f.indexOf('=');
			if (pos != -1) {
				Properties p = new Properties();
				p.setProperty("FILTER_NUMBER", "" + i);
				p.setProperty("ATTRIBUTE", f.substring(0, pos));
				p.setProperty("PATTERN", su.removeQuotesStrict(f.substring(pos + 1)));
				p.setProperty("NAME", "");
				ForwardFilter ff = ForwardFilter.getInstance(p);
				res.add(ff);
			}
		}
		return res;
	}

	/**
	 * Throws if TimeInterval rejects the values. The filters list is stored as given, not copied,
	 * so later changes to it change this policy.
	 */
	public AgentOutagePolicy(String id, String agentid, long startTime, long expectedDuration, long interval,
			boolean enable, List<ForwardFilter> filters) throws Exception {
		m_UUID = id;
		m_agentID = agentid;
		m_filters = filters;
		m_timeInterval = new TimeInterval(startTime, interval);
		setExpectedDuration(expectedDuration);
		if (enable)
			setEnabledByAgent();
		else
			m_enabled.set(false);
	}

	protected void setEnabledByAgent() {
		setEnabled("Agent:" + m_agentID);
	}

	public void setDisabledByAgent() {
		// the event code depends on the action taken after the outage
		int eventCode = 5;
		switch (m_postAction) {
		case 1:
			eventCode = 6;
			break;
		case 5:
			eventCode = 7;
			break;
		}
		setDisabled("Agent:" + m_agentID, eventCode);
	}

	@Override
	public Object read(SDataInputStream is) throws IOException {
		// Parent fields come first, then the agent ID, matching the order send writes.
		super.read(is);
		m_agentID = is.readUTF();
		return this;
	}

	@Override
	public void send(SDataOutputStream os) throws IOException {
		super.send(os);
		os.writeUTF(m_agentID);
	}

	/**
	 * A null or non-numeric value throws NumberFormatException; for example, the string "42" gives
	 * 42, and null parses "null" and fails.
	 */
	protected long getLong(Object o) {
		long val;
		if (o instanceof Long)
			val = ((Long) o).longValue();
		else if (o instanceof Number)
			val = ((Number) o).longValue();
		else
			val = Long.parseLong("" + o);
		return val;
	}

	/**
	 * Same conversion as getLong but to int; a Number is narrowed with intValue.
	 */
	protected int getInt(Object o) {
		int val;
		if (o instanceof Integer)
			val = ((Integer) o).intValue();
		else if (o instanceof Number)
			val = ((Number) o).intValue();
		else
			val = Integer.parseInt("" + o);
		return val;
	}

	/**
	 * Each filter becomes one attribute=pattern line ending in '\n', the line form parseFilters
	 * splits on.
	 */
	public String getFiltersAsString() {
		StringBuilder sb = new StringBuilder();
		for (ForwardFilter ff : m_filters) {
			sb.append(ForwardFilter.getAttributeName(ff.getType())).append('=').append(ff.getPatternB()).append('\n');
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ID=").append(m_UUID).append(' ').append("AgentID=").append(m_agentID).append(' ').append("Enabled=")
				.append(m_enabled.get()).append(' ').append("Action=").append(getActionLabel(m_action)).append(' ')
				.append("PostAction=").append(getActionLabel(m_postAction)).append(' ').append("ExpectedDuration=")
				.append(m_expectedDuration).append(' ').append("Filters=").append(getFiltersAsString());
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AgentOutagePolicy))
			return false;
		AgentOutagePolicy ap = (AgentOutagePolicy) obj;
		// Null-safe agent ID comparison, then the parent's equality.
		return (m_agentID == null ? ap.m_agentID == null : m_agentID.equals(ap.m_agentID)) && super.equals(obj);
	}

	@Override
	public int hashCode() {
		// Adds the agent ID hash to the parent's, so policies that are equal hash the same.
		return super.hashCode() + (m_agentID == null ? 0 : m_agentID.hashCode());
	}

	/**
	 * Unlike equals, this ignores the parent's state and compares only the agent ID and the
	 * filters, element by element and in order.
	 */
	public boolean equals4UserAdHoc(ServerPolicyTemplate sp) {
		if (!(sp instanceof AgentOutagePolicy))
			return false;
		AgentOutagePolicy ap = (AgentOutagePolicy) sp;
		return (m_agentID == null ? ap.m_agentID == null : m_agentID.equals(ap.m_agentID))
				&& Arrays.equals(m_filters.toArray(), sp.m_filters.toArray());
	}
}
