/*
 * Input-validation error that carries an optional exit code, defaulting to -1.
 */
package com.dalsano.server.cli.exceptions;

public class InvalidInputException extends ExceptionWithExitCode {
	
	/**
	 * Shadows the parent's code field, so getCode below reads this copy rather than the inherited
	 * one.
	 */
	private int code = -1;
	
	public InvalidInputException(String message, int code) {
		super(message);
		this.code = code;
	}

	public InvalidInputException(String message) {
		super(message);
	}
	
	/**
	 * Returns the code passed to the two-argument constructor, otherwise -1.
	 */
	public int getCode() {
		return 	this.code;
	}
}
