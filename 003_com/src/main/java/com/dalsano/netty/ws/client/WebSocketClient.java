package com.dalsano.netty.ws.client;

import com.dalsano.netty.ws.common.NettyChannelStateListener;
import com.dalsano.netty.ws.common.WebSocketMessageHandler;
import com.dalsano.netty.ws.mhf.MessageTypeHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.KeyManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web socket client.
 * <p>
 * Connects to one of the given server addresses and switches to the next one when a connection attempt fails.
 *
 * @see WebSocketClientChannelInitializer for more information
 */
public class WebSocketClient extends Thread {
    private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketClient.class);
    private static final String SENDING_MESSAGE_LOG = "{} | Sending message {}";
    private final MessageTypeHandler messageConsumer;
    private final List<String> addresses;
    // index of the current address
    private int currentAddress = 0;
    private final int port;
    private final String regionId;
    private final Charset charset;
    private final boolean skipCertificateValidation;
    private final boolean useWss;
    private final KeyStore trustStore;
    private final KeyManagerFactory keyManagerFactory;
    private Channel channel;
    private List<NettyChannelStateListener> channelStateListener = new ArrayList<>();
    private String endpoint;
    private EventLoopGroup workerGroup = null;
    private int waitMsBeforeReconnect = 5000;
    private String logTag;
    private int connectTimeoutMs = 10000;

    /**
     * Constructs a {@link WebSocketClient} instance with the given server address, port and WebSocket path.
     * @param addresses   the address of the server
     * @param port   the port number to connect to
     * @param connectTimeoutMs the timout to wait for a connection
     * @param regionId the regionId this client is connected to or owned by
     * @param charset   the character set for the client and server messages
     * @param skipCertificateValidation indicates if the client should skip the certificate check during SSL Handshake
     * @param useWss indicates if the client should use a secure WSS connection
     * @param trustStore instance of the trust chain needed to validate authentication and authorization
     * @param keyManagerFactory instance of the service certificate
     * @param workerGroup netty worker group to be used for thread management
     * @param endpoint the endpoint path  the client should call , https://server.example/{endpoint} (client ---> server)
     * @param messageConsumer the service that will process the data
     * @param logTag additional information on the origin of the message
     */
    public WebSocketClient(List<String> addresses, int port, int connectTimeoutMs, String regionId, Charset charset, boolean skipCertificateValidation,
                           boolean useWss, KeyStore trustStore, KeyManagerFactory keyManagerFactory, EventLoopGroup workerGroup, String endpoint, MessageTypeHandler messageConsumer,
                           String logTag) {
        this.addresses = addresses;
        this.port = port;
        this.connectTimeoutMs = connectTimeoutMs;
        this.regionId = regionId;
        this.charset = charset;
        this.skipCertificateValidation = skipCertificateValidation;
        this.useWss = useWss;
        this.trustStore = trustStore;
        this.endpoint = endpoint;
        this.logTag = logTag;
        this.messageConsumer = messageConsumer;
        this.keyManagerFactory = keyManagerFactory;
        this.workerGroup = workerGroup;
    }

    public void addNettyChannelStateListener(NettyChannelStateListener listener) {
        channelStateListener.add(listener);
    }

    public void removeNettyChannelStateListener(NettyChannelStateListener listener) {
        channelStateListener.remove(listener);
    }

    /**
     * Starts the WebSocket client thread to establish a connection.
     */
    public void connect() {
        start();
    }

    @Override
    public void run() {

        // infinite loop is intended, the client keeps reconnecting
        while (true) {
            ChannelActiveHandler channelActiveHandler = new ChannelActiveHandler(channelStateListener);
            Bootstrap b = new Bootstrap();
            b.group(workerGroup);
            b.channel(NioSocketChannel.class);
            b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeoutMs);
            b.option(ChannelOption.SO_KEEPALIVE, true);
            b.option(ChannelOption.AUTO_READ, true);
            b.handler(new WebSocketClientChannelInitializer(channelActiveHandler, endpoint, regionId, charset, skipCertificateValidation, useWss, trustStore, keyManagerFactory ));
            try {
                LOGGER.debug("Starting connection to: {}:{}", addresses.get(currentAddress), port);
                ChannelFuture connectFuture = b.connect(addresses.get(currentAddress), port).sync();

                LOGGER.debug("Connected: {}:{}", addresses.get(currentAddress), port);
                channel = connectFuture.channel();
                channel.pipeline().addLast(new WebSocketMessageHandler(messageConsumer));


                channelActiveHandler.waitTillFullyConnected();
                LOGGER.info("Confirmed connected to: {}:{}", addresses.get(currentAddress), port);

                channel.closeFuture().sync();
                // channel closed -> wait, then attempt reconnect
                Thread.sleep(waitMsBeforeReconnect);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            } catch (Exception e) {

                if (!LOGGER.isDebugEnabled()) {
                    LOGGER.warn("Could not connect to server {} on port {}", addresses.get(currentAddress), port);
                }
                else {
                    LOGGER.debug("Could not connect to server {} on port {}", addresses.get(currentAddress), port, e);
                }

                // attempt reconnect
                // # minus 1 to get the last possible position
                // if many addresses
                if(currentAddress < addresses.size() - 1) {
                    currentAddress ++;
                }
                // else go to the first position
                else {
                    currentAddress = 0;
                }

                try {
                    Thread.sleep(waitMsBeforeReconnect);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }

            }
        }
    }

    /**
     * Attempts to shut down the WebSocket client gracefully.
     * The operation can be blocking or non-blocking based on the {@code blocking} flag.
     *
     * @param blocking indicates if shutdown should block or not
     */
    public void shutDown(boolean blocking) {
        LOGGER.info("Shutting down the connection to server {} on port {}", addresses.get(currentAddress), port);
        if (blocking) {
            try {
                workerGroup.shutdownGracefully().sync();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else {
            workerGroup.shutdownGracefully();
        }

        interrupt();
    }


    /**
     * Sends a message over the WebSocket channel.
     *
     * @param channel the netty channel
     * @param msg the protocol message to be sent
     */
    public void sendMessage(Channel channel,  Object msg) {
        if (LOGGER.isTraceEnabled())
            LOGGER.trace(SENDING_MESSAGE_LOG, logTag, msg);
        channel.writeAndFlush(msg);
    }

    /**
     * Sends a message over the WebSocket channel.
     *
     * @param channel the netty channel
     * @param msg the protocol message to be sent
     */
    public void sendMessage(Channel channel,  Object msg, ChannelFutureListener listener) {
        if (LOGGER.isTraceEnabled())
            LOGGER.trace(SENDING_MESSAGE_LOG, logTag, msg);
        channel.writeAndFlush(msg).addListener(listener);
    }

    /**
     * Sends a message over the WebSocket channel.
     *
     * @param msg the protocol message to be sent
     */
    public Optional<ChannelFuture> sendMessage(Object msg) {
        if (LOGGER.isTraceEnabled())
            LOGGER.trace(SENDING_MESSAGE_LOG, logTag, msg);
        Channel current = channel;
        if (current == null)
            return Optional.empty();
        return Optional.ofNullable(current.writeAndFlush(msg));
    }

    public String getAddress() {
        return addresses.get(currentAddress);
    }

    public int getPort() {
        return port;
    }

    public String getRegionId() {
        return regionId;
    }

    public int getWaitMsBeforeReconnect() {
        return waitMsBeforeReconnect;
    }

    public void setWaitMsBeforeReconnect(int waitMsBeforeReconnect) {
        this.waitMsBeforeReconnect = waitMsBeforeReconnect;
    }

    public Channel getChannel() {
        return channel;
    }
}
