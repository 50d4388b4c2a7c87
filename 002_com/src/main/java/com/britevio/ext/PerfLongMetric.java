/*
 * Holds one named long value for a performance row, with the column type BIGINT.
 */
package com.britevio.ext;

/**
 * Metric of type BIGINT.
 */
public class PerfLongMetric implements IPerfMetric {
	protected String m_name = null;
	protected Long m_value = null;

	public PerfLongMetric(String fieldname, long value) {
		m_name = fieldname;
		m_value = value;
	}

	@Override
	public int getLength() {
		// Twenty characters hold any long in decimal, including the sign of Long.MIN_VALUE.
		return 20;
	}

	@Override
	public String getName() {
		return m_name;
	}

	@Override
	public String getType() {
		return "BIGINT";
	}

	@Override
	public java.lang.Object getValue() {
		return m_value;
	}

}
