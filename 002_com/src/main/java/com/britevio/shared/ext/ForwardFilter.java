/*
 * Decides whether one attribute of an event matches a pattern. getInstance builds a filter from
 * Properties. It maps the attribute name to a TYPE_ code with getAttributeNumber, compiles the
 * PATTERN, and hands node-group and agent-ID filters to their own factories; getProperties and
 * getAttributeName turn a filter back into Properties. checkEventR chooses the event field named
 * by the type code and passes it to check. Custom-attribute, server and T1 fields are read only
 * from SEventFwd events. Equality and hashing use the filter number alone.
 */
package com.britevio.shared.ext;

import com.britevio.shared.IID;
import com.britevio.shared.PatternB;
import com.britevio.shared.PatternMatchResult;
import com.britevio.shared.PatternMatcherThread;
import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;
import com.google.gson.annotations.JsonAdapter;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

@JsonAdapter(ForwardFilterJsonAdapter.class)
public class ForwardFilter implements IID{

	/**
	 * Type codes run from 1 upward, with CA1..CA15 at 6..20, so custom attribute n has code n+5.
	 * The value 0 is never a type: getAttributeNumber returns it for unknown names.
	 */
	public static final int                   TYPE_APP  = 1;
	public static final int TYPE_GRP = 2;
	public static final int TYPE_OBJ = 3;
	public static final int TYPE_HOST = 4;
	public static final int TYPE_SERVICE = 5;
	public static final int TYPE_CA1 = 6;
	public static final int TYPE_CA2 = 7;
	public static final int TYPE_CA3 = 8;
	public static final int TYPE_CA4 = 9;
	public static final int TYPE_CA5 = 10;
	public static final int TYPE_CA6 = 11;
	public static final int TYPE_CA7 = 12;
	public static final int TYPE_CA8 = 13;
	public static final int TYPE_CA9 = 14;
	public static final int TYPE_CA10 = 15;
	public static final int TYPE_CA11 = 16;
	public static final int TYPE_CA12 = 17;
	public static final int TYPE_CA13 = 18;
	public static final int TYPE_CA14 = 19;
	public static final int TYPE_CA15 = 20;
	public static final int TYPE_NODEGROUP = 21;

	public static final int                   TYPE_SOURCE  = 22;

	public static final int                   TYPE_TEXT = 23;
	public static final int                   TYPE_SEVERITY = 24;
	public static final int                   TYPE_KEY = 25;
	public static final int TYPE_AGENTID = 26;
	public static final int TYPE_AGENTHOST = 27;
	public static final int TYPE_CA = 28;
	public static final int TYPE_SLAVE = 34;

	public static final String                APPLICATION   = "APPLICATION";
	public static final String                MSGGRP   = "GROUP";
	public static final String                OBJECT   = "OBJECT";
	public static final String                NODE   = "HOST";
	public static final String                NODE_ALIAS   = "NODE";
	public static final String                SERVICE   = "SERVICE";

	public static final String                CA   = "CA";
	
	public static final String                NODEGROUP   = "NODEGROUP";

	public static final String                SOURCE   = "SOURCE";
	
	public static final String                TEXT   = "TEXT";
	public static final String                SEVERITY   = "SEVERITY";
	public static final String                KEY   = "KEY";
	public static final String AGENTID = "AGENTID";
	public static final String AGENTHOST = "AGENTHOST";
	public static final String SLAVE_SERVER = "SLAVE_SERVER";
	
	public static final String                NAME          = "NAME";
	public static final String                DESCR         = "DESCRIPTION";
	public static final String                FILTER_NUMBER = "FILTER_NUMBER";
	public static final String                ATTRIBUTE     = "ATTRIBUTE";
	public static final String                PATTERNB      = "PATTERN";

	/**
	 * For APPLICATION through AGENTHOST, the entry at index i is the name of type code i+1.
	 * SLAVE_SERVER (code 34) and CA (code 28) sit at indexes 27 and 28, so this holds only up to
	 * AGENTHOST.
	 */
	public static String[]                    TYPES                 = { APPLICATION,
																						MSGGRP, OBJECT, NODE, SERVICE, "CA1",
																						"CA2", "CA3", "CA4", "CA5", "CA6",
																						"CA7", "CA8", "CA9", "CA10", "CA11",
																						"CA12", "CA13", "CA14", "CA15", NODEGROUP, SOURCE, TEXT, SEVERITY, KEY, AGENTID, AGENTHOST, SLAVE_SERVER,
																						CA                                      };


