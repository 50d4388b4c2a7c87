/*
 * Connects to one server over a WebSocket and exchanges typed messages with it. The constructor
 * builds a MessageTypeHandler, hands it to a WebSocketClient as the receiver of incoming messages,
 * and registers this client and a ping-pong handler on it. After start(), channelActive sends a
 * HelloMsg. The server's HelloMsg sets serverId and triggers deviceConnected on the listeners, and
 * a closed channel triggers deviceDisconnected. Sends go straight to the socket or through a
 * one-worker bounded executor. Failed sends become a MessageProcessingFailedMsg dispatched
 * locally. Call shutdown() to release the executor and socket; otherwise a JVM shutdown hook does
 * it.
 */
package com.dalsano.netty.client;

import com.dalsano.netty.common.ChannelUtils;
import com.dalsano.netty.common.DeviceConnectivityListener;
import com.dalsano.netty.common.MessageSender;
import com.dalsano.netty.service.basic.msg.BasicMessageTypes;
import com.dalsano.netty.service.basic.msg.HelloMsg;
import com.dalsano.netty.service.basic.msg.MessageProcessingFailedMsg;
import com.dalsano.netty.service.basic.msg.PingMsg;
import com.dalsano.netty.service.util.PingPongMessageHandler;
import com.dalsano.netty.service.util.msg.TraceRouteMsg;
import com.dalsano.netty.ws.client.WebSocketClient;
import com.dalsano.netty.ws.common.NettyChannelStateListener;
import com.dalsano.netty.ws.mhf.MessageTypeHandler;
import com.dalsano.netty.ws.mhf.MessageTypeRegistrationException;
import com.dalsano.netty.ws.mhf.MessageTypesRepository;
import com.dalsano.netty.ws.mhf.annotation.MessageHandlerMethod;
import com.dalsano.netty.ws.mhf.msg.MessageBase;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client connects to a single server. If there are multiple servers then
 * initiate multiple clients.
 * 
 */
public class Client implements NettyChannelStateListener, MessageSender {

    private static final Logger LOGGER = LoggerFactory.getLogger(Client.class);

    // Listener that are notified when Client connects/disconnects from a server
    private List<DeviceConnectivityListener> deviceConnectivityListeners = new ArrayList<>();

    // Sent to the server in the HelloMsg.
    // Default false.
    private boolean isMaster = false;

    // Client identifier.
    private String deviceId;

    // Server Identifier
    private String serverId;

    /**
     * Owns the channel; connect, close and every outgoing message go through it.
     */
    private WebSocketClient webSocketClient;

    /**
     * Receives incoming messages from the WebSocketClient and also locally generated
     * MessageProcessingFailedMsg, dispatching both to the registered handler objects.
     */
    private MessageTypeHandler messageConsumer;

    // queue used when async messages are sent
    private ExecutorService asynchronousMessageSendQueue;

    // JVM shutdown hook registered for this client
    private Thread shutdownHook;

    // Logging tag used in error/logging messages.
    // Helps identify from which Client the message is coming from.
    private String logTag;

    /**
     * Uses WSS, no key manager factory, a send queue of 100 and a non-master HelloMsg.
     */
    public Client(String deviceId, List<String> addresses, int port, int connectTimeoutMs, boolean allowUntrustedCertificates, KeyStore trustStore) throws ClientConfigurationException {
        this(deviceId, addresses, port, connectTimeoutMs, allowUntrustedCertificates, true, trustStore, null, 100, false);
    }

    /**
     * The configuration's maxSendQueueSize defaults to 0, so unless it is set, sendMessage sends
     * on the caller's thread.
     */
    public Client(ClientConfiguration conf) throws ClientConfigurationException {
        this(conf.getDeviceId(), conf.getAddresses(), conf.getPort(), conf.getConnectTimeoutMs(), conf.isAllowUntrustedCertificates(), conf.isUseWss(),
                conf.getTrustStore(), conf.getKeyManagerFactory(), conf.getMaxSendQueueSize(), conf.isMaster());
    }

