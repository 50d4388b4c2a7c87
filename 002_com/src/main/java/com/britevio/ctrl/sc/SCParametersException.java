/*
 * Its four constructors forward a message, a cause or both unchanged to SCException, and the class
 * adds no state of its own.
 */
package com.britevio.ctrl.sc;

/**
 *
 *  wrong format on sending parameters
 */
public class SCParametersException extends SCException {

	private static final long serialVersionUID= 4696493282386275914L;

	public SCParametersException() {
		super();
	}

	public SCParametersException(String message, Throwable cause) {
		super(message, cause);
	}

	public SCParametersException(String message) {
		super(message);
	}

	public SCParametersException(Throwable cause) {
		super(cause);
	}
}
