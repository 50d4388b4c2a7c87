/*
 * Checked exception for a failed server client command, with the usual constructors taking a
 * message, a cause, both or neither.
 */
package com.britevio.ctrl.sc;

/**
 * Failure of a server client command.
 */
public class SCException extends Exception {

	private static final long serialVersionUID= 2318473604118232957L;

	public SCException() {
		super();
	}
	public SCException(String message) {
		super(message);
	}
	public SCException(Throwable cause) {
		super(cause);
	}
	public SCException(String message, Throwable cause) {
		super(message, cause);
	}
}
