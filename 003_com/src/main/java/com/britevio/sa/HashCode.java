/*
 * Compares strings by both String.hashCode and an Adler-32 checksum of their default-charset
 * bytes. hashCode returns only the String hash, which stays consistent with equals.
 */
package com.britevio.sa;

import java.util.zip.Adler32;

public class HashCode {
	int m_hash = 0;
	long m_adler = 0;
	public boolean isCounterOnly = false;
	public int suppressedType = 0;

	public HashCode(String string) {
		Adler32 adler = new Adler32();
		adler.reset();
		adler.update(string.getBytes());

		m_adler = adler.getValue();
		m_hash = string.hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof HashCode) {
			HashCode ob = (HashCode) obj;
			return (m_hash == ob.m_hash && m_adler == ob.m_adler);
		}
		return false;
	}

	public int hashCode() {
		return m_hash;
	}
}
