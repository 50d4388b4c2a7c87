/*
 * Checked exception carrying a message and, when given, the underlying cause of the failure.
 */
package com.dalsano.crt;

public class KeyStoreRollbackException  extends Exception {
	
	public KeyStoreRollbackException(String message) {
		super(message);
	}
	
	public KeyStoreRollbackException(String message, Throwable cause) {
		super(message, cause);
	}
}
