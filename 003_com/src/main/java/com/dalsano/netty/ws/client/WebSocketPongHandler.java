/*
 * Sends an unsolicited pong frame whenever the channel has seen neither a read nor a write for the
 * configured idle time, so an idle WebSocket connection still carries traffic. Only the all-idle
 * timer is active, because the reader and writer idle times passed to the parent are zero.
 */
package com.dalsano.netty.ws.client;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketPongHandler extends IdleStateHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketPongHandler.class);

    /**
     * Used only to tell pipelines apart in trace logs.
     */
    private String pipelineName;

    public WebSocketPongHandler(String pipelineName, long idleTime, TimeUnit unit) {
        super(0, 0, idleTime, unit);
        this.pipelineName = pipelineName;
    }

    @Override
    protected void channelIdle(ChannelHandlerContext ctx, IdleStateEvent evt) {
        if (evt != null && evt.state() == IdleState.ALL_IDLE) {
            LOGGER.trace("Sending pong frame (pipeline: {})", pipelineName);
            ctx.writeAndFlush(new PongWebSocketFrame());
        }
    }
}
