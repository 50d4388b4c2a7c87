/*
 * Reports an unrecognised flag, storing the flag text as both message and value.
 */
package com.dalsano.server.cli.exceptions;

public class UnknownFlagException extends Exception {

	private final String command;
	/**
	 * Nothing in this class reassigns it, so getCode always returns -1.
	 */
	private int code = -1;

	public UnknownFlagException(String command) {
		super(command);
		this.command = command;
	}
	
	public String getCommand() {
		return this.command;
	}

	public int getCode() {
		return code;
	}

	
}
