package com.dalsano.crt;

/**
 * Checked exception thrown when a key store can't be created; the cause is kept.
 */
public class KeyStoreCreationException extends Exception {

	public KeyStoreCreationException(String message, Throwable cause) {
		super(message, cause);
	}
}
