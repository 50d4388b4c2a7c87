/*
 * Checked exception for ESXi failures, carrying a message, a wrapped cause, both, or neither.
 */
package com.britevio.esxi.exception;

public class EsxiTopException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Basic constructor
	 */
	public EsxiTopException() {
		super();
	}
	
	public EsxiTopException(Throwable t) {
		super(t);
	}

	public EsxiTopException(String string, Throwable t) {
		super(string, t);
	}

	public EsxiTopException(String string) {
		super(string);
	}
}
