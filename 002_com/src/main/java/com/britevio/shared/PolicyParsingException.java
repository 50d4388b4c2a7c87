package com.britevio.shared;

/**
 * A policy file that can't be read or doesn't hold a valid policy.
 */
public class PolicyParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	public PolicyParsingException(String message) {
		super(message);
	}

	public PolicyParsingException(String message, Throwable cause) {
		super(message, cause);
	}
}