	protected String                          m_description = null;
	protected String                          m_name        = null;
	/**
	 * Starts at 0 so that hashCode, which unboxes this value, has a number before one is parsed.
	 */
	protected Integer                         m_number      = 0;
	protected PatternB                        m_pattern     = null;
	/**
	 * Holds one of the TYPE_ codes once getInstance or putProperties has run. checkEventR switches
	 * on it.
	 */
	protected int	                      m_attribute      = 0;


	/**
	 * Instances come only from getInstance, getFakeFilter or subclasses.
	 */
	protected ForwardFilter() {}

	/**
	 * Stands for a filter number that no filter has (any more), so the lists naming it still show
	 * the number.
	 */
	public static ForwardFilter getFakeFilter(int number) {
		Properties p = new Properties();
		p.setProperty(FILTER_NUMBER, "" + number);
		p.setProperty(NAME, "unknown filter");
		p.setProperty(ATTRIBUTE, TEXT);
		p.setProperty(PATTERNB, "<*>");
		return getInstance(p);
	}

	/**
	 * Constructs a Filter from given properties.
	 * 
	 */
	public static ForwardFilter getInstance(Properties prop) {
		ForwardFilter ff = new ForwardFilter();
		ff.m_name = prop.getProperty(NAME, "not specified");
		ff.m_description = prop.getProperty(DESCR, "");
		String attribute = prop.getProperty(ATTRIBUTE);
		if (attribute == null) {
			throw new RuntimeException("Required attribute " + ATTRIBUTE + " not found");
		}
		// getAttributeNumber returns 0 for any name it does not know, so an unsupported ATTRIBUTE
		// is rejected here rather than producing a filter that checkEventR could never match.
		ff.m_attribute = getAttributeNumber(attribute);
		if (ff.m_attribute == 0) {
			throw new RuntimeException("Value of " + ATTRIBUTE + " not supported. Value=" + attribute);
		}
		
		// Node-group and agent-ID filters are built entirely by their subclass factories from the
		// same Properties. The name and description set above on ff are then discarded.
		if (ff.m_attribute  == TYPE_NODEGROUP) {
			return NodeGroupForwardFilter.getInstance(prop);
		} else if (ff.m_attribute == TYPE_AGENTID) {
			return AgentIDForwardFilter.getInstance(prop);
		}
		
		// Any Throwable from PatternB.getPattern is rethrown as a RuntimeException that names the
		// filter. The original cause is not attached.
		try {
			String pattern    = prop.getProperty(PATTERNB);
			ff.m_pattern = PatternB.getPattern(pattern);
		}
		catch (Throwable e) {
			throw new RuntimeException("PATTERN is invalid for the ForwardFilter " + ff.m_name);
		}
		try {
			// A missing FILTER_NUMBER makes Integer.valueOf(null) throw NumberFormatException, as
			// non-numeric text does. Both end in the RuntimeException below, so no filter is
			// returned without a number.
			ff.m_number = Integer.valueOf(prop.getProperty(FILTER_NUMBER));
			return ff;
		}
		catch (Throwable e) {
			throw new RuntimeException("FILTER_NUMBER is invalid for the ForwardFilter " + ff.m_name);
		}

	}

	public Integer getNumber() {
		return m_number;
	}

	public String getName() {
		return m_name;
	}

	public int getType() {
		return m_attribute;
	}

	
	public PatternMatchResult check(String text) {
		if(text == null) {
			return PatternMatchResult.FALSE;
		}
		// A null result from the matcher becomes FALSE, so callers never receive null.
		PatternMatchResult matchesR = PatternMatcherThread.match(m_pattern, text);
		return  (matchesR == null ? PatternMatchResult.FALSE : matchesR);
	}
	