    /**
     * newEventLoopGroup checks the addresses before creating the group, so an empty list throws
     * without starting an event loop thread.
     */
    public Client(String deviceId, List<String> addresses, int port, int connectTimeoutMs,
                  boolean allowUntrustedCertificates, boolean useWss,
                  KeyStore trustStore, KeyManagerFactory keyManagerFactory, int maxSendQueueSize,
                  boolean isMaster) throws ClientConfigurationException {
        this(deviceId, addresses, port, connectTimeoutMs, allowUntrustedCertificates, useWss, trustStore, keyManagerFactory, newEventLoopGroup(addresses),
                maxSendQueueSize, isMaster);
    }

    /**
     * Every other constructor ends here.
     */
    public Client(String deviceId, List<String> addresses, int port, int connectTimeoutMs,
                  boolean allowUntrustedCertificates, boolean useWss,
                  KeyStore trustStore, KeyManagerFactory keyManagerFactory, EventLoopGroup eventLoopGroup, int maxSendQueueSize,
                  boolean isMaster) throws ClientConfigurationException {

        // A null or empty list fails before anything is built or registered.
        if (addresses == null || addresses.isEmpty()) {
            throw new ClientConfigurationException("Undefined target addresses");
        }

        this.logTag = "ClientId: " + deviceId;
        this.deviceId = deviceId;
        this.isMaster = isMaster;

        // Built before the WebSocketClient because it is passed to it as the consumer of incoming
        // messages.
        messageConsumer = new MessageTypeHandler(logTag);

        // Initialize the websocket client
        webSocketClient = new WebSocketClient(addresses,
                port, connectTimeoutMs, "central", StandardCharsets.UTF_8, allowUntrustedCertificates, useWss,
                trustStore, keyManagerFactory, eventLoopGroup,
                "CHANNEL_ENDPOINT", messageConsumer, logTag);

        // Makes channelActive and channelClosed below run on connection changes.
        webSocketClient.addNettyChannelStateListener(this);

        try {
            // The repository is a process-wide singleton, so this runs again for every Client
            // built; failure is turned into an unchecked exception, keeping
            // ClientConfigurationException the only checked one.
            MessageTypesRepository.getInstance().registerMessageTypes(BasicMessageTypes.BASIC_MESSAGE_TYPES);
        } catch (MessageTypeRegistrationException e) {
            // Should never happen
            throw new RuntimeException("Could not register basic message types", e);
        }

        // Registers this object so handleHelloMessage receives the server's HelloMsg.
        messageConsumer.registerHandler(this);
        // add server auto ping-pong as a basic behaviour of the client
        messageConsumer.registerHandler(new PingPongMessageHandler(deviceId, this));

        // With a positive size the single worker takes one task directly and the queue holds up to
        // maxSendQueueSize more; with 100, a 102nd pending send is rejected while the worker is
        // busy. Zero or less leaves the executor null.
        if (maxSendQueueSize > 0) {
            // Note: there's 1 worker still processing sent messages
            asynchronousMessageSendQueue = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(maxSendQueueSize));
        }

        // Release the send queue and the websocket client when the application stops.
        shutdownHook = new Thread(this::onShutDown);
        // If the application never calls shutdown(), the hook releases the executor and socket at
        // JVM exit.
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    private static EventLoopGroup newEventLoopGroup(List<String> addresses) throws ClientConfigurationException {
        if (addresses == null || addresses.isEmpty()) {
            throw new ClientConfigurationException("Undefined target addresses");
        }
        // One event loop thread per client.
        return new NioEventLoopGroup(1);
    }

    public void shutdown() {
        // Removing the hook first stops onShutDown running a second time at exit; Runtime throws
        // IllegalStateException if the JVM is already shutting down.
        Runtime.getRuntime().removeShutdownHook(shutdownHook);
        onShutDown();
    }

    /**
     * Runs from shutdown(), which first removes the JVM shutdown hook, or from that hook at JVM
     * exit. Executor shutdown rejects new sends, but messages already queued are still sent by
     * the worker.
     */
    private void onShutDown() {
        // Null when the client was built with a send queue size of zero or less.
        if (asynchronousMessageSendQueue != null) {
            asynchronousMessageSendQueue.shutdown();
        }

        webSocketClient.shutDown(true);
        LOGGER.info("shutdown: {}", this);
    }

