package com.britevio.shared.pg;

/**
 * Permission flag of a power group item, written as its first character in the item text
 * (see PGItem).
 */
public enum PGEntityPermissionFlag {
	ENFORCE("+"),
	RESTRICT("-"),
	EXCLUSIVE("!"),
	FILTER("?");

	private final String m_char;

	PGEntityPermissionFlag( String c ) {
		m_char = c;
	}

	public String getChar() {
		return m_char;
	}

	/**
	 * Returns the flag written as the given character, or null for an unknown one.
	 */
	public static PGEntityPermissionFlag getEnum( String c ) {
		for( PGEntityPermissionFlag f : values() ) {
			if( f.m_char.equals( c ) ) return f;
		}
		return null;
	}
}