	/**
	 * Runs the pattern on every value in map iteration order. It returns the first non-null result
	 * whose key starts with "CA"; results for other keys are computed but ignored. A null or empty
	 * map gives FALSE.
	 */
	public PatternMatchResult check(Map<String, String> customAttributes) {
		if(customAttributes == null) {
			return PatternMatchResult.FALSE;
		}
		Iterator<Map.Entry<String,String>> it = customAttributes.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String,String> en = it.next();
			PatternMatchResult matchesR = PatternMatcherThread.match(m_pattern, en.getValue());
			if(en.getKey().startsWith("CA") && matchesR != null){
				return matchesR;
			}
		}
		return PatternMatchResult.FALSE;
	}


	/**
	 * Transforms a string to int representing the attribute.
	 * 
	 */
	public static int getAttributeNumber(String attrName) {
		// Case-insensitive except in the CA-number branch. Both HOST and its alias NODE give
		// TYPE_HOST. The caller must not pass null, because the first call is made on attrName.
		if (attrName.equalsIgnoreCase(APPLICATION)) {
			return TYPE_APP;
		}
		else if (attrName.equalsIgnoreCase(MSGGRP)) {
			return TYPE_GRP;
		}
		else if (attrName.equalsIgnoreCase(OBJECT)) {
			return TYPE_OBJ;
		}
		else if (attrName.equalsIgnoreCase(NODE)) {
			return TYPE_HOST;
		}
		else if (attrName.equalsIgnoreCase(NODE_ALIAS)) {
			return TYPE_HOST;
		}		
		else if (attrName.equalsIgnoreCase(SERVICE)) {
			return TYPE_SERVICE;
		}
		else if (attrName.equalsIgnoreCase(CA)) {
			return TYPE_CA;
		}
		else if (attrName.startsWith("CA")) {
			try {
				int pos = Integer.parseInt(attrName.substring(2));
				if (pos >= 1 && pos <= 15) {
					pos += 5;
					return pos;
				}
			}
			catch (Throwable e) {
			}
		}
		else if (attrName.equalsIgnoreCase(NODEGROUP)) {
			return TYPE_NODEGROUP;
		}
		else if (attrName.equalsIgnoreCase(SOURCE)) {
			return TYPE_SOURCE;
		}
		else if (attrName.equalsIgnoreCase(TEXT)) {
			return TYPE_TEXT;
		}
		else if (attrName.equalsIgnoreCase(SEVERITY)) {
			return TYPE_SEVERITY;
		}
		else if (attrName.equalsIgnoreCase(KEY)) {
			return TYPE_KEY;
		}
		else if (attrName.equalsIgnoreCase(AGENTID)) {
			return TYPE_AGENTID;
		}
		else if (attrName.equalsIgnoreCase(AGENTHOST)) {
			return TYPE_AGENTHOST;
		}
		else if (attrName.equalsIgnoreCase(SLAVE_SERVER)) {
			return TYPE_SLAVE;
		}

		return 0;
	}

	/**
	 * Transforms int number representing an attribute to String.
	 * 
	 */
	public static String getAttributeName(int number) {
		// Returns null for any code without a name, including 0. TYPE_HOST always comes back as
		// "HOST", never as the "NODE" alias.
		switch (number) {
			case TYPE_APP:
				return APPLICATION;
			case TYPE_GRP:
				return MSGGRP;
			case TYPE_OBJ:
				return OBJECT;
			case TYPE_HOST:
				return NODE;
			case TYPE_SERVICE:
				return SERVICE;
				
			case TYPE_NODEGROUP:
				return NODEGROUP;
			case TYPE_SOURCE:
				return SOURCE;
			case TYPE_TEXT:
				return TEXT;
			case TYPE_SEVERITY:
				return SEVERITY;
			case TYPE_KEY:
				return KEY;
			case TYPE_CA:
				return CA;
			case TYPE_AGENTID:
				return AGENTID;
			case TYPE_AGENTHOST:
				return AGENTHOST;
			case TYPE_SLAVE:
				return SLAVE_SERVER;
				
			case TYPE_CA1:
				return "CA1";
			case TYPE_CA2:
				return "CA2";
			case TYPE_CA3:
				return "CA3";
			case TYPE_CA4:
				return "CA4";
			case TYPE_CA5:
				return "CA5";
			case TYPE_CA6:
				return "CA6";
			case TYPE_CA7:
				return "CA7";
			case TYPE_CA8:
				return "CA8";
			case TYPE_CA9:
				return "CA9";
			case TYPE_CA10:
				return "CA10";
			case TYPE_CA11:
				return "CA11";
			case TYPE_CA12:
				return "CA12";
			case TYPE_CA13:
				return "CA13";
			case TYPE_CA14:
				return "CA14";
			case TYPE_CA15:
				return "CA15";
		}
		return null;
	}

	/**
	 * Return this filter as a Properties object.
	 * 
	 */
	public Properties getProperties() {
		// Output can be read back by getInstance. m_name and m_description must not be null here,
		// because Properties.setProperty throws on null values.
		Properties p = new Properties();
		p.setProperty(FILTER_NUMBER, "" + m_number);
		p.setProperty(NAME, m_name);
		p.setProperty(DESCR, m_description);
		p.setProperty(ATTRIBUTE, getAttributeName(m_attribute));
		p.setProperty(PATTERNB, m_pattern.getOvPattern());
		return p;
	}

	/**
	 * Replaces name, description, type and pattern in place but keeps m_number, so equals and
	 * hashCode identity do not change. Unlike getInstance, it applies no defaults for NAME or
	 * DESCRIPTION and does not delegate to the subclass factories.
	 */
	public void putProperties(Properties p) {
		m_name = p.getProperty(NAME);
		m_description = p.getProperty(DESCR);
		String attribute = p.getProperty(ATTRIBUTE);
		if (attribute == null) {
			throw new RuntimeException("Required attribute " + ATTRIBUTE + " not found");
		}
		m_attribute = getAttributeNumber(attribute);
		if (m_attribute == 0) {
			throw new RuntimeException("Value of " + ATTRIBUTE + " not supported. Value=" + attribute);
		}
		
		try {
			String pattern    = p.getProperty(PATTERNB);
			m_pattern = PatternB.getPattern(pattern);
		}
		catch (Throwable e) {
			throw new RuntimeException("PATTERN is invalid for the ForwardFilter " + m_name);
		}
	}

	public boolean equals(Object obj) {
		if (obj == null || (obj instanceof ForwardFilter == false)) {
			return false;
		}
		// Only the filter number counts, so two filters with different patterns but the same
		// number are equal.
		return m_number.intValue() == ((ForwardFilter)obj).m_number.intValue();
	}

	public int hashCode() {
		return m_number;
	}

	public boolean checkEvent(SEvent se) {
		return checkEventR(se).isMatch();
	}
		
	/**
	 * Starts as FALSE, so a type code with no case below yields no match.
	 */
	public PatternMatchResult checkEventR(SEvent se) {
		PatternMatchResult isMatched = PatternMatchResult.FALSE;
		switch (m_attribute) {
			case TYPE_APP:
				isMatched = check(se.getApplication());
				break;
			case TYPE_GRP:
				isMatched = check(se.getGroup());
				break;
			case TYPE_OBJ:
				isMatched = check(se.getObject());
				break;
			case TYPE_HOST:
				isMatched = check(se.getNode());
				break;
			case TYPE_SERVICE:
				isMatched = check(se.getService());
				break;
			case TYPE_SOURCE:
				isMatched = check(se.getSource());
				break;
			case TYPE_TEXT:
				isMatched = check(se.getText());
				break;
			case TYPE_SEVERITY:
				isMatched = check(se.getSeverity());
				break;
			case TYPE_KEY:
				isMatched = check(se.getKeyConfigured());
				break;
			case TYPE_AGENTHOST:
				isMatched = check(se.getAgentNode());
				break;
			default:
				// A plain SEvent has no custom attributes, server or T1 field. For those type
				// codes the result stays FALSE.
				if (se instanceof SEventFwd == false) {
					break;
				}
				SEventFwd sef = (SEventFwd)se;
				switch (m_attribute) {
					case TYPE_CA1:
						isMatched = check(sef.getCA1());
						break;
					case TYPE_CA2:
						isMatched = check(sef.getCA2());
						break;
					case TYPE_CA3:
						isMatched = check(sef.getCA3());
						break;
					case TYPE_CA4:
						isMatched = check(sef.getCA4());
						break;
					case TYPE_CA5:
						isMatched = check(sef.getCA5());
						break;
					case TYPE_CA6:
						isMatched = check(sef.getCA6());
						break;
					case TYPE_CA7:
						isMatched = check(sef.getCA7());
						break;
					case TYPE_CA8:
						isMatched = check(sef.getCA8());
						break;
					case TYPE_CA9:
						isMatched = check(sef.getCA9());
						break;
					case TYPE_CA10:
						isMatched = check(sef.getCA10());
						break;
					case TYPE_CA11:
						isMatched = check(sef.getCA11());
						break;
					case TYPE_CA12:
						isMatched = check(sef.getCA12());
						break;
					case TYPE_CA13:
						isMatched = check(sef.getCA13());
						break;
					case TYPE_CA14:
						isMatched = check(sef.getCA14());
						break;
					case TYPE_CA15:
						isMatched = check(sef.getCA15());
						break;
						
					case TYPE_CA:
						// TYPE_CA tests the whole custom-attribute map through check(Map) instead
						// of one numbered attribute.
						isMatched = check(sef.m_CustomAttributes);
						break;
						
					case TYPE_SLAVE:
						isMatched = check(sef.getSrv());
						break;
						
					// AGENTID and NODEGROUP codes both test the event's T1 value.
					case TYPE_AGENTID:
						isMatched = check(sef.getT1());
						break;
					case TYPE_NODEGROUP:
						isMatched = check(sef.getT1());
						break;
				}
		}
		return isMatched;
	}

	public String toString() {
		return m_name;
	}

	/**
	 * Returns the same text that getProperties stores under PATTERN.
	 */
	public String getPatternB() {
		return m_pattern.getOvPattern();
	}

	@Override
	public String getID() {
		// The number as text, or null if m_number was set to null.
		return (m_number == null ? null : m_number.toString());
	}	
	
}
