package com.britevio.esxi.types;

/**
 * Message severities; getValue is the severity text the agent takes.
 */
public enum Severity {

	NORMAL ("normal"),
	CRITICAL ("critical");
	
	private final String value;
	
	private Severity(String value) {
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
