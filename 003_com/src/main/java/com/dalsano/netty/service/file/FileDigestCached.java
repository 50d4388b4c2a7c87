/*
 * Holds a computed digest together with the file size and modification time it belongs to, plus
 * the time the entry was created.
 */
package com.dalsano.netty.service.file;

import com.dalsano.netty.digest.GeneralDigest;

import java.nio.file.Path;

public class FileDigestCached {
	public final GeneralDigest digest;
	public final long fileSize;
	public final long fileLastModTime;
	public final long createdMs = System.currentTimeMillis();

	public FileDigestCached(GeneralDigest digest, long fileSize, long fileLastModTime) throws IllegalArgumentException {
		if (digest == null)
			throw new IllegalArgumentException("Digest can't be null");

		this.digest = digest;
		this.fileSize = fileSize;
		this.fileLastModTime = fileLastModTime;
	}

	/**
	 * Returns the stored digest only while the file's current length and last-modified time both
	 * equal the recorded values; any change, e.g. 1024 bytes recorded but 2048 now, yields null so
	 * the caller recomputes.
	 */
	public GeneralDigest getSHA256(Path path) {
		if (fileSize != path.toFile().length())
			return null;

		if (fileLastModTime != path.toFile().lastModified())
			return null;

		return digest;
	}

}
