/*
 * Holds one named double value for a performance row, with the column type DOUBLE.
 */
package com.britevio.ext;

/**
 * Metric of type DOUBLE.
 */
public class PerfDoubleMetric implements IPerfMetric {
	protected String m_name = null;
	protected Double m_value = null;

	public PerfDoubleMetric(String fieldname, double value) {
		m_name = fieldname;
		m_value = value;
	}

	@Override
	public int getLength() {
		// Zero: DOUBLE takes no length, and DDFTable.normalizeFields writes none for it.
		return 0;
	}

	@Override
	public String getName() {
		return m_name;
	}

	@Override
	public String getType() {
		return "DOUBLE";
	}

	@Override
	public java.lang.Object getValue() {
		return m_value;
	}

}
