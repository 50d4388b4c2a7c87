/*
 * Reports a missing, unknown or unneeded action, keeping the offending action string.
 */
package com.dalsano.server.cli.exceptions;

public class UnknownActionException extends Exception {

	/**
	 * Standard messages for the three action cases, passed as the message argument.
	 */
	public static final String
		MissingAction = "No action was parsed!",
		UnknownAction = "Unknown action was parsed!",
		UnrequiredAction = "Unrequired action was parsed!";
		

	private final String action;

	public UnknownActionException(String message, String action) {
		super(message);
		this.action = action;
	}

	public String getAction() {
		return this.action;
	}

	/**
	 * Fixed at -1 for every instance.
	 */
	public int getCode() {
		return -1;
	}

	
}
