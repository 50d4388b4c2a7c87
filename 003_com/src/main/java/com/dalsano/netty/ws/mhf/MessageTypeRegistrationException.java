/*
 * Checked exception that registerMessageTypes throws when an id is already bound to another class.
 */
package com.dalsano.netty.ws.mhf;

public class MessageTypeRegistrationException extends Exception {
    public MessageTypeRegistrationException(String message) {
        super(message);
    }
}
