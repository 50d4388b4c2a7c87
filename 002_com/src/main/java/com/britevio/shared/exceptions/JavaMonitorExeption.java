package com.britevio.shared.exceptions;

/**
 * A Java monitor can't be loaded, initialized or called.
 */
public class JavaMonitorExeption extends Exception {

	private static final long serialVersionUID = 7014467760362189326L;

	public JavaMonitorExeption(String message) {
		super(message);
	}
}
