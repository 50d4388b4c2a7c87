package com.britevio.agent.util;

/**
 * Thrown when an Opm or Esxtop expression or calculation line can't be parsed or evaluated.
 */
public class SyntaxException extends RuntimeException {

    public SyntaxException(String message) {
        super(message);
    }

    public SyntaxException(Throwable cause) {
        super(cause);
    }

    public SyntaxException(String message, Throwable cause) {
        super(message, cause);
    }
}
