package com.dalsano.netty.ws.client;

/**
 * The web socket connection failed before it was fully established.
 */
public class ConnectionException extends Exception {

    public ConnectionException(Throwable cause) {
        super(cause);
    }
}
