package com.britevio.boom.exception;

/**
 * The server refused the login or the session, or the connection to it failed; the message
 * tells why.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionException(String message) {
		super(message);
	}
}
