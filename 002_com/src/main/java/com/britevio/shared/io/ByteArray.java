/*
 * Wraps a byte array so that arrays with equal contents compare and hash alike, for example as map
 * keys. The 31-based content hash is computed once and cached. The array is kept by reference.
 */
package com.britevio.shared.io;

/** обертка над массивом байтов, для кэширования @hashCode */
public class ByteArray {

	private byte[] m_bytes = null;
	private int hash = 0;
	private int offset = 0;

	public ByteArray(byte[] arr) {
		m_bytes = arr;
	}

	public byte[] getBytes() {
		return m_bytes;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		if (!(obj instanceof ByteArray))
			return false;

		ByteArray other = (ByteArray) obj;

		if (other.m_bytes.length != m_bytes.length) {
			return false;
		}

		for (int i = 0; i < m_bytes.length; ++i) {
			if (m_bytes[i] != other.m_bytes[i]) {
				return false;
			}
		}
		return true;
	}
	@Override
	public int hashCode() {
		int h = hash;
		// Zero means "not computed yet", so an array whose hash is 0, such as an empty one, is
		// rehashed on every call.
		if (h == 0) {
			int off = offset;
			for (int i = 0; i < m_bytes.length; i++) {
				h = 31 * h + m_bytes[off++];
			}
			hash = h;
		}
		return h;
	}
}
