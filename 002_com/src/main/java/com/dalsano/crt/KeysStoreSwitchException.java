/*
 * Checked exception with a message and optional wrapped cause, reported through getCause.
 */
package com.dalsano.crt;

public class KeysStoreSwitchException  extends Exception {
	
	public KeysStoreSwitchException(String message) {
		super(message);
	}
	
	public KeysStoreSwitchException(String message, Throwable cause) {
		super(message, cause);
	}
}
