/*
 * Lists message field names. Each constant's string, returned by getValue and toString, matches
 * its constant name except COMPSOITE, whose value is "COMPOSITE".
 */
package com.britevio.esxi.types;

public enum MessageOptions {

	UNIT ("UNIT"), 
	SAMPLETIME ("SAMPLETIME"),
	COMPSOITE ("COMPOSITE"),
	USER ("USER"),
	URL ("URL"),
	ENTITY("ENTITY"),
	METRIC_KEY("METRIC_KEY"),
	HOST_SYSTEM("HOST_SYSTEM"),
	POLICY_NAME("POLICY_NAME");
	
	private String value;
	
	private MessageOptions(String value) {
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