    /**
     * Start connecting to the server
     */
    public void start() {
        // Once the channel is active, channelActive sends the HelloMsg.
        webSocketClient.connect();
    }

    /**
     * Stops the connection to the server
     */
    public void stop() {
        // A null channel means no connection exists, so nothing is closed; unlike shutdown(), the
        // executor and WebSocketClient are left as they are.
        if (webSocketClient.getChannel() != null) {
            LOGGER.debug("Closing connection channel for : {}", webSocketClient.getChannel());
            webSocketClient.getChannel().close();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // MessageTypes and consumers
    ///////////////////////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerMessageTypes(Map<Integer, Class<?>> messageTypeIdToClassMap) throws MessageTypeRegistrationException {
        // Types registered through one client are visible to every client in the process.
        MessageTypesRepository.getInstance().registerMessageTypes(messageTypeIdToClassMap);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHandler(Object handler) {
        // The handler joins the same dispatcher that gets incoming messages and local failure
        // messages.
        messageConsumer.registerHandler(handler);
    }

    public void registerConsumers(MessageTypeHandler handler) {
        messageConsumer.registerConsumers(handler);
    }


    ///////////////////////////////////////////////////////////////////////////
    // NettyChannelStateListeners callbacks
    ///////////////////////////////////////////////////////////////////////////

    /**
     * When the websocket connection is established send a
     * {@link HelloMsg}
     *
     * @param channel
     */
    @Override
    public void channelActive(Channel channel) {
        LOGGER.debug("Channel active {}", channel);
        // Sent straight through the WebSocketClient, skipping the send queue and the failure
        // listener of sendMessageNow; isMaster is read here, so setMaster only affects the next
        // connection.
        webSocketClient.sendMessage(new HelloMsg(deviceId).setMaster(isMaster));
    }

    @Override
    public void channelClosed(Channel channel) {
        LOGGER.debug("Channel closed {}", channel);
        // serverId is the one from the last HelloMsg received, or null if none came before the
        // close.
        deviceConnectivityListeners.forEach(l -> l.deviceDisconnected(serverId));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Message callbacks
    ///////////////////////////////////////////////////////////////////////////
    @MessageHandlerMethod
    public void handleHelloMessage(HelloMsg helloMsg, Channel channel) {
        // Overwritten on every HelloMsg, so the latest one decides the id reported to listeners.
        serverId = helloMsg.getSource();
        LOGGER.debug("Received HelloMsg from {}", serverId);
        deviceConnectivityListeners.forEach(l -> l.deviceConnected(serverId, ChannelUtils.getPeerCertificates(channel)));
    }
    ///////////////////////////////////////////////////////////////////////////
    // Send message methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public Optional<ChannelFuture> sendMessageNow(MessageBase messageBase) {
        // Only an unset source is filled in, so a message that already names its origin keeps it.
        if (messageBase.getSource() == null) {
            messageBase.setSource(deviceId);
        }

        Optional<ChannelFuture> channelFuture = webSocketClient.sendMessage(messageBase);
        // An empty Optional gives no future to watch, so no failure message is produced.
        if (channelFuture.isPresent()) {
            channelFuture.get().addListener((future) -> {
                // Runs when the write completes; a write counts as failed when cancelled or done
                // without success.
                if (future.isCancelled()
                        || (future.isDone() && !future.isSuccess())) {
                    // send message failed

                    try {
                        // get() on a failed future throws ExecutionException, and on a cancelled
                        // one CancellationException; both land in the catch below, which logs the
                        // exception message.
                        if (future.isDone() && future.get() instanceof Exception) {
                            LOGGER.warn("{} | Could not send message {}. Sending MessageProcessingFailedMsg back for {} {}",
                                    logTag,
                                    messageBase.getTarget(),
                                    messageBase,
                                    future.get());
                        } else {
                            LOGGER.warn("{} | Could not send message {}. Sending MessageProcessingFailedMsg back for {}",
                                    logTag,
                                    messageBase.getTarget(),
                                    messageBase);
                        }
                    } catch (ExecutionException | CancellationException e) {
                        LOGGER.warn("{} | Could not send message {} to {}. Ex: {} ",
                                logTag,
                                messageBase.getTarget(),
                                messageBase,
                                e.getMessage());
                    }

                    // Send MessageProcessingFailedMsg back.
                    MessageProcessingFailedMsg msg = new MessageProcessingFailedMsg(messageBase.getSource(),
                            messageBase.getOperationId(),
                            2,
                            "Send failed from " + deviceId + " to " + messageBase.getTarget(),
                            messageBase.toString());
                    msg.setSource(deviceId);

                    // Send the reply msg via MessageHandler. This ensures that the msg will get to
                    // right place.
                    messageConsumer.handle(msg, null);
                }
            });
        }

        // Returned before the write completes; the failure handling above runs later.
        return channelFuture;
    }

    @Override
    public void sendMessage(MessageBase messageBase) {
        if (asynchronousMessageSendQueue == null) {
            sendMessageNow(messageBase);
        } else {
            // One worker drains the queue in FIFO order, so messages keep their submission order;
            // execute throws RejectedExecutionException when the queue is full or after shutdown.
            asynchronousMessageSendQueue.execute(() -> sendMessageNow(messageBase));
        }
    }

    @Override
    public Optional<ChannelFuture> sendMessageServerNow(MessageBase message) {
        // This client talks to one server, so a server send is an ordinary send.
        return sendMessageNow(message);
    }

    /**
     * Queue the messages if configured otherwise it is sent immediately
     */
    @Override
    public void sendMessageServer(MessageBase message) {
        sendMessage(message);
    }

    @Override
    public void executeInDeviceWorkerThread(String deviceId, Runnable runnable) {
        // Runs the task on the event loop of this client's single channel, whatever deviceId is
        // given; a zero delay queues it on that thread instead of running it inline.
        webSocketClient.getChannel().eventLoop().schedule(runnable, 0, TimeUnit.SECONDS);
    }

    @Override
    public void sendTraceMessage(String deviceId, String operationId) {
        TraceRouteMsg traceMsg = new TraceRouteMsg(deviceId, operationId);
        // The hop list starts with this client's id.
        traceMsg.addHop(this.deviceId);
        sendMessage(traceMsg);
    }

    @Override
    public void sendPingMessage(String deviceId, String operationId) {
        PingMsg message = new PingMsg(deviceId, operationId);
        message.setPingInitiatedTimestamp(System.currentTimeMillis());
        // Sent directly so time spent in the send queue is not added after the timestamp.
        sendMessageNow(message);
    }

    public void addNettyChannelStateListener(NettyChannelStateListener listener) {
        webSocketClient.addNettyChannelStateListener(listener);
    }

    public void removeNettyChannelStateListener(NettyChannelStateListener listener) {
        webSocketClient.removeNettyChannelStateListener(listener);
    }

    public void addDeviceConnectivityListener(DeviceConnectivityListener listener) {
        // No duplicate check: a listener added twice is notified twice, and one remove drops one
        // occurrence.
        this.deviceConnectivityListeners.add(listener);
    }

    public void removeDeviceConnectivityListener(DeviceConnectivityListener listener) {
        this.deviceConnectivityListeners.remove(listener);
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Null until the server's HelloMsg arrives.
     */
    public String getServerId() {
        return serverId;
    }

    public String getAddress() {
        return webSocketClient.getAddress();
    }

    public int getPort() {
        return webSocketClient.getPort();
    }

    public boolean isMaster() {
        return isMaster;
    }

    public void setMaster(boolean master) {
        // Takes effect with the next HelloMsg, sent when a channel becomes active.
        isMaster = master;
    }

    @Override
    public String getCurrentDeviceId() {
        return getDeviceId();
    }

    @Override
    public String toString() {
        return "Client{" +
                "clientId='" + deviceId + '\'' +
                ", remote serverId='" + serverId + '\'' +
                '}';
    }
}
