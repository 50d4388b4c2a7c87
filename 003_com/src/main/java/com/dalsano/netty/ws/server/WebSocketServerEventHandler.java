package com.dalsano.netty.ws.server;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;

/**
 * WebSocketServer events interface.
 */
public interface WebSocketServerEventHandler {

    /**
     * Executes when new server channel is open
     */
    void connectionOpened(Channel channel);

    /**
     * Executes when web socket handshake is finished
     */
    void handshakeFinished(Channel channel);

    /**
     * Executes when connection is closed
     */
    void connectionClosed(Channel channel);

    /**
     * Sends Netty message
     */
    default void sendMessage(Channel channel, Object msg) {
        channel.writeAndFlush(msg);
    }

    /**
     * Sends Netty message associated with listener
     */
    default void sendMessage(Channel channel, Object msg, ChannelFutureListener listener) {
        channel.writeAndFlush(msg).addListener(listener);
    }

}
