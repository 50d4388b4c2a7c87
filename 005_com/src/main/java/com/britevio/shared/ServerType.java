/*
 * Lists the server kinds, each carrying a string equal to its constant name, which toString and
 * equalsName use.
 */
package com.britevio.shared;

public enum ServerType {

	STANDARD("STANDARD"),
	AGENT_ROUTER("AGENT_ROUTER"),
	SLAVE("SLAVE"),
	BACKUP("BACKUP");
	
	private final String type;

	private ServerType(String type) {
		this.type = type;
	}

	public boolean equalsName(String otherName) {
		return type.equals(otherName);
	}

	@Override
	public String toString() {
		return type;
	}

	/**
	 * Matches name() exactly and case-sensitively; null or unknown text falls back to STANDARD
	 * instead of failing.
	 */
	public static ServerType fromString(String type) {
		for (ServerType st : ServerType.values()) {
			if (st.name().equals(type)) {
				return st;
			}
		}
		return STANDARD;
	}

}
