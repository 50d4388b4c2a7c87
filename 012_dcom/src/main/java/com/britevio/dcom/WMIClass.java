/*
 * Describes one WMI class read from a Windows host: its fields, optional instance masks per field,
 * and the last raw value of each counter. processInstance takes one instance's property values and
 * turns counters into per-second rates against the previous sample. It then sends values that have
 * a monitor name to the parent's monitor submitter and builds a performance row. isInstanceMatches
 * applies the masks stored by addInstance to decide which instances are reported.
 */
package com.britevio.dcom;

import com.britevio.ext.IPerfMetric;
import com.britevio.ext.PerfDoubleMetric;
import com.britevio.ext.PerfStringMetric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WMIClass {

	/**
	 * Keyed by "wmiName instance" and kept across calls, so a counter's first sample for an
	 * instance yields 0.
	 */
	public Map<String, Double> m_cachedCounters = new HashMap<String, Double>();

	public String m_name = null;
	public String m_perfname = null;
	public boolean m_isPerformanceClass = false; 
	public Map<String, List<String>> m_instances = new HashMap<String, List<String>>();
	public LinkedHashMap<String, WMIField> m_fields = new LinkedHashMap<String, WMIField>();  
	public WinOSPerf m_parent = null;

	public WMIClass (String name, String perfname, WinOSPerf parent) {
		m_name=name;
		if (perfname != null && perfname.length() > 0) {
			// Non-word characters are stripped, so for example "Processor(%)" becomes "Processor".
			m_perfname = perfname.replaceAll("[\\W]", "");
		}
		else {
			m_perfname = m_name.replaceAll("[\\W]","");
		}
		m_parent=parent;
	}

	/**
	 * When any quote is present, the string is split only at commas lying between a closing and an
	 * opening quote, so quoted names may contain commas. For example, "a,b", "c" gives a,b and c.
	 * A new list replaces any earlier masks for the field.
	 */
	public void addInstance(String field, String instances) {
		if (instances != null && instances.length() > 0) {

			String [] arr = (String[]) null;
			if (instances.indexOf('"') == -1) {
				arr = instances.split("\\s*,\\s*");
			}
			else {
				arr = instances.split("(?<=\")\\s*,\\s*(?=\")");
			}
			ArrayList<String> masks = new ArrayList<String>();
			for (int i = 0; i < arr.length; i++) {
				String iname = arr[i];
				if (iname.startsWith("\"")) {
					iname = iname.substring(1);
				}
				if (iname.endsWith("\"")) {
					iname = iname.substring(0, iname.length()-1);
				}
				masks.add(iname);
			}
			if (masks.size() > 0) {
				m_instances.put(field, masks); 
			}
		}
	}

	/**
	 * A single performance field marks the whole class as a performance class. A field with the
	 * same WMI name replaces the earlier one.
	 */
	public void addField (WMIField field) {
		if (field.isPerf()) {
			m_isPerformanceClass = true;
		}
		m_fields.put(field.getWmiName(), field);
	}

	public WMIField getField (String name) {
		return m_fields.get(name);
	}

	/**
	 * Removes "Name" from the caller's map, so it is not treated as a field. The row begins with
	 * HOST and INSTANCE ("-" when there is no name). Metric order follows the map's iteration
	 * order, and values that are missing or unparsable stay -1.
	 */
	public ArrayList<IPerfMetric> processInstance (final String host, Map<String, Object> values) {

		ArrayList<IPerfMetric> perf = new ArrayList<IPerfMetric>();
		String instance = (String)values.remove("Name");
		HashMap opts = new HashMap();
		opts.put("host", host);
		opts.put("winhost", host);
		perf.add(new PerfStringMetric("HOST",host));
		perf.add(new PerfStringMetric("INSTANCE",(instance==null ? "-":instance)));
		
		for (Iterator<String> it = values.keySet().iterator(); it.hasNext();) {
			String name = it.next();
			WMIField field = getField(name);
			if (field != null) {
				double valDbl = -1d;
				Object val = values.get(name);
				if (val != null) {
					try {
						valDbl = Double.parseDouble(val.toString());
						// Example: with an interval of 60000 ms, a previous value of 1000 and a
						// current value of 4000 give 3000 / 60 = 50 per second. RAW_BPS then
						// divides by 1048576 and RAW_KBPS by 1024.
						if (field.getType() != WMIField.TYPE_GAUGE) {
							String key = field.getWmiName()+" "+instance;
							Double prev = m_cachedCounters.get(key);
							if (prev == null) {
								m_cachedCounters.put(key, new Double(valDbl));
								valDbl = 0.0;
							}
							else {
								m_cachedCounters.put(key, new Double(valDbl));
								valDbl -= prev.doubleValue();
								valDbl /= (m_parent.m_interval/1000d);
								switch(field.getType()) {
									case WMIField.TYPE_RAW_BPS:
										valDbl /= (1024*1024);
										break;
									case WMIField.TYPE_RAW_KBPS:
										valDbl /= 1024;
										break;
									default:
										break;
								}
							}
						}
					}catch(Throwable e) {}
				}
				boolean instanceMatches = isInstanceMatches(field.getWmiName(), instance);
				if (m_parent.m_monSubmitter != null && field.getMonitorName() != null && instanceMatches) {
					m_parent.m_monSubmitter.submitMonitorValue(field.getMonitorName(), valDbl, instance, opts);
				}
				if (field.isPerf()) {
					// A filtered-out instance keeps its column in the row, with -1 as the value.
					if (!instanceMatches) {
						valDbl = -1;
					}
					perf.add(new PerfDoubleMetric(field.getPerfName(), valDbl));
				}
			}
		}
		// Non-performance classes return null after their monitor values have been sent, so
		// callers must handle null.
		if (!m_isPerformanceClass) {
			perf = null;
		}
		return perf;
	}

	// masks may use '*' at start or end as wildcard; a leading '!' negates the mask
	public boolean isInstanceMatches(String fieldname, String iname) {

		boolean matches = false;

		List<String> masks = m_instances.get(fieldname);
		if (masks == null || masks.size() == 0) {
			matches = true;
		}
		else {
mask_loop:	for (Iterator<String> it = masks.iterator(); it.hasNext();) {
				boolean matched = false;
				boolean negation = false;
				String pattern = it.next();
				if (pattern.startsWith("!")) {
					negation = true;
					pattern = pattern.substring(1);
				}
				String ptrn = pattern.toLowerCase();
				if (iname == null) {
					iname = "";
				}
				if (pattern.startsWith("*")) {
					ptrn = ptrn.substring(1);
					if (pattern.endsWith("*")) {
						ptrn = ptrn.substring(0, ptrn.length()-1);
						matched = iname.toLowerCase().contains(ptrn);
					}
					else {
						matched = iname.toLowerCase().endsWith(ptrn);
					}
				}
				else if (pattern.endsWith("*")) {
					ptrn = ptrn.substring(0, ptrn.length()-1);
					matched = iname.toLowerCase().startsWith(ptrn);
				}
				else {
					matched = pattern.equalsIgnoreCase(iname);
				}
				if (matched) {
					if (negation) {
						break mask_loop;
					}
					else {
						matches = true;
						break mask_loop;
					}
				}
				else if (!it.hasNext() && negation && !matched) {
					matches = true;
				}
			}
		}
		return matches;
	}

	public String getWmiClassName(){
		return m_name;
	}

	public String getPerfClassName() {
		return m_perfname;
	}

}
