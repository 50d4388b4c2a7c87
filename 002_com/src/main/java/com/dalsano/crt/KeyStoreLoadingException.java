/*
 * Checked exception with a message and optional cause, which callers must catch or declare.
 */
package com.dalsano.crt;

public class KeyStoreLoadingException extends Exception {
	
	public KeyStoreLoadingException(String message) {
		super(message);
	}
	
	public KeyStoreLoadingException(String message, Throwable cause) {
		super(message, cause);
	}
}
