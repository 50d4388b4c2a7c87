/*
 * Reports an unrecognised command, using the command text as both message and stored value.
 */
package com.dalsano.server.cli.exceptions;

public class UnknownCommandException extends Exception {

	private final String command;

	public UnknownCommandException(String command) {
		super(command);
		this.command = command;
	}
	
	public String getCommand() {
		return this.command;
	}

	/**
	 * Always -1.
	 */
	public int getCode() {
		return -1;
	}

	
}
