package com.dalsano.utils;

/**
 * Failure of an NRPE request: connection, protocol or CRC error.
 */
public class JNRPEClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public JNRPEClientException(String message) {
        super(message);
    }

    public JNRPEClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
