/*
 * Holds one WMI property's settings: its WMI name, an optional monitor name, its conversion type,
 * and whether it appears in the performance row and under which column name.
 */
package com.britevio.dcom;

public class WMIField {

	/**
	 * WMIClass reports gauge values as read. Every other type is handled as a raw counter turned
	 * into a per-second rate.
	 */
	public final static int TYPE_GAUGE = 0;
	public final static int TYPE_COUNTER = 1;
	public final static int TYPE_RAW_BPS = 2;
	public final static int TYPE_RAW_KBPS = 3;
	public final static int TYPE_RAW_SEC = 4;

	private  String m_name = null;
	private  String m_monname = null;
	private  String m_perfname = null;
	private boolean m_isPerf = false;  
	private int m_type = TYPE_GAUGE;

	public WMIField (final String wminame, final String monitorName, int type, boolean isPerf, final String perfName) {
		m_name = wminame;
		m_monname = monitorName;
		m_type = type;
		m_isPerf = isPerf;
		// Without a performance name, the WMI name with non-word characters removed is used.
		if (perfName == null) {
			m_perfname = wminame.replaceAll("[\\W]","");
		}
		else {
			m_perfname = perfName;
		}
	}

	public String getWmiName (){
		return m_name;
	}

	public boolean isPerf() {
		return m_isPerf;
	}

	public String getMonitorName() {
		return m_monname;
	}

	public String getPerfName() {
		return m_perfname;
	}

	public int getType() {
		return m_type;
	}
}
