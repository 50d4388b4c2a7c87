/*
 * Extends the library client with a connection flag that is set after the superclass handles
 * channel activation and cleared after it handles channel close, so any thread can poll
 * isConnected without touching the channel.
 */
package com.britevio.agent;

import com.dalsano.netty.client.Client;
import com.dalsano.netty.client.ClientConfiguration;
import com.dalsano.netty.client.ClientConfigurationException;

import io.netty.channel.Channel;

import java.util.concurrent.atomic.AtomicBoolean;

public class NettyClient extends Client {
    private AtomicBoolean isConnected = new AtomicBoolean(false);

    public NettyClient(ClientConfiguration conf) throws ClientConfigurationException {
        super(conf);
    }

    @Override
    public void channelActive(Channel channel) {
        super.channelActive(channel);
        isConnected.compareAndSet(false, true);
    }

    @Override
    public void channelClosed(Channel channel) {
        super.channelClosed(channel);
        isConnected.compareAndSet(true, false);
    }

    public boolean isConnected() {
        return isConnected.get();
    }
}
