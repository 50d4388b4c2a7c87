/*
 * Callback contract for learning when a channel becomes active or closes.
 */
package com.dalsano.netty.ws.common;

import io.netty.channel.Channel;

public interface NettyChannelStateListener {

    void channelActive(Channel channel);

    void channelClosed(Channel channel);

}
