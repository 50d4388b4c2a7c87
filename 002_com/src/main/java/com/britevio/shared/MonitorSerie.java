/*
 * Keeps a bounded, newest-first series of timed values for one policy, one object and an optional
 * host. add puts each value at index 0 and drops the oldest ones past maxSize, so getLatestValue
 * and getOldestValue read the two ends of the list. toJson writes values oldest first, and create
 * rebuilds a series by adding them in array order, which restores newest-first order. compact
 * thins runs of repeated values, and getSummary reports time and value ranges.
 */
package com.britevio.shared;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MonitorSerie {
	public static final String NOVALUE = "NoValue";
	public static final String JSON_DATA = "data";
	public static final String JSON_VALUE = "v";
	public static final String JSON_TIME = "t";
	public static final String JSON_HOST = "host";
	public static final String JSON_OBJECT = "obj";
	public static final String JSON_POLICY = "pol";
	public static final int MAX_DEFAULT = 300;
	public static final String CONC = "@@";
	private String policyName = null;
	private String object = null;
	private String host = null;
	private String key = null;
	/**
	 * Index 0 is the newest entry; add trims the list to maxSize.
	 */
	private List<TimeValue> values = new LinkedList<TimeValue>();
	private int maxSize = MAX_DEFAULT;

	public MonitorSerie(final String policyName, final String object) {
		// Policy and object are never null, because null becomes an empty string; only host may
		// stay null.
		this.policyName = policyName == null ? "" : policyName.intern();
		this.object = object == null ? "" : object.intern();
	}
	
	public MonitorSerie(final String policyName, final String object, int maxSize) {
		this(policyName, object);
		this.maxSize = maxSize;
	}

	/**
	 * @param policyName
	 * @param object
	 * @param host
	 */
	public MonitorSerie(final String policyName, final String object, final String host) {
		this(policyName, object);
		if(host != null) {
			this.host = host.intern();
		}
	}

	public MonitorSerie(final String policyName, final String object, final String host, int maxSize) {
		this(policyName, object, host);
		this.maxSize = maxSize;
	}

	public MonitorSerie add(double value, long time) {
		values.add(0, new TimeValue(time, value));
		// A maxSize of 0 leaves the list empty after every add; lowering it with setMaxSize trims
		// the list only on the next add.
		while(values.size() > maxSize) {
			values.remove(values.size()-1);
		}
		return this;
	}
	
	public MonitorSerie clear() {
		values.clear();
		return this;
	}
	
	public String getPolicyName() {
		return policyName;
	}

	public String getObject() {
		return object;
	}


	public String getHost() {
		return host;
	}
	
	public String getKey() {
		// Built on the first call and cached; host is set only in constructors, so the key stays
		// current, e.g. p@@o without a host and p@@o@@h with one.
		if(key == null) {
			key = getPolicyName() + CONC + getObject();
			if (host != null) {
				key = key + CONC + getHost();
			}
		}
		return key;
	}
	
	public TimeValue getLatestValue() {
		return values.isEmpty() ? null : values.get(0);
	}

	public TimeValue getOldestValue() {
		int pos = values.size()-1; 
		return  pos < 0 ? null : values.get(pos);
	}

	public int size() {
		return values.size();
	}
	public String getLatestValueAsString() {
		// The non-null case uses TimeValue.toString, which gives date=value in the default time
		// zone.
		return getLatestValue() == null ? NOVALUE : "" + getLatestValue();
	}
	
	public void setMaxSize(int size) {
		this.maxSize = size;
	}

	public List<TimeValue> getValues() {
		// Returns the live list, so changes made through it bypass the maxSize trim in add.
		return values;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getKey());
		Iterator<TimeValue> it = values.iterator();
		while(it.hasNext()){
			TimeValue tv = it.next();
			sb.append(' ').append(tv.toString());
			if (it.hasNext()){
				sb.append(',');
			}
		}
		return sb.toString();
	}
	
	public JsonElement toJson() {
		JsonObject top = new JsonObject();
		top.addProperty(JSON_POLICY, getPolicyName());
		top.addProperty(JSON_OBJECT, getObject());
		// A null host is written as an empty string, and create reads it back as that empty
		// string, not null, so a round trip changes getKey from p@@o to p@@o@@.
		top.addProperty(JSON_HOST, getHost()==null ? "" : getHost());
		JsonArray jso = new JsonArray();
		// Works on a reversed copy so that the series itself stays newest-first.
		List<TimeValue> data = new ArrayList<TimeValue>(values);
		Collections.reverse(data); // newest come latest
		Iterator<TimeValue> it = data.iterator(); 
		while (it.hasNext()){
			TimeValue tv = it.next();
			JsonObject serieElement = new JsonObject();
			JsonPrimitive time = new JsonPrimitive(tv.getTime());
			JsonPrimitive value = new JsonPrimitive(tv.getValue());
			serieElement.add(JSON_TIME, time);
			serieElement.add(JSON_VALUE, value);
			jso.add(serieElement);
		}
		top.add(JSON_DATA, jso);
		return top;
	}
	
	public static MonitorSerie create(JsonElement element) {
		JsonObject jobj = element.getAsJsonObject();
		String policyName = jobj.get(JSON_POLICY).getAsString();
		String object = jobj.get(JSON_OBJECT).getAsString();
		String host = jobj.get(JSON_HOST).getAsString();
		// The rebuilt series uses the default maxSize of 300, so only the last 300 entries added
		// are kept.
		MonitorSerie ms = new MonitorSerie(policyName, object, host);
		JsonArray data = jobj.getAsJsonArray(JSON_DATA);
		// Each entry is added at index 0, so the last array element becomes the newest; elements
		// that are not objects are skipped.
		for(JsonElement o : data) {
			if (o instanceof JsonObject) {
				JsonObject dataElement = (JsonObject) o;
				long time = dataElement.getAsJsonPrimitive(JSON_TIME).getAsLong();
				double value = dataElement.getAsJsonPrimitive(JSON_VALUE).getAsDouble();
				ms.add(value, time);
			}
		}
		return ms;
	}
	
	public void compact() {
		// Walking from newest to oldest, each repeat of the current value is marked; when a
		// different value ends a run, the last marked entry is unmarked, so a run keeps its newest
		// and oldest entries. E.g. values 5,5,5,5,7 become 5,5,7, while a run at the oldest end,
		// as in 7,5,5,5, keeps only its newest entry and becomes 7,5. removeAll matches by
		// TimeValue.equals, so any entry with the same time and value as a marked one is removed
		// too.
		Double currentValue = null;
		List<TimeValue> toRemove = new LinkedList<>();
		int count = 0;
		for (TimeValue tv : values){
			if (currentValue == null ) {
				currentValue = tv.getValue();
			} else {
				if (Double.compare(currentValue, tv.getValue()) == 0) {
					++count;
					toRemove.add(tv);
				}
				else {
					if (count > 0){
						toRemove.remove(toRemove.size()-1);
					}
					count = 0;
					currentValue = tv.getValue();
				}
			}
		}
		values.removeAll(toRemove);
	}
	
	/*
	 * return summary: minTime maxTime minValue maxValue
	 */
	public Summary getSummary() {
		// Needs at least one value: on an empty series getLatestValue returns null and the next
		// line throws NullPointerException. The times come from the two ends of the list rather
		// than from a scan, so they are those of the newest and oldest entries added, not the
		// largest and smallest.
		Summary summary = new Summary();
		summary.setMaxTime(getLatestValue().getTime());
		summary.setMinTime(getOldestValue().getTime());
		for (TimeValue tv : values){
			double value = tv.getValue();
			if (value > summary.getMaxValue()) {
				summary.setMaxValue(value);
			}
			if (value < summary.getMinValue()) {
				summary.setMinValue(value);
			}
		}
		
		return summary;
	}

	public static class Summary {
		private long minTime = 0l;
		private long maxTime = 0l;
		/**
		 * These start values make the first compared value replace both; a NaN value fails both
		 * comparisons and is never stored.
		 */
		private double minValue = Double.MAX_VALUE;
		private double maxValue = -Double.MAX_VALUE;
		
		public long getMinTime() {
			return minTime;
		}
		
		public void setMinTime(long minTime) {
			this.minTime = minTime;
		}
		
		public long getMaxTime() {
			return maxTime;
		}
		
		public void setMaxTime(long maxTime) {
			this.maxTime = maxTime;
		}
		
		public double getMinValue() {
			return minValue;
		}
		
		public void setMinValue(double minValue) {
			this.minValue = minValue;
		}
		
		public double getMaxValue() {
			return maxValue;
		}
		
		public void setMaxValue(double maxValue) {
			this.maxValue = maxValue;
		}
		
		
	}

	public static class TimeValue {
		final long time;
		final double value;

		public TimeValue(long time, double value) {
			this.time = time;
			this.value = value;
		}

		public long getTime() {
			return time;
		}

		public double getValue() {
			return value;
		}

		@Override
		public int hashCode() {
			// Truncates time to int; equal objects have equal times, so they still get equal
			// hashes.
			return (int) time;
		}

		@Override
		public boolean equals(Object obj) {
			if ((obj != null) && (obj instanceof TimeValue)) {
				TimeValue ts = (TimeValue) obj;
				// Compares values with ==, so a NaN entry never equals anything, itself included,
				// and 0.0 equals -0.0.
				return time == ts.time && value == ts.value;
			}
			return false;
		}
		
		@Override
		public String toString() {
			// Formats in the JVM default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return sdf.format(new Date(time)) + "=" + value;
		}

	}
}
