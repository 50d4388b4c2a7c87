package com.britevio.shared;

/**
 * Target of a performance value, written "Class.Column.Interval", e.g. "CPU.Load.5m": the
 * performance class, its column (field) and the interval at which the class is submitted.
 */
public class CFI {

	public String m_class = "";
	public String m_filed = "";
	public String m_intervalOrigStr = "";
	/** the interval in seconds, -1 if it doesn't parse */
	public int m_interval = -1;

	/**
	 * Missing parts stay empty; the isValid methods tell whether the parts are usable.
	 */
	public CFI(String cfi) {
		String[] arr = cfi.trim().split("\\.", 3);
		m_class = arr[0];
		if (arr.length > 1)
			m_filed = arr[1];
		if (arr.length > 2)
			m_intervalOrigStr = arr[2];
		m_interval = Interval.parseInterval(m_intervalOrigStr, -1).getIntervalSeconds();
	}

	public boolean isValidClassName() {
		return m_class != null && m_class.matches("\\w+");
	}

	public boolean isValidColumn() {
		return m_filed != null && m_filed.matches("\\w+");
	}

	public boolean isValidInterval() {
		return m_intervalOrigStr != null && Interval.parseInterval(m_intervalOrigStr, -1).getIntervalSeconds() > 0;
	}

	@Override
	public String toString() {
		return m_class + "." + m_filed + "." + m_intervalOrigStr;
	}
}
