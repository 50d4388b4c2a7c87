/*
 * Enumerates the command-line option names. Each constant carries the lowercase name used on the
 * command line, which getValue and toString both return, so USERNAME prints as "user".
 */
package com.britevio.esxi.types;

public enum CLIOpts {

	USERNAME("user"),
	PASSWORD("password"), 
	URL("url"), 
	IGNORECERT("ignorecert"), 
	HOSTNAME("hostname"), 
	ENTITY_NAME("entity_name"), 
	ENTITY_TYPE("entity_type"), 
	ALL_INSTANCES("all_instances"), 
	PRINT_REFRESH_RATE("print_refresh_rate"),
	OPERATION("operation"), 
	MONITOR_NAME("monitor_name"), 
	MONITOR_TYPE("monitor_type"); 
	

	private String value;
	
	private CLIOpts(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
	
	@Override
	public String toString() {
		return this.value;
	}
}
