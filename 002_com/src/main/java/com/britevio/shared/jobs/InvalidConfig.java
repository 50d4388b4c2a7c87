package com.britevio.shared.jobs;

/**
 * Thrown when a job configuration is missing or has values a job cannot use.
 */
public class InvalidConfig extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidConfig(String message) {
		super(message);
	}

	public InvalidConfig(Exception cause) {
		super(cause);
	}

	public InvalidConfig(String message, Throwable cause) {
		super(message, cause);
	}
}
