package com.britevio.shared;

/**
 * A pattern match that did not finish within its time limit.
 */
public class PatternMatchTimeout extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** the text was matched against a text (message text or monitor object) filter */
	public static final int TEXT = 1;
	/** the text was matched against another filter (node, application, group, ...) */
	public static final int OTHER = 2;
	/** the text was matched against a variable filter */
	public static final int VFILTER = 3;

	public final String m_pattern;
	public final String m_text;

	public PatternMatchTimeout(String pattern, String text, int type) {
		super("Pattern match timed out (filter type " + type + "): " + pattern);
		m_pattern = pattern;
		m_text = text;
	}
}
