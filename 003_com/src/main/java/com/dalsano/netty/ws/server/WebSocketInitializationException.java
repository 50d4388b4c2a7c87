/*
 * Checked exception that runServer throws when TLS or key store setup fails, wrapping the cause.
 */
package com.dalsano.netty.ws.server;

public class WebSocketInitializationException extends Exception {
    public WebSocketInitializationException(String message) {
        super(message);
    }

    public WebSocketInitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
