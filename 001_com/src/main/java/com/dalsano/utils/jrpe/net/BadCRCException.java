/*
 * Checked exception for a failed CRC check; each constructor hands its message and cause unchanged
 * to Exception.
 */
package com.dalsano.utils.jrpe.net;

/**
* BadCRCException is a simple binary CRC validation exception class.
 */
public class BadCRCException extends Exception {

    /**
     * Fixed id keeps serialized instances readable while the class shape stays the same.
     */
    private static final long serialVersionUID = -4870060988392897195L;

	public BadCRCException() {
        super();
    }

    public BadCRCException(String message, Throwable cause) {
        super(message, cause);
    }

    public BadCRCException(String message) {
        super(message);
    }

    public BadCRCException(Throwable cause) {
        super(cause);
    }
}
