package com.britevio.shared.exceptions;

/**
 * Sending to the server failed. success is the number of objects sent before the failure.
 */
public class CommunicationException extends Exception {

	private static final long serialVersionUID = -1873352018651902747L;

	public int success;

	public CommunicationException(String message, int success) {
		super(message);
		this.success = success;
	}

	public CommunicationException(String message, Throwable cause, int success) {
		super(message, cause);
		this.success = success;
	}
}
