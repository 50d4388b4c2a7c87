/*
 * Checked exception holding only a message, declared by CertificateManager's server certificate
 * generation.
 */
package com.dalsano.crt;

public class GeneralNameParsingException extends Exception {

	public GeneralNameParsingException( String message ) {

		super( message );
	}
}
