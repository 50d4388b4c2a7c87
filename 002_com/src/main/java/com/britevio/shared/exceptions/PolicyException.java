package com.britevio.shared.exceptions;

/**
 * A policy, or a part of it, is invalid.
 */
public class PolicyException extends RuntimeException {

	private static final long serialVersionUID = -3350981437468517390L;

	public PolicyException(String message) {
		super(message);
	}

	public PolicyException(String message, Throwable cause) {
		super(message, cause);
	}
}
