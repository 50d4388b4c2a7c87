/*
 * Signals a failed login and is thrown by ServerClient when processServerQuestion returns nonzero.
 * Each constructor forwards its arguments to SCException unchanged.
 */
package com.britevio.ctrl.sc;

public class SCLoginException extends SCException {

	private static final long serialVersionUID= -6686463036611635315L;

	public SCLoginException() {
		super();
	}
	public SCLoginException(String message) {
		super(message);
	}
	public SCLoginException(Throwable cause) {
		super(cause);
	}
	public SCLoginException(String message, Throwable cause) {
		super(message, cause);
	}
}
