package com.britevio.shared.exceptions;

/**
 * A configuration value (pattern, interval, policy attribute) can't be used.
 */
public class ConfigException extends PolicyException {

	private static final long serialVersionUID = 5520193779104383151L;

	public ConfigException(String message) {
		super(message);
	}

	public ConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
