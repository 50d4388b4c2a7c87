/*
 * Routes each Digest call to one JDK MessageDigest for MD5. The fixed lengths describe MD5 itself.
 * copy gives a second instance that carries on from the same state as this one.
 */
package com.britevio.shared.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 as a Digest, computed by the JDK's MessageDigest.
 */
public class MD5 implements Digest {

	private MessageDigest m_md;

	public MD5() {
		try {
			m_md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// An unavailable MD5 algorithm surfaces as an unchecked exception, so callers of the
			// constructor need no checked handling.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void update(byte input) {
		m_md.update(input);
	}

	@Override
	public void update(byte[] input) {
		m_md.update(input);
	}

	@Override
	public void update(byte[] input, int offset, int length) {
		m_md.update(input, offset, length);
	}

	@Override
	public byte[] digest() {
		return m_md.digest();
	}

	@Override
	public byte[] digest(byte[] input) {
		return m_md.digest(input);
	}

	/**
	 * Writes at most length bytes of the digest and resets; returns the number written.
	 */
	@Override
	public int digest(byte[] buffer, int offset, int length) {
		// The full 16-byte digest is always computed, which also resets the state. It is then cut
		// to the length asked for: length 8 copies only the first 8 bytes, and the rest are lost.
		byte[] d = m_md.digest();
		int n = Math.min(length, d.length);
		System.arraycopy(d, 0, buffer, offset, n);
		return n;
	}

	@Override
	public int getDigestLength() {
		return 16;
	}

	@Override
	public void reset() {
		m_md.reset();
	}

	@Override
	public Digest copy() {
		// The fresh MessageDigest created here is replaced at once by the clone, which holds every
		// byte fed so far.
		MD5 d = new MD5();
		try {
			d.m_md = (MessageDigest) m_md.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		return d;
	}

	@Override
	public int getBlockLength() {
		return 64;
	}

	@Override
	public String toString() {
		return "MD5";
	}
}
