package com.britevio.shared.exceptions;

/**
 * A file can't be written because another process holds it.
 */
public class LockedFileException extends Exception {

	private static final long serialVersionUID = -6244170926640285319L;

	public LockedFileException(Throwable cause) {
		super(cause);
	}
}
