/*
 * Names the performance counter groups and maps each lowercase group key back to its constant
 * through a lookup table built once, when the class loads.
 */
package com.britevio.esxi.types;

import java.util.EnumSet;
import java.util.HashMap;

/**
 * CLUSTER("cluster"), CPU("cpu"), MEMORY("mem"),
 * DISK("disk"), NETWORK("net"), DATASTROE("datastore"),
 * MANAGEMENT_AGENT("managementAgent"), RESCPU("rescpu"), SYS("sys"); 
 */
public enum MonitorGroup {

	CLUSTER("cluster"),
	CPU("cpu"),
	MEMORY("mem"),
	DISK("disk"),
	NETWORK("net"),
	DATASTROE("datastore"),
	MANAGEMENT_AGENT("managementAgent"),
	RESCPU("rescpu"), 
	SYS("sys");
	
	
	private String value; 
	private static final HashMap<String, MonitorGroup> values = new HashMap<>();
	
	static {
		// The table is filled here rather than in the constructor because static fields are not
		// yet initialized while the enum constants are being built.
		for (final MonitorGroup gr :  EnumSet.allOf(MonitorGroup.class)) {
			values.put(gr.getValue(), gr);
		} 
	}
	
	/**
	 * Looks up by key, not by constant name: get("mem") returns MEMORY, while get("MEMORY") or any
	 * unknown key returns null.
	 */
	public static MonitorGroup get(final String name) {
		return values.get(name);
	}
	
	private MonitorGroup(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
	@Override
	public String toString() {
		return value;
	}
}
