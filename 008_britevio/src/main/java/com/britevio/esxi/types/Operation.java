/*
 * Lists the operations the tool can run and resolves a lowercase operation name such as "list_vms"
 * to its constant through a table built at class load.
 */
package com.britevio.esxi.types;

import java.util.EnumSet;
import java.util.HashMap;

public enum Operation {

	LISTVMS ("list_vms"),
	LISTHOSTS ("list_hosts"), 
	VMSUMMARY ("vmsummary"),
	MONITOR ("monitor"), 
	PERFORMANCE_INFO ("perf_info"),
	CLUSTER_INFO ("cluster_info");
	
	private final static HashMap<String, Operation> values = new HashMap<>();
	
	static {
		for (Operation type :  EnumSet.allOf(Operation.class)) {
			values.put(type.toString(), type);
		} 
	}
	
	private final String value;
	
	private Operation(String value) {
		this.value = value;
	}
	
	/**
	 * Returns null for any name not in the table, including constant names such as "LISTVMS".
	 */
	public static Operation get(String name) {
		return values.get(name);
	}
	
	public String getValue() {
		return value;
	}
	
	@Override
	public String toString() {
		return this.value;
	}
}
