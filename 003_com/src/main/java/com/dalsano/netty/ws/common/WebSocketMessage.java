/*
 * Pairs a message object with the channel it belongs to, so whoever handles the message also knows
 * which connection to use.
 */
package com.dalsano.netty.ws.common;

import io.netty.channel.Channel;

public class WebSocketMessage {

    private final Object message;
    private final Channel channel;

    public WebSocketMessage(Object message, Channel channel) {
        this.message = message;
        this.channel = channel;
    }

    public Object getMessage() {
        return message;
    }

    public Channel getChannel() {
        return channel;
    }
}
