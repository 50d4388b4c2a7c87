package com.britevio.shared.utils;

/**
 * Hashing contract used by DigestUtils and FileSyncUtils.
 */
public interface Digest {
	/**
	 * Updates digest with the given bytes
	 * 
	 * @param input
	 */
	public abstract void update(byte input);

	/**
	 * Updates digest with the given bytes
	 * 
	 * @param input
	 */
	public abstract void update(byte[] input);

	/**
	 * Updates digest with the given bytes
	 * 
	 * @param input
	 * @param offset
	 * @param length
	 */
	public abstract void update(byte[] input, int offset, int length);

	public abstract byte[] digest();

	public abstract byte[] digest(byte[] input);

	public abstract int digest(byte[] buffer, int offset, int length);

	public abstract int getDigestLength();

	public abstract void reset();

	/**
	 * The file and directory helpers call reset() on the returned copy and hash with it, so the
	 * copy must not share state with this instance.
	 */
	public abstract Digest copy();

	public abstract int getBlockLength();

	@Override
	public abstract String toString();

}
