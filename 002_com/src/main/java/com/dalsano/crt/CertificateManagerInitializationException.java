package com.dalsano.crt;

/**
 * Checked exception thrown when the certificate manager can't be initialized. The code is the
 * exit code of the process.
 */
public class CertificateManagerInitializationException extends Exception {

	private final int m_code;

	public CertificateManagerInitializationException(String message, int code, Throwable cause) {
		super(message, cause);
		m_code = code;
	}

	public int getCode() {
		return m_code;
	}
}
