package com.britevio.boom.snmp;

/**
 * Thrown when a calculation line of an SNMP monitor can't be parsed or evaluated.
 */
public class SyntaxException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SyntaxException(Throwable cause) {
		super(cause);
	}
}
