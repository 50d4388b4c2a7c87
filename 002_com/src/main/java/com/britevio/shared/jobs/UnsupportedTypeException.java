package com.britevio.shared.jobs;

/**
 * Thrown when an attribute is given a value of a type it does not hold.
 */
public class UnsupportedTypeException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnsupportedTypeException() {
		super();
	}

	public UnsupportedTypeException(String message) {
		super(message);
	}
}
