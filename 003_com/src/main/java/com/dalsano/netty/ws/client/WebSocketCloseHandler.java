/*
 * Duplex handler that answers a WebSocket close frame from the peer and then waits for the peer to
 * drop the connection. On the first close frame it echoes the status and reason, sets closing, and
 * schedules CloseTask on the channel's executor. From then on, other inbound and outbound messages
 * are released and dropped. CloseTask force-closes the channel if it is still open after
 * closeTimeout milliseconds, and channelInactive cancels the task if the connection ends first.
 */
package com.dalsano.netty.ws.client;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.util.ReferenceCountUtil;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketCloseHandler extends ChannelDuplexHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketCloseHandler.class);

    protected static final String WEBSOCKET_CLIENT_CLOSE_TEXT = "Other side has closed the tunnel connection.";
    protected static final int WEBSOCKET_NORMAL_CLOSE_STATUS_CODE = 1000;
    protected static final int WEBSOCKET_ERROR_CLOSE_STATUS_CODE = 1008;

    private CloseTask closeTask = new CloseTask();
    private ScheduledFuture<?> scheduledTaskFuture;

    // ctx must be stored in order to deal with the completion of the WS closing handshake
    private ChannelHandlerContext ctx;
    /**
     * In milliseconds. With the 30000 passed by the client initializer, the peer gets 30 seconds
     * to close.
     */
    protected long closeTimeout;

    // set once the closing handshake has been answered; from then on reads and writes are dropped
    protected boolean closing = false;

    public WebSocketCloseHandler(long closeTimeout) {
        this.closeTimeout = closeTimeout;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        // answerClosingHandshake and CloseTask have no context parameter, so they rely on this
        // stored one.
        this.ctx = ctx;
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Cancels only a still-pending timeout. Passing false does not interrupt a task that is
        // already running.
        if (scheduledTaskFuture != null && !scheduledTaskFuture.isDone())
            scheduledTaskFuture.cancel(false);
        super.channelInactive(ctx);
    }



    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {

        if (msg instanceof CloseWebSocketFrame) {

            CloseWebSocketFrame receivedCloseFrame = (CloseWebSocketFrame) msg;
            int closeStatusCode = receivedCloseFrame.statusCode();
            String reasonText = receivedCloseFrame.reasonText();

            // Any code other than 1000, such as 1001 or 1008, is logged at info level as abnormal.
            if (closeStatusCode != WEBSOCKET_NORMAL_CLOSE_STATUS_CODE) {
                LOGGER.info("Abnormal termination - Received a WebSocketCloseFrame with status code '{}' and reason '{}'",
                        closeStatusCode, reasonText);
            } else {
                LOGGER.debug("Normal termination - Received a WebSocketCloseFrame with status code '{}'", closeStatusCode);
            }
            // answer the closing handshake unless already closing
            if(!closing) {
                answerClosingHandshake(receivedCloseFrame);
            }
            // having received the CloseWebSocketFrame we must release it, data won't be forwarded to the next handlers
            ReferenceCountUtil.release(msg);
            // The frame is consumed here, so the next read is requested explicitly to keep inbound
            // data flowing.
            ctx.channel().read();
        }
        else if (closing) {
            LOGGER.debug("Ongoing WS closing handshake, data read from the channel cannot be forwarded and will be ignored");
            // Dropped messages must be released here because no later handler will receive them to
            // free them.
            ReferenceCountUtil.release(msg);
            ctx.channel().read();
        }
        else {
            super.channelRead(ctx, msg);
        }
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (!closing) {
            super.write(ctx, msg, promise);
        } else {
            LOGGER.debug("Ongoing WS closing handshake, data written to the channel cannot be forwarded and will be ignored");
            ReferenceCountUtil.release(msg);
            // The promise succeeds even though nothing was sent, so callers waiting on the write
            // future are not left blocked.
            promise.setSuccess();
        }
    }


    private void answerClosingHandshake(CloseWebSocketFrame closeFrame) {
        LOGGER.debug("WebSocket Close frame received! Replying with the same frame...");
        // Setting closing first does not block the echo below. ctx.writeAndFlush starts at this
        // handler's position and bypasses its own write method.
        closing = true;
        // echo close frame
        ctx.writeAndFlush(new CloseWebSocketFrame(closeFrame.statusCode(), closeFrame.reasonText()));

        scheduledTaskFuture = ctx.executor().schedule(closeTask, closeTimeout, TimeUnit.MILLISECONDS);

    }

    private class CloseTask implements Runnable {

        @Override
        public void run() {

            // Guards the forced close. If the stored context has no channel, the timeout is only
            // logged.
            if(ctx.channel() != null) {
                if (ctx.channel().isOpen()) {
                    LOGGER.info("WS close handshake timeout occurred. Server didn't close/respond in time. Closing channel forcefully");
                    ctx.channel().close();
                }
            }
            else{
                LOGGER.warn("WS close handshake timeout elapsed but channel cannot be closed forcefully since ctx.channel() is null!");
            }
        }
    }

}
