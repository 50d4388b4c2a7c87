/*
 * Answers web socket close frames and starts server-side closes for one channel. A close frame
 * from the peer is echoed back, and the channel closes after the write. If the server already sent
 * its own close frame, the incoming frame is the reply and the channel closes at once. The user
 * event WS_CHANNEL_CLOSE_EVENT sends the server close frame with status 1000 and records that it
 * was sent.
 */
package com.dalsano.netty.ws.server;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocketServer's close handler
 */
public class WebSocketServerCloseHandler extends ChannelInboundHandlerAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketServerCloseHandler.class);

    /**
     * Per-channel state; the initializer creates a new handler for each pipeline.
     */
    private boolean closeFrameSent = false;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof CloseWebSocketFrame) {
            CloseWebSocketFrame frame = ((CloseWebSocketFrame) msg);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Close frame received {}: {}", frame.statusCode(), frame.reasonText());
            }
            if (!closeFrameSent) {
                ctx.writeAndFlush(msg).addListener((ChannelFutureListener) future -> {
                    if (future.isSuccess()) {
                        LOGGER.debug("Response close frame written");
                    } else {
                        throw new RuntimeException(future.cause());
                    }
                }).addListener((ChannelFutureListener) future -> ctx.close());
            } else {
                ctx.close();
            }
        } else {
            super.channelRead(ctx, msg);
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object userEvent) {
        if ("WS_CHANNEL_CLOSE_EVENT".equals(userEvent)) {
            closeFrameSent = true;
            ctx.writeAndFlush(new CloseWebSocketFrame(1000, "Server close"));
        } else {
            ctx.fireUserEventTriggered(userEvent);
        }
    }
}
