/*
 * Reports wrong command-line parameters, pairing a message with the parameters involved.
 */
package com.dalsano.server.cli.exceptions;

import java.util.ArrayList;
import java.util.List;

public class ParameterUsageException extends Exception {

	private final List<String> params;
	/**
	 * Standard messages meant to be passed as the message argument, for example new
	 * ParameterUsageException(ParameterMissing, names).
	 */
	public static final String
		ParameterMissing = "Missing Parameters",
		ParameterUnknown = "There are unknown Parameters",
		ParameterNumberWrong = "An inapropriate number of arguments was parsed",
		ParameterUnnecessary = "No parameter should have been parsed for this command.";

	/**
	 * The list is kept as given, so a null argument makes getParams return null.
	 */
	public ParameterUsageException(String message, List<String> params) {
		super(message);
		this.params = params;
	}

	/**
	 * Starts with an empty list, so callers can iterate getParams without a null check.
	 */
	public ParameterUsageException(String message) {
		super(message);
		this.params = new ArrayList<>();
	}

	public List<String> getParams() {
		return this.params;
	}

	/**
	 * Always -1, whatever the message or parameters.
	 */
	public int getCode() {
		return -1;
	}

}
