/*
 * Inbound handler that passes each decoded MessageBase, together with its channel, to a
 * MessageTypeHandler and drops anything else. Being sharable, one instance may serve many
 * pipelines at once, so it holds no per-channel state. Any exception that reaches it closes an
 * active channel after a final flush and is not passed further down the pipeline.
 */
package com.dalsano.netty.ws.common;

import com.dalsano.netty.ws.mhf.MessageTypeHandler;
import com.dalsano.netty.ws.mhf.msg.MessageBase;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class WebSocketMessageHandler  extends ChannelInboundHandlerAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketMessageHandler.class);

    private final MessageTypeHandler messageConsumer;

    public WebSocketMessageHandler(MessageTypeHandler messageConsumer) {
        this.messageConsumer = messageConsumer;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (msg instanceof MessageBase) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Received message {}", msg);
            }
            // The message is not forwarded or released here; it goes only to the consumer.
            messageConsumer.handle((MessageBase)msg, ctx.channel());
        } else {
            LOGGER.debug("Received message of unknown type: {}", msg == null ? null : msg.getClass());
            // Not forwarded, so it is released here; msg may be null, which the log line allows
            // for.
            ReferenceCountUtil.release(msg);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        if (LOGGER.isTraceEnabled()) {
            // Logs at warn level, but only when trace logging is enabled.
            LOGGER.warn("Closing channel on exception:", cause);
        }
        flushOnClose(ctx.channel());
    }

    private void flushOnClose(Channel channel) {
        if (channel.isActive()) {
            LOGGER.debug("Flushing channel before close {}", channel);
            // Writes complete in order, so closing once the empty write finishes lets earlier
            // pending writes reach the peer first.
            channel.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
            LOGGER.debug("Channel has been flushed {}", channel);
        } else {
            // An inactive channel has nothing to flush and is not closed here.
            LOGGER.debug("Cannot flush channel {}", channel);
        }
    }
}
