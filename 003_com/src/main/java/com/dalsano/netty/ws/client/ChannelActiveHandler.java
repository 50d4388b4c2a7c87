/*
 * Pipeline handler that lets a connecting thread block until the channel becomes active or goes
 * inactive. It also passes open and close events to a shared listener list. The two flags and the
 * recorded exception are shared between event-loop callbacks and the waiting thread.
 * channelActiveMonitor serves as both the lock and the wait condition.
 */
package com.dalsano.netty.ws.client;

import com.dalsano.netty.ws.common.NettyChannelStateListener;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelActiveHandler extends ChannelInboundHandlerAdapter {
    public static final String WS_CHANNEL_DISCONNECTED = "WS_CHANNEL_DISCONNECTED";
    private static final Logger logger = LoggerFactory.getLogger(ChannelActiveHandler.class);
    private final List<NettyChannelStateListener> channelStateListener;
    private Object channelActiveMonitor = new Object();
    private AtomicBoolean channelActive = new AtomicBoolean(false);
    private AtomicBoolean channelDeactivated = new AtomicBoolean(false);
    /**
     * Written only for exceptions that arrive before activation, and read by
     * waitTillFullyConnected.
     */
    private Throwable cause;

    public ChannelActiveHandler(List<NettyChannelStateListener> channelStateListener) {
        this.channelStateListener = channelStateListener;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // Setting the flag and notifying under the monitor prevents a missed wakeup. The waiter
        // cannot test the flag and then start waiting after the notify has already happened.
        synchronized (channelActiveMonitor) {
            channelActive.set(true);
            channelActiveMonitor.notifyAll();
            channelStateListener.forEach(l -> l.channelActive(ctx.channel()));
        }
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {

        logger.debug("Connection lost.");
        channelStateListener.forEach(l -> l.channelClosed(ctx.channel()));
        ctx.close();
        // Set before the notify, so a woken waiter sees it and leaves its loop.
        channelDeactivated.set(true);
        synchronized (channelActiveMonitor) {
            channelActiveMonitor.notifyAll();
        }
    }

    @Override
    public synchronized void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Exceptions after activation are only logged, and the channel is closed. They never reach
        // the waiter.
        if (!channelActive.get()) {
            synchronized (channelActiveMonitor) {
                this.cause = cause;
                channelActiveMonitor.notifyAll();
            }

        }
        logger.warn("Exception in pipeline: ", cause);
        logger.info("Closing connection...");
        ctx.close();
    }


    public void waitTillFullyConnected() throws InterruptedException, ConnectionException {
        synchronized (channelActiveMonitor) {
            // The loop re-waits on spurious wakeups and on the notify from exceptionCaught, which
            // sets neither flag. A pre-activation failure therefore surfaces only once the close
            // it triggers reaches channelInactive.
            while (!channelActive.get() && !channelDeactivated.get()) {
                channelActiveMonitor.wait();
            }
        }

        // Returns normally if the channel became active, or went inactive with no exception
        // recorded first.
        if (cause != null) {
            throw new ConnectionException(cause);
        }
    }

}
