package com.dalsano.crt.hlp;

/**
 * Exception thrown when a certificate is not supported
 */
public class NotSupportedCertificateException extends Exception {

	/**
	 * Checked exception carrying only a message, with no cause.
	 */
	public NotSupportedCertificateException(String message) {
		super(message);
	}

}
