package com.dalsano.netty.client;

/**
 * Exception connecting to the server fails mostly on configuration.
 * 
 */
public class ClientConfigurationException extends Exception {

    /**
     * Thrown by the Client constructor when the address list is null or empty.
     */
    public ClientConfigurationException(String error) {
        super(error);
    }
}
