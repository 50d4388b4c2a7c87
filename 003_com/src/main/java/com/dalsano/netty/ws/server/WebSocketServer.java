/*
 * Starts a Netty NIO web socket server and passes connection lifecycle events on to a
 * WebSocketServerEventHandler. The constructor only builds the thread groups, the bootstrap and an
 * optional traffic statistics handler, so nothing listens until runServer binds. runServer gives a
 * WebSocketServerChannelInitializer to the bootstrap. That initializer and the handshake handler
 * then call connectionOpened, wsHandshakeFinished and connectionClosed on this object for each
 * client channel. The two shutdown methods stop the event loop groups and the traffic counter
 * executor.
 */
package com.dalsano.netty.ws.server;

import com.dalsano.netty.ws.server.stats.TrafficStatisticCapturingHandler;
import com.dalsano.netty.ws.server.stats.TrafficStatistics;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.traffic.TrafficCounter;

import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocketServer represents server half of the websocket communication. NIO based.
 * Each connected client holds its own Netty pipeline.
 */
public class WebSocketServer {

    private static final Logger logger = LoggerFactory.getLogger(WebSocketServer.class);

    private final String address;
    private final int port;
    private final Set<String> allowedRegions;
    private final WebSocketServerEventHandler eventHandler;

    private final EventLoopGroup bossGroup;
    private final EventLoopGroup workerGroup;
    /**
     * Executor handed to the traffic statistics handler. It is created even when statistics are
     * off, and both shutdown methods stop it.
     */
    private final ScheduledExecutorService trafficCounterExecutorServer = Executors.newSingleThreadScheduledExecutor();
    private final ServerBootstrap bootstrap;

    private final Charset charset;
    private final KeyManagerFactory factory;
    private final boolean skipCertificateValidation;
    private final boolean requireClientCertificates;
    private final KeyStore trustStore;
    private final TrafficStatisticCapturingHandler globalTrafficShapingHandler;

    public WebSocketServer(String address, int port, Set<String> allowedRegions, WebSocketServerEventHandler eventHandler,
                           Charset charset, KeyStore trustStore, KeyManagerFactory factory, boolean skipCertificateValidation,
                           boolean requireClientCertificates, Consumer<TrafficStatistics> trafficStatisticsConsumer) {
        this.bootstrap= new ServerBootstrap();
        // One boss thread accepts connections and five worker threads serve the I/O of all
        // accepted channels. Both counts are fixed here.
        this.bossGroup = new NioEventLoopGroup(1);
        this.workerGroup = new NioEventLoopGroup(5);
        this.address = address;
        this.port = port;
        this.allowedRegions = allowedRegions;
        this.eventHandler = eventHandler;
        this.charset = charset;
        this.factory = factory;
        this.trustStore = trustStore;
        this.skipCertificateValidation = skipCertificateValidation;
        this.requireClientCertificates = requireClientCertificates;
        // A null consumer turns statistics off: no handler is built, the initializer leaves it out
        // of every pipeline, and getTrafficCounter returns null.
        if (trafficStatisticsConsumer == null) {
            this.globalTrafficShapingHandler = null;
        } else {
            // One handler instance is shared by every client pipeline, so its counters cover all
            // channels together.
            this.globalTrafficShapingHandler = new TrafficStatisticCapturingHandler(trafficCounterExecutorServer, 15000, trafficStatisticsConsumer);
        }

    }

    /**
     * Run web socket server.
     * @throws InterruptedException
     * @throws WebSocketInitializationException
     */
    public void runServer() throws InterruptedException, WebSocketInitializationException {
        WebSocketServerChannelInitializer channelInitializer = null;
        try {
            // The initializer builds the TLS context in its constructor, so TLS and key store
            // errors surface at this call and not when the server object is built.
            channelInitializer = new WebSocketServerChannelInitializer(this, allowedRegions, charset,
                                                                       trustStore, factory, skipCertificateValidation,
                                                                       requireClientCertificates, globalTrafficShapingHandler);
            // Child options apply to each accepted client channel: TCP keep-alive is on, and reads
            // happen automatically without explicit read calls.
            bootstrap.group(bossGroup, workerGroup)
                     .channel(NioServerSocketChannel.class)
                     .childHandler(channelInitializer)
                     .childOption(ChannelOption.SO_KEEPALIVE, true)
                     .childOption(ChannelOption.AUTO_READ, true);

            // sync() blocks until the bind completes and rethrows a bind failure directly rather
            // than wrapping it. Once the port is bound, the server runs on the event loop threads
            // and this method returns.
            bootstrap.bind(address, port).sync();
        } catch (SSLException | NoSuchAlgorithmException | KeyStoreException e) {
            // Only TLS and key store failures are wrapped in the checked initialization exception.
            throw new WebSocketInitializationException("Could not initialize web socket", e);
        }
        logger.info("WebSocketServer listening on {}:{}", address, port);
    }

    /**
     * Called by the channel initializer for each new client channel, before any handler is added
     * to its pipeline.
     */
    public void connectionOpened(Channel channel) {
        logger.debug("WS connection opened: {}", channel);
        eventHandler.connectionOpened(channel);
    }

    /**
     * Called by the handshake handler only after the token and region checks passed and a
     * handshaker was found.
     */
    public void wsHandshakeFinished(Channel channel) {
        logger.debug("WS handshake finished: {}", channel);
        eventHandler.handshakeFinished(channel);
    }

    /**
     * Called from each channel's close future listener, so it runs once per channel whatever
     * caused the close.
     */
    public void connectionClosed(Channel channel) {
        logger.debug("WS connection closed: {}", channel);
        eventHandler.connectionClosed(channel);
    }

    /**
     * Shut down server gracefully. Not immediate - wait until all processing is finished.
     */
    public void shutdownGracefully() {
        logger.info("WebSocketServer graceful shut down...");
        // Returns at once; the groups finish their pending tasks in the background.
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
        trafficCounterExecutorServer.shutdown();
    }

    /**
     * Shut down server immediately. Do not wait for all processing to be finished.
     *
     * @throws InterruptedException
     */
    public void shutdownNow() throws InterruptedException {
        logger.info("WebSocketServer immediate shut down...");
        // Zero quiet period and zero timeout, and sync() waits until each group has terminated.
        // The boss group stops first, so no new connections are accepted while the workers stop.
        bossGroup.shutdownGracefully(0, 0, TimeUnit.MILLISECONDS).sync();
        workerGroup.shutdownGracefully(0, 0, TimeUnit.MILLISECONDS).sync();
        trafficCounterExecutorServer.shutdownNow();
    }

    /**
     * Get traffic statistics for this web socket server.
     * @return TrafficCounter class instance
     */
    public TrafficCounter getTrafficCounter() { return globalTrafficShapingHandler == null ? null : globalTrafficShapingHandler.trafficCounter(); }

}
