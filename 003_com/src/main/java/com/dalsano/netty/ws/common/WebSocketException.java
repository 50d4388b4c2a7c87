/*
 * Checked exception carrying only a message, raised for handshake and write failures.
 */
package com.dalsano.netty.ws.common;

public class WebSocketException extends Exception {

    public WebSocketException(String message) {
        super(message);
    }
}
