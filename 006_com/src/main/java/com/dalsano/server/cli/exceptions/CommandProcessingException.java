/*
 * Signals that a command failed, with its own exit code, which stays -1 unless a constructor that
 * takes a code sets it; getCode reads it back.
 */
package com.dalsano.server.cli.exceptions;

public class CommandProcessingException extends ExceptionWithExitCode {

	/**
	 * Hides the superclass field; getCode below returns this one, -1 unless given.
	 */
	private int code = -1;

	public CommandProcessingException(String message) {
		super(message);
	}

	public CommandProcessingException(String message, int code) {
		super(message);
		this.code = code;
	}

	/**
	 * The cause is kept, but the code stays -1.
	 */
	public CommandProcessingException(String message, Throwable cause) {
		super(message, cause);
	}

	public CommandProcessingException(String message, Throwable cause, int code) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}
}
