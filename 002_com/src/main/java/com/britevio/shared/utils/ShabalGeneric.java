package com.britevio.shared.utils;

/**
 * The Shabal hash function (64-byte blocks, 32-bit little-endian words) for an output size given
 * in bits; subclasses fix the size and return a fresh instance of their own kind from dup.
 */
public abstract class ShabalGeneric implements Digest {

	private final int m_outSize;
	private final int[] m_A = new int[12];
	private int[] m_B = new int[16];
	private int[] m_C = new int[16];
	private final int[] m_M = new int[16];
	private long m_W;
	private final byte[] m_buf = new byte[64];
	private int m_ptr;

	ShabalGeneric(int outSize) {
		m_outSize = outSize;
		reset();
	}

	abstract ShabalGeneric dup();

	@Override
	public void update(byte input) {
		m_buf[m_ptr++] = input;
		if (m_ptr == 64) {
			processBlock();
		}
	}

	@Override
	public void update(byte[] input) {
		update(input, 0, input.length);
	}

	@Override
	public void update(byte[] input, int offset, int length) {
		while (length > 0) {
			int n = Math.min(64 - m_ptr, length);
			System.arraycopy(input, offset, m_buf, m_ptr, n);
			m_ptr += n;
			offset += n;
			length -= n;
			if (m_ptr == 64) {
				processBlock();
			}
		}
	}

	@Override
	public byte[] digest() {
		byte[] out = new byte[getDigestLength()];
		digest(out, 0, out.length);
		return out;
	}

	@Override
	public byte[] digest(byte[] input) {
		update(input);
		return digest();
	}

	/**
	 * Pads the last block with 0x80 and zeros, runs it once normally and three more times without
	 * counting it, writes the output words (the end of B) and resets. Returns the bytes written.
	 */
	@Override
	public int digest(byte[] buffer, int offset, int length) {
		m_buf[m_ptr++] = (byte) 0x80;
		while (m_ptr < 64) {
			m_buf[m_ptr++] = 0;
		}
		decodeBlock();
		for (int i = 0; i < 4; i++) {
			addM();
			xorW();
			permute();
			if (i < 3) {
				subM();
				swapBC();
			}
		}
		int n = Math.min(length, getDigestLength());
		int firstWord = 16 - m_outSize / 32;
		for (int i = 0; i < n; i++) {
			buffer[offset + i] = (byte) (m_B[firstWord + (i >> 2)] >>> ((i & 3) << 3));
		}
		reset();
		return n;
	}

	@Override
	public int getDigestLength() {
		return m_outSize / 8;
	}

	/**
	 * Starts from zero state with the counter at -1 and runs the two prefix blocks made of the
	 * words outSize .. outSize+31, which gives the initial value for this output size.
	 */
	@Override
	public void reset() {
		java.util.Arrays.fill(m_A, 0);
		java.util.Arrays.fill(m_B, 0);
		java.util.Arrays.fill(m_C, 0);
		m_W = -1;
		for (int block = 0; block < 2; block++) {
			for (int i = 0; i < 16; i++) {
				m_M[i] = m_outSize + 16 * block + i;
			}
			compress();
		}
		m_ptr = 0;
	}

	@Override
	public Digest copy() {
		ShabalGeneric d = dup();
		System.arraycopy(m_A, 0, d.m_A, 0, 12);
		System.arraycopy(m_B, 0, d.m_B, 0, 16);
		System.arraycopy(m_C, 0, d.m_C, 0, 16);
		System.arraycopy(m_buf, 0, d.m_buf, 0, 64);
		d.m_W = m_W;
		d.m_ptr = m_ptr;
		return d;
	}

	@Override
	public int getBlockLength() {
		return 64;
	}

	@Override
	public String toString() {
		return "Shabal-" + m_outSize;
	}

	private void processBlock() {
		decodeBlock();
		compress();
		m_ptr = 0;
	}

	private void decodeBlock() {
		for (int i = 0; i < 16; i++) {
			int j = i << 2;
			m_M[i] = (m_buf[j] & 0xFF) | ((m_buf[j + 1] & 0xFF) << 8) | ((m_buf[j + 2] & 0xFF) << 16) | ((m_buf[j + 3] & 0xFF) << 24);
		}
	}

	private void compress() {
		addM();
		xorW();
		permute();
		subM();
		swapBC();
		m_W++;
	}

	private void addM() {
		for (int i = 0; i < 16; i++) {
			m_B[i] += m_M[i];
		}
	}

	private void subM() {
		for (int i = 0; i < 16; i++) {
			m_C[i] -= m_M[i];
		}
	}

	private void xorW() {
		m_A[0] ^= (int) m_W;
		m_A[1] ^= (int) (m_W >>> 32);
	}

	private void swapBC() {
		int[] t = m_B;
		m_B = m_C;
		m_C = t;
	}

	private void permute() {
		int[] a = m_A, b = m_B, c = m_C, m = m_M;
		for (int i = 0; i < 16; i++) {
			b[i] = Integer.rotateLeft(b[i], 17);
		}
		for (int j = 0; j < 3; j++) {
			for (int i = 0; i < 16; i++) {
				int k = (i + 16 * j) % 12;
				int prev = (k + 11) % 12;
				a[k] = ((a[k] ^ (Integer.rotateLeft(a[prev], 15) * 5) ^ c[(8 - i) & 15]) * 3)
						^ b[(i + 13) & 15] ^ (b[(i + 9) & 15] & ~b[(i + 6) & 15]) ^ m[i];
				b[i] = ~(Integer.rotateLeft(b[i], 1) ^ a[k]);
			}
		}
		for (int j = 0; j < 36; j++) {
			a[j % 12] += c[(j + 3) & 15];
		}
	}
}
