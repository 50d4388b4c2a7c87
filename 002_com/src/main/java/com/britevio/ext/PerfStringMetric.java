/*
 * Carries one named text metric typed VARCHAR. The constructor rejects a null name and uses the
 * column length if positive, else 255. A null or empty value becomes "-" and is cut to that
 * length, and getValue returns it in double quotes.
 */
package com.britevio.ext;

public class PerfStringMetric implements IPerfMetric {
	protected String m_name = null;
	protected int m_length = 255;
	protected String m_value = null;

	public PerfStringMetric(String fieldname, String value) {
		this(fieldname, 255, value);
	}

	public PerfStringMetric(String fieldname, int fieldLength, String value) {
		if (fieldname == null) {
			throw new RuntimeException("Invalid performance metric. Name can not be null.");
		}
		m_name = fieldname;
		if (fieldLength > 0) {
			m_length = fieldLength;
		}
		if (value == null || value.length() == 0) {
			value = "-";
		}
		if (value.length() > m_length) {
			value = value.substring(0, m_length);
		}
		m_value = value;
	}

	@Override
	public int getLength() {
		return m_length;
	}

	@Override
	public String getName() {
		return m_name;
	}

	@Override
	public String getType() {
		return "VARCHAR";
	}

	@Override
	public java.lang.Object getValue() {
		return "\"" + m_value + "\"";
	}

}
