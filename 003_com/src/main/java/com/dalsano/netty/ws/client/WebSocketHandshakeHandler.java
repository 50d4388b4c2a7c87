/*
 * Drives the client side of a version 13 WebSocket handshake on a Netty channel, then removes
 * itself once the server's upgrade response arrives. The constructor builds the handshaker from
 * the target URI, any extra headers and the sub-protocol. channelActive sends the upgrade request
 * and schedules a timeout task on the channel's executor. channelRead completes the handshake on a
 * full HTTP response, cancels the timeout, leaves the pipeline and only then fires channelActive
 * onward, so later handlers see the connection only after the upgrade. Until then, writes that are
 * not HTTP objects fail, and a timeout or unexpected input travels down the pipeline as an
 * exception.
 */
package com.dalsano.netty.ws.client;

import com.dalsano.netty.ws.common.WebSocketException;
import com.dalsano.netty.ws.common.WsConstants;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.DefaultHttpObject;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketHandshakeException;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.util.ReferenceCountUtil;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketHandshakeHandler extends ChannelDuplexHandler {

    private static final Logger logger = LoggerFactory.getLogger(WebSocketHandshakeHandler.class);

    protected long handshakeTimeout;
    protected WebSocketClientHandshaker handshaker;
    protected HttpHeaders headers;

    /**
     * Captured in channelActive so the timer task, which gets no context of its own, can fire its
     * exception.
     */
    private ChannelHandlerContext ctx;

    private TimeoutTask timeoutTask = new TimeoutTask();
    private ScheduledFuture<?> timeoutTaskFuture;

    public WebSocketHandshakeHandler(URI request, Map<String, String> additionalHeaders, long handshakeTimeout) {
        this.headers = new DefaultHttpHeaders();
        if (additionalHeaders != null && !additionalHeaders.isEmpty()) {
            for (Map.Entry<String, String> entry : additionalHeaders.entrySet()) {
                headers.add(entry.getKey(), entry.getValue());
            }
        }
        handshaker = WebSocketClientHandshakerFactory.newHandshaker(
                request, WebSocketVersion.V13, WsConstants.WS_SUB_PROTOCOL, false, headers);
        this.handshakeTimeout = handshakeTimeout;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        // Added to an already active channel, this handler would never see channelActive and so
        // would never start the handshake.
        if (ctx.channel().isActive()) {
            String str = "A handshake handler has to be added strictly before connecting the channel";
            logger.warn(str);
            throw new IllegalStateException(str);
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        this.ctx = ctx;
        startHandshake(ctx);
        // Asks for a read so the upgrade response is picked up even when auto-read is turned off.
        ctx.read();
    }

    private void startHandshake(ChannelHandlerContext ctx) {
        logger.debug("Starting WebSocket handshake (version: {})", handshaker.version());
        handshaker.handshake(ctx.channel());
        // The delay is in milliseconds, so a value of 30_000 lets the server answer for 30 seconds
        // before the timeout task fires.
        timeoutTaskFuture = ctx.executor().schedule(timeoutTask, handshakeTimeout, TimeUnit.MILLISECONDS);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // The future is null if the channel closes before channelActive ran here.
        if (timeoutTaskFuture != null && !timeoutTaskFuture.isDone()) {
            timeoutTaskFuture.cancel(true);
        }
        ctx.fireChannelInactive();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Any message that is not a full HTTP response, or any that arrives after completion,
        // falls to the error branch.
        if (!handshaker.isHandshakeComplete() && msg instanceof FullHttpResponse) {
            handshaker.finishHandshake(ctx.channel(), (FullHttpResponse) msg);
            // The response is consumed here and never forwarded, so this handler must release it.
            ReferenceCountUtil.release(msg);
            timeoutTaskFuture.cancel(true);
            ctx.channel().pipeline().remove(this);
            ctx.fireChannelActive();
            logger.debug("WebSocket handshake finished successfully.");
        } else {
            logger.warn("Received unexpected message before handshake finished: {}", msg);
            ctx.fireExceptionCaught(new WebSocketHandshakeException("Unexpected message received."));
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        if (cause instanceof WebSocketHandshakeException) {
            logger.warn("WebSocket Handshake failed: {}", cause.getMessage());
            ctx.fireExceptionCaught(cause);
        } else {
            ctx.fireExceptionCaught(cause);
        }
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // HTTP objects pass so the upgrade request written by the handshaker itself gets through.
        if (!(msg instanceof DefaultHttpObject) && !handshaker.isHandshakeComplete()) {
            logger.warn("Trying to write data to WebSocket connection before handshake was finished: {}", msg);
            WebSocketException writeError = new WebSocketException("Unexpected message to be written.");
            ReferenceCountUtil.release(msg);
            promise.setFailure(writeError);
            ctx.fireExceptionCaught(writeError);
        } else {
            super.write(ctx, msg, promise);
        }
    }

    /**
     * Runs on the channel's executor; it only raises the error and leaves closing to handlers
     * further down.
     */
    private class TimeoutTask implements Runnable {

        @Override
        public void run() {
            logger.warn("Websocket handshake timeout expired.");
            ctx.fireExceptionCaught(new WebSocketException("Websocket handshake timeout expired."));
        }
    }
}
