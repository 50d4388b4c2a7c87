/*
 * Collects submitted monitor values per object and renders them as text lines. Each submit stores
 * the value, monitor name and options under the object and appends the object to an ordered list;
 * later submits for the same object replace the stored values. toResult turns each listed object
 * into one line, so an object submitted twice yields two identical lines with its latest data.
 */
package com.britevio.esxi.monitor;

import com.britevio.ext.IMonitorSubmitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MonitorSubmitter implementation that collects values per object
 */
public class MultiColMonSubmitter implements IMonitorSubmitter {

	private static final Logger logger = LoggerFactory.getLogger(MultiColMonSubmitter.class);

	private final Map<String, Double> m_values = new HashMap<String, Double>();
	private final Map<String, String> m_monitors = new HashMap<String, String>();
	private final Map<String, HashMap<Object, Object>> m_optionsPerObj = new HashMap<String, HashMap<Object, Object>>();
	private final List<String> m_objects = new ArrayList<String>();
	
	/**
	 * Line prefix, for example object "esx01:web1:tools", monitor "ToolsMon" and value 2.0 give
	 * "object=esx01:web1:tools;metric=ToolsMon;value=2.0".
	 */
	private static final String format = "object=%s;metric=%s;value=%s";
	

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void submitMonitorValue(String monitor, double value, String object, HashMap options) {
		// Submits with a null object are dropped entirely and never appear in the result.
		if (object != null) {
			m_values.put(object, value);
			m_monitors.put(object, monitor);
			// The options map passed in is stored as is and may be null.
			m_optionsPerObj.put(object, options);
			m_objects.add(object);
		}
	}

	/**
	 * Each line is the prefix, then ";key=value" per option, then ";" and the optional info,
	 * ending in a newline.
	 */
	public String toResult(String optionalInfo) {
		StringBuilder result = new StringBuilder();
		for (String obj : m_objects) {
			Double val = m_values.get(obj);
			String mon = m_monitors.get(obj);
			HashMap<Object, Object> opts = m_optionsPerObj.get(obj);
			// Fallback labels only apply when a value was stored as null, such as a null monitor
			// name; the stored value is boxed, so it prints as, say, "3.0".
			String submitOneMetric = String.format(format, obj != null ? obj : "NULL-obj", 
					mon != null ? mon : "NULL-mon", 
					val != null ? val : "NULL-val");
			result.append(submitOneMetric);		
			logger.debug("Pre-Submit: " +  submitOneMetric);			
			if (opts != null) {
				Set<Object> keys = opts.keySet();
				if (keys != null) {
					for (Object key : keys) {
						result.append(";");
						result.append(key);
						result.append("=");
						result.append(opts.get(key));
					}

					// The optional info is appended only for objects that were submitted with a
					// non-null options map.
					if (optionalInfo != null) {
					    result.append(";");					    
						result.append(optionalInfo);
		            }
				}
			}
			result.append("\n");
		}
		return result.toString();
	}
}
