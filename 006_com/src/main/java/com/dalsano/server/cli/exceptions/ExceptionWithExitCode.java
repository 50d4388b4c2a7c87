/*
 * Base checked exception for command-line errors that carry an exit code; its constructors are
 * package-private, so only classes in this package can create one.
 */
package com.dalsano.server.cli.exceptions;

public class ExceptionWithExitCode extends Exception {

	private int code;

	ExceptionWithExitCode(String message) {
		super(message);
	}

	ExceptionWithExitCode(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Nothing in this class assigns code, so this returns 0 unless a subclass overrides it.
	 */
	public int getCode() {
		return code;
	}
}
