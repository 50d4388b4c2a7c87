/*
 * Holds one performance record and renders it as a single text line. The record is a class name, a
 * time and an ordered map of typed field values, and PerfValue gives each field its name, type,
 * length and value. toString writes the field descriptors, then the time, a fixed tag, the class
 * name and finally the values, all in the map's insertion order.
 */
package com.dalsano.netty.service.events;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class PerfAgt {

	public static class PerfValue {
		private String fieldName;
		private String type;
		private int length;
		private String value;
		
		public PerfValue() {
		}
		
		public PerfValue(String fieldName, String type, int length, String value) {
			this.fieldName = fieldName;
			this.type = type;
			this.length = length;
			this.value = value;
		}
		
		public String getFieldName() {
			return fieldName;
		}
		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
		public int getLength() {
			return length;
		}
		public void setLength(int length) {
			this.length = length;
		}
		
		public String getFieldAndTypeAsString() {
			return getFieldName() + "/*" + getType() + "|" + getLength() + "*/";
		}
	}
	
	public static final String TYPE_VARCHAR = "VARCHAR";
	public static final String TYPE_DOUBLE = "DOUBLE";
	public static final String TYPE_BIGINT = "BIGINT";
	public static final String TIME = "_TIME"; 
	public static final String TIME_AS_FIELD = TIME + "/*" + TYPE_BIGINT + "|" + 20 + "*/";
	
	private final String perfClassName;
	private final long time;
	/**
	 * LinkedHashMap keeps insertion order, so the descriptor list and the value list come out in
	 * the same order and line up.
	 */
	private final Map<String, PerfValue> recordSet = new LinkedHashMap<String, PerfValue>();
	
	public PerfAgt(String className, long time) {
		perfClassName = className;
		this.time = time;
	}
	public String getPerfClassName() {
		return perfClassName;
	}
	public long getTime() {
		return time;
	}
	public Map<String, PerfValue> getRecordSet() {
		return recordSet;
	}

	/**
	 * Generates line protocol.
	 * @return one line of line protocol
	 */
	public String toString() {
		
		// An empty record set yields null rather than a string.
		if  (recordSet == null || recordSet.isEmpty()) return null;

		StringBuilder sb = new StringBuilder();
		sb.append(TIME_AS_FIELD).append(',');
		
		Iterator<PerfValue> it = recordSet.values().iterator();
		
		while(it.hasNext()) {
			PerfValue pv = it.next();
			sb.append(pv.getFieldAndTypeAsString());
			// Commas go only between descriptors, never after the last one.
			if (it.hasNext()) {
				sb.append(',');
			}
		}
		sb.append(" ");
		sb.append(getTime());
		sb.append(" ");
		sb.append("\"IPerfMetric\"");
		sb.append(" ");
		sb.append(getPerfClassName());
		
		
		for (PerfValue pv : recordSet.values()) {
			// Reads the type field directly. Only VARCHAR values are wrapped in double quotes, and
			// every other type, such as DOUBLE or BIGINT, is written bare.
			if (TYPE_VARCHAR.equals(pv.type)) {
				sb.append(" \"").append(pv.getValue()).append("\"");
			} else {
				sb.append(" ").append(pv.getValue());
			}
		}
		
		return sb.toString();
	}
}
