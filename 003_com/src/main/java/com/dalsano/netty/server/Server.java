/*
 * Runs a websocket server that tracks which channel reaches each agent device, master server and
 * slave server, and routes each message over a direct device channel or over a channel to another
 * server. Inbound channels are recorded in connectionOpened, receive the routing-layer handler in
 * handshakeFinished, and are sorted by handleHelloMessage into master, slave or agent entries in
 * the RoutingTable. After a hello, servers exchange reachable-server lists to learn routes that go
 * through their neighbours, and they broadcast ServersLeftNetworkMsg when a server channel closes.
 * Outbound clients to slaves are built by addSlave and started only by start. Asynchronous sends
 * run in submission order on one worker thread, and a send that cannot be routed or fails produces
 * a MessageProcessingFailedMsg for the source.
 */
package com.dalsano.netty.server;

import com.dalsano.netty.client.Client;
import com.dalsano.netty.client.ClientConfigurationException;
import com.dalsano.netty.common.AgentIdConflictHandler;
import com.dalsano.netty.common.ChannelUtils;
import com.dalsano.netty.common.DeviceConnectivityListener;
import com.dalsano.netty.common.MasterConnectivityListener;
import com.dalsano.netty.common.MessageSender;
import com.dalsano.netty.common.SlaveConnectivityListener;
import com.dalsano.netty.service.basic.msg.BasicMessageTypes;
import com.dalsano.netty.service.basic.msg.ConnectionRejectedMsg;
import com.dalsano.netty.service.basic.msg.HelloMsg;
import com.dalsano.netty.service.basic.msg.MessageProcessingFailedMsg;
import com.dalsano.netty.service.basic.msg.PingMsg;
import com.dalsano.netty.service.basic.msg.ReachableServersRequestMsg;
import com.dalsano.netty.service.basic.msg.ReachableServersResponseMsg;
import com.dalsano.netty.service.basic.msg.ServersLeftNetworkMsg;
import com.dalsano.netty.service.util.PingPongMessageHandler;
import com.dalsano.netty.service.util.TraceMessageHandler;
import com.dalsano.netty.service.util.msg.TraceRouteMsg;
import com.dalsano.netty.ws.common.NettyChannelStateListener;
import com.dalsano.netty.ws.common.WebSocketMessageHandler;
import com.dalsano.netty.ws.mhf.MessageTypeHandler;
import com.dalsano.netty.ws.mhf.MessageTypeRegistrationException;
import com.dalsano.netty.ws.mhf.MessageTypesRepository;
import com.dalsano.netty.ws.mhf.annotation.MessageHandlerMethod;
import com.dalsano.netty.ws.mhf.msg.MessageBase;
import com.dalsano.netty.ws.server.WebSocketInitializationException;
import com.dalsano.netty.ws.server.WebSocketServer;
import com.dalsano.netty.ws.server.WebSocketServerEventHandler;
import com.dalsano.netty.ws.server.stats.TrafficStatistics;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A server that can route messages to other servers and handle lifecycle of devices and servers connected via websockets.
 */
public class Server implements WebSocketServerEventHandler, NettyChannelStateListener, MessageSender {

    private static final Logger LOGGER = LoggerFactory.getLogger(Server.class);
    /**
     * Per-channel flag that says whether the peer may reach the application-layer handlers. Each
     * hello path sets it, and handleMessageForThisServer and getSandboxedDeviceIds read it; a
     * channel that has not sent a hello has no value.
     */
    private static final AttributeKey<Boolean> ALLOW_APP_LAYER_ACCESS_ATTRIBUTE = AttributeKey.valueOf("app_layer_allowed");
    /**
     * Set only in connectionOpened, so it marks channels accepted by this server's listener.
     * handleHelloMessage treats a hello that carries a slave ID as a slave only when this flag is
     * absent.
     */
    private static final AttributeKey<Boolean> INBOUND_CONNECTION_ATTRIBUTE = AttributeKey.valueOf("inbound_connection");
    private static final String RECEIVED_HELLO_MSG_LOG = "Received HelloMsg from {}, remoteAddr: {}";
    private static final String SENDING_MESSAGE_LOG = "{} | Sending message {}";
    /**
     * Type ID of MessageProcessingFailedMsg, cached so handleProxyMessages never answers a failure
     * message with another failure message.
     */
    private final long messageProcessingFailedMsgId;
    private String serverDeviceId;

    private final RoutingTable routingTable = new RoutingTable();
    /**
     * Every websocket channel feeds this handler first, through webSocketMessageHandler, and each
     * slave client feeds it through addSlave; the other two handlers are reached only through
     * handleProxyMessages.
     */
    private final MessageTypeHandler routingLayerMessageHandler;
    /**
     * Used instead of the application layer for messages addressed to this server from a channel
     * without app-layer access, but only while a clientVerifier is set.
     */
    private final MessageTypeHandler sandboxMessageHandler;
    private final MessageTypeHandler applicationLayerMessageHandler;
    /**
     * Plain HashSets with no synchronization; listeners are called in iteration order from
     * whichever thread processes the hello or close event.
     */
    private Set<DeviceConnectivityListener> deviceConnectivityListeners = new HashSet<>();
    private Set<MasterConnectivityListener> masterConnectivityListeners = new HashSet<>();
    private Set<SlaveConnectivityListener> slaveConnectivityListeners = new HashSet<>();

    /**
     * Listener for websocket messages, bounded to current server
     */
    private final WebSocketMessageHandler webSocketMessageHandler;

    /**
     * Decides if connected server is legit master server; without one set, none is
     */
    private Predicate<MasterPassport> masterServerChecker = masterPassport -> false;

    private int port;
    private String address;
    /**
     * Send queue bound handed to each slave Client that addSlave creates.
     */
    private int maxClientSendQueueSizes;
    /**
     * Optional; when set, getChannelForDevice asks it which server is responsible for a device
     * that has no direct channel here.
     */
    private ServerDevicesRegistry serverDevicesRegistry = null;
    /**
     * One worker thread with a queue bounded by maxSendQueueSize; sendMessage and
     * sendMessageServer put their work here.
     */
    private ExecutorService asynchronousMessageSendQueue;
    private WebSocketServer wsServer;

    /**
     * Both maps are keyed by the slave's device ID, and addSlave, removeSlave and
     * setSlavesConnectionSettings keep them in step.
     */
    private Map<String, ServerConnectionSettings> slavesConnectionSettingsMap = new HashMap<>();
    private Map<String, Client> clientsToSlavesMap = new HashMap<>();
    private String logTag;
    private KeyStore trustStore;
    /**
     * When null, every agent gets app-layer access and the sandbox handler is never used.
     */
    private ClientVerifier clientVerifier = null;
    private KeyManagerFactory keyMgrFactory;
    /**
     * When set, it is consulted both when a channel opens and again when it closes.
     */
    private IncomingConnectionVerifier incomingConnectionVerifier = null;
    /**
     * Holds the open time of each channel that has not yet sent a hello. The entry is removed on
     * the hello or on close, and the live map is exposed through
     * getChannelToConnectedTimestampMap.
     */
    private ConcurrentHashMap<Channel, Long> channelToConnectedTimestampMap = new ConcurrentHashMap<>(1000);
    private AgentIdConflictHandler conflictHandler = new AgentIdConflictHandler();
    private Thread shutdownHook;

    /**
     * Creates server with default configuration.
     *
     * @param serverConnectionSettings settings that describes server
     */
    public Server(ServerConnectionSettings serverConnectionSettings, KeyManagerFactory keyMgrFactory, KeyStore trustStore,
                  Consumer<TrafficStatistics> trafficStatisticsConsumer) {
        // Defaults: client certificates not required, a global async send queue of 50000 and a
        // per-slave-client queue of 10000.
        this(serverConnectionSettings, keyMgrFactory, trustStore, false, 50000, 10000, trafficStatisticsConsumer);
    }

    /**
     * Creates server with default specified by configuration object.
     *
     * @param configuration            settings that describes server and defines it's configuration
     * @param trafficStatisticsConsumer consumer for traffic statistics
     */
    public Server(ServerConfiguration configuration, Consumer<TrafficStatistics> trafficStatisticsConsumer) {
        // Unpacks the configuration object into the full constructor, one field per parameter.
        this(configuration.getServerConnectionSettings(), configuration.getKeyMgrFactory(), configuration.getTrustStore(),
                configuration.isRequireClientCertificates(), configuration.getMaxSendQueueSize(), configuration.getMaxClientSendQueueSizes(),
                trafficStatisticsConsumer);
    }

    /**
     * Creates server.
     *
     * @param serverConnectionSettings  settings that describes server
     * @param keyMgrFactory             factory of keystores for server
     * @param trustStore                keystore for validation of clients
     * @param requireClientCertificates if true, server requires client certificates from clients
     * @param maxSendQueueSize          maximum wating queue of asynchronous messages
     * @param maxClientSendQueueSizes   maximum wating queue of asynchronous messages per client
     * @param trafficStatisticsConsumer consumer for traffic statistics
     */
    public Server(ServerConnectionSettings serverConnectionSettings, KeyManagerFactory keyMgrFactory, KeyStore trustStore,
                  boolean requireClientCertificates, int maxSendQueueSize, int maxClientSendQueueSizes,
                  Consumer<TrafficStatistics> trafficStatisticsConsumer) {
        super();
        this.serverDeviceId = serverConnectionSettings.getDeviceId();
        this.keyMgrFactory = keyMgrFactory;

        try {
            // Registration goes into the process-wide repository and happens before any handler is
            // built, so hello and routing messages can be decoded as soon as channels open.
            registerMessageTypes(BasicMessageTypes.BASIC_MESSAGE_TYPES);
        } catch (MessageTypeRegistrationException e) {
            //Server can't work without this handlers
            throw new RuntimeException("Could not register basic message types", e);
        }
        // The instance is built only to read its type ID; its null fields are never sent.
        messageProcessingFailedMsgId = new MessageProcessingFailedMsg(null, null, 0, null).getMessageTypeId();
        this.trustStore = trustStore;
        
        this.address = serverConnectionSettings.getAddress();
        this.port = serverConnectionSettings.getPort();
        this.maxClientSendQueueSizes = maxClientSendQueueSizes;
        routingLayerMessageHandler = new MessageTypeHandler(this.serverDeviceId + " routing layer");
        applicationLayerMessageHandler = new MessageTypeHandler(this.serverDeviceId + " application layer");
        sandboxMessageHandler = new MessageTypeHandler(this.serverDeviceId + " sandbox layer");
        // One handler instance wraps the routing layer and is added to every handshaken channel's
        // pipeline.
        webSocketMessageHandler = new WebSocketMessageHandler(routingLayerMessageHandler);
        this.logTag = "ServerId: " + this.serverDeviceId;

        // Registering this object exposes its @MessageHandlerMethod methods below (hello,
        // reachable-server, server-left and proxy handling) to every inbound message.
        routingLayerMessageHandler.registerHandler(this);
        routingLayerMessageHandler.registerHandler(new TraceMessageHandler(serverDeviceId, this));
        routingLayerMessageHandler.registerHandler(new PingPongMessageHandler(serverDeviceId, this));

        // With one thread, queued sends run strictly in submission order. When the bounded queue
        // is full, the executor's default abort policy makes submit throw
        // RejectedExecutionException back to the caller of sendMessage or sendMessageServer.
        asynchronousMessageSendQueue = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(maxSendQueueSize));

        // The websocket server is only built here, with this object as its event handler; nothing
        // listens until start calls runServer.
        wsServer = new WebSocketServer(address, port, serverConnectionSettings.getAllowedRegions(), this, StandardCharsets.UTF_8,
                trustStore, keyMgrFactory, true, requireClientCertificates, trafficStatisticsConsumer);
    }

    /**
     * Adds handler of those messages that can be sent even in sandbox state (if the server checks client sertificate)
     *
     * @param messageHandler
     */
    public void registerSandboxLayerHandler(Object messageHandler) {
        // Slave clients that already exist are given the whole sandbox handler as well, so
        // messages arriving over outbound slave links reach the new handler. Clients created later
        // by addSlave receive only the routing-layer consumers.
        sandboxMessageHandler.registerHandler(messageHandler);
        clientsToSlavesMap.values()
                .forEach(client -> client.registerHandler(sandboxMessageHandler));
    }

    /**
     * Adds handler of application layer messages.
     *
     * @param messageHandler
     */
    @Override
    public void registerHandler(Object messageHandler) {
        // As with the sandbox layer, every existing slave client is also handed the whole
        // application-layer handler.
        applicationLayerMessageHandler.registerHandler(messageHandler);
        clientsToSlavesMap.values()
                .forEach(client -> client.registerHandler(applicationLayerMessageHandler));
    }

    /**
     * Registers routing layer handler.
     *
     * @param messageHandler
     */
    public void registerRoutingLayerHandler(Object messageHandler) {
        routingLayerMessageHandler.registerHandler(messageHandler);
        clientsToSlavesMap.values()
                .forEach(client -> client.registerHandler(routingLayerMessageHandler));
    }

    /**
     * Sets the predicate that decides whether a connecting master server is accepted.
     * @param masterServerChecker
     */
    public void setMasterServerChecker(Predicate<MasterPassport> masterServerChecker) {
        // Replaces the default predicate, which rejects every master.
        this.masterServerChecker = masterServerChecker;
    }

    /**
     * Replaces the whole slave set: existing clients are shut down and both maps cleared before
     * the new entries are added. A slave whose client cannot be configured is logged and skipped,
     * and the remaining entries are still added. The new clients are not started here; start
     * starts the clients present when it runs.
     */
    public void setSlavesConnectionSettings(List<ServerConnectionSettings> slavesConnectionSettings) {
        stopClients();
        clientsToSlavesMap.clear();
        slavesConnectionSettingsMap.clear();
        for (ServerConnectionSettings slaveConfig : slavesConnectionSettings) {
            try {
                addSlave(slaveConfig);
            } catch (ClientConfigurationException e) {
                LOGGER.warn("Error adding slave {}", slaveConfig, e);
            }
        }
    }

    public AgentIdConflictHandler getConflictHandler() {
        return conflictHandler;
    }

    public void setConflictHandler(AgentIdConflictHandler conflictHandler) {
        this.conflictHandler = conflictHandler;
    }

    /**
     * Each client's shutdown failure is logged at debug level, so one failing client does not stop
     * the others from being shut down.
     */
    private void stopClients() {
        clientsToSlavesMap.values().forEach(client -> {
            try {
                client.shutdown();
            } catch (Exception e) {
                LOGGER.debug("", e);
            }
        });
    }

    /**
     * Adds new slave to server. The client for the slave is started when the server is started.
     * @param slaveConfig
     * @return client connected to the slave
     */
    public Client addSlave(ServerConnectionSettings slaveConfig) throws ClientConfigurationException {
        // The client identifies itself with this server's ID and connects to the single address
        // and port from the slave settings, using this server's trust store and key managers.
        Client client = new Client(serverDeviceId, Collections.singletonList(slaveConfig.getAddress()), slaveConfig.getPort(),
                30_000, slaveConfig.isAllowUntrustedCertificates(), slaveConfig.isUseWss(), trustStore, keyMgrFactory,
                maxClientSendQueueSizes, true);

        // Messages that arrive from the slave over this outbound link go through the same
        // routing-layer handlers as inbound websocket traffic, including handleProxyMessages.
        client.registerConsumers(routingLayerMessageHandler);

        // The client reports channel state to this server, so channelClosed cleans up routes and
        // informs listeners when the slave link drops.
        client.addNettyChannelStateListener(this);
        // A second slave with the same device ID replaces both map entries; the earlier client is
        // not shut down by this method.
        clientsToSlavesMap.put(slaveConfig.getDeviceId(), client);
        slavesConnectionSettingsMap.put(slaveConfig.getDeviceId(), slaveConfig);

        LOGGER.info("Slave added. {}", slaveConfig);
        return client;
    }

    public void removeSlave(ServerConnectionSettings slaveConfig) {
        // Removing an ID that has no client still clears both maps and logs the removal.
        Client client = clientsToSlavesMap.get(slaveConfig.getDeviceId());
        if (client != null) {
            client.shutdown();
        }
        clientsToSlavesMap.remove(slaveConfig.getDeviceId());
        slavesConnectionSettingsMap.remove(slaveConfig.getDeviceId());
        LOGGER.info("Slave removed. {}", slaveConfig);
    }

    public List<ServerConnectionSettings> getSlavesConnectionSettings() {
        // Returns a copy, so callers cannot change the slave map through it.
        return new ArrayList<>(slavesConnectionSettingsMap.values());
    }

    /**
     * Registers message types in the global message types repository.
     *
     * @param messageTypeIdToClassMap
     * @throws MessageTypeRegistrationException
     */
    @Override
    public void registerMessageTypes(Map<Integer, Class<?>> messageTypeIdToClassMap) throws MessageTypeRegistrationException {
        // The repository is a singleton, so the types become visible to every server and client in
        // the JVM.
        MessageTypesRepository.getInstance().registerMessageTypes(messageTypeIdToClassMap);
    }

    /**
     * Starts netty server.
     *
     * @throws InterruptedException
     */
    public void start() throws WebSocketInitializationException, InterruptedException {
        // If runServer throws, no shutdown hook is installed and no slave client is started.
        wsServer.runServer();
        // The hook runs the graceful shutdown when the JVM exits; shutdown and shutdownNow remove
        // it first so the shutdown steps do not run a second time through the hook.
        shutdownHook = new Thread(this::onShutDown);
        Runtime.getRuntime().addShutdownHook(shutdownHook);

        LOGGER.info("WebServer started. PORT: {}", port);
        // Slave clients are started only after the listener is up.
        clientsToSlavesMap.values().forEach(client -> {
            LOGGER.info("Starting client: {}", client);
            client.start();
        });
    }

    /**
     * Shuts down server and cleans up resources
     */
    public void shutdown() {
        if (shutdownHook != null) {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        }
        // A graceful stop: the executor's shutdown lets queued sends finish but rejects new ones,
        // so later sendMessage calls throw RejectedExecutionException.
        onShutDown();
    }

    /**
     * Shuts down server immediately
     */
    public void shutdownNow() {
        // Unlike shutdown, the executor's shutdownNow interrupts the worker and drops still-queued
        // messages; the returned list of pending tasks is discarded.
        if (shutdownHook != null) {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        }
        try {
            stopClients();
            if (wsServer != null) {
                wsServer.shutdownNow();
            }
            if (asynchronousMessageSendQueue != null) {
                asynchronousMessageSendQueue.shutdownNow();
            }
        } catch (InterruptedException e) {
            LOGGER.debug("wsServer", e);
            // Restores the interrupt flag after logging, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }

    private void onShutDown() {
        LOGGER.info("Shutting down server " + serverDeviceId);
        stopClients();

        if (wsServer != null) {
            wsServer.shutdownGracefully();
        }
        if (asynchronousMessageSendQueue != null) {
            asynchronousMessageSendQueue.shutdown();
        }
    }

    @Override
    public void connectionOpened(Channel channel) {
        // The inbound flag is set before verification, and the timestamp is recorded even for a
        // channel that has just been closed as unauthorized.
        channel.attr(INBOUND_CONNECTION_ATTRIBUTE).set(Boolean.TRUE);
        if(incomingConnectionVerifier != null) {
            if (!incomingConnectionVerifier.connectionAccepted(channel)) {
                LOGGER.warn("Unauthorized connection {} has been closed.", channel);
                channel.close();
            }
        }
        channelToConnectedTimestampMap.put(channel, System.currentTimeMillis());
    }

    @Override
    public void handshakeFinished(Channel channel) {
        // The routing handler is added only after the websocket handshake, so no message is
        // dispatched before the upgrade completes.
        channel.pipeline().addLast(webSocketMessageHandler);
    }

    @Override
    public void connectionClosed(Channel channel) {
        // Closes the channel, then runs the same cleanup as a close event; any exception is logged
        // at debug level and swallowed.
        if(channel != null) {
            try {
                channel.close();
                channelClosed(channel);
            } catch (Exception e) {
                LOGGER.debug("", e);
            }
        }

    }

    /**
     * Handles server and device hello messages
     */
    @MessageHandlerMethod
    public void handleHelloMessage(HelloMsg helloMsg, Channel channel) {
        // The hello ends the pending state, whichever branch handles it.
        channelToConnectedTimestampMap.remove(channel);
        final String clientId = helloMsg.getSource();
        // Classification order: the master flag wins first; otherwise a configured slave ID counts
        // as a slave only on a channel without the inbound flag. For example, an inbound
        // connection that says hello with a configured slave's ID takes the agent path.
        if (helloMsg.isMaster()) {
            processHelloFromMasterServer(channel, helloMsg);
        } else {
            ServerConnectionSettings settingsFound = slavesConnectionSettingsMap.get(clientId);
            if (settingsFound != null && !isInboundConnection(channel)) {
                processHelloFromSlaveServer(channel, clientId);
            } else {
                processHelloFromAgent(channel, clientId);
            }
        }
    }

    private void processHelloFromMasterServer(Channel channel, HelloMsg helloMsg) {
        final String clientId = helloMsg.getSource();
        // The checker sees the sender's ID and its remote host without the port; the certificate
        // argument is null here.
        if (masterServerChecker.test(new MasterPassport(clientId, getRemoteAddress(channel), null))) {
            allowAppLayerAccess(channel, true);
            // The route is recorded before the hello reply and the reachable-servers request, so
            // replies to the request can be routed back to this master.
            routingTable.addMappingMaster(clientId, channel);
            LOGGER.debug(RECEIVED_HELLO_MSG_LOG, clientId, channel.remoteAddress());

            // Answer back with own ID
            HelloMsg helloBackMsg = new HelloMsg(serverDeviceId);
            sendMessageViaChannel(helloBackMsg, channel);

            // Request known servers, so server can start calculating own routing table based on this responses
            requestKnownServers(clientId);
            // Listeners are called after the routing entry exists and the request has been queued.
            masterConnectivityListeners.forEach(l -> l.masterConnected(clientId));
        } else {
            // The flag is recorded as false even though the channel is about to be closed.
            allowAppLayerAccess(channel, false);

            // The rejection is written on the same channel before it is closed; error code 4 marks
            // an unauthorized master.
            ConnectionRejectedMsg rejectedMsg = new ConnectionRejectedMsg(clientId, helloMsg.getOperationId(), 4, "Master not authorized");
            sendMessageViaChannel(rejectedMsg, channel);

            try {
                // sync blocks the handler thread until the close completes; if interrupted, it
                // logs and restores the interrupt flag.
                channel.close().sync();
            } catch (InterruptedException e) {
                LOGGER.warn("Could not force close connection for unauthorized master {}", clientId, e);
                Thread.currentThread().interrupt();
            }
        }
    }

    private void processHelloFromSlaveServer(Channel channel, String clientId) {
        // Unlike the master and agent paths, no hello reply is sent on a slave link.
        allowAppLayerAccess(channel, true);
        routingTable.addMappingSlave(clientId, channel);
        LOGGER.debug(RECEIVED_HELLO_MSG_LOG, clientId, channel.remoteAddress());

        // Request known servers, so server can start calculating own routing table based on this responses
        requestKnownServers(clientId);
        slaveConnectivityListeners.forEach(l -> l.slaveConnected(clientId));
    }

    private void processHelloFromAgent(Channel channel, String clientId) {
        Certificate[] certificates = ChannelUtils.getPeerCertificates(channel);
        // Without a verifier every agent gets access; an agent that fails verification stays
        // connected but is sandboxed.
        boolean allowAppLayerAccess = clientVerifier == null || clientVerifier.verify(clientId, certificates);
        allowAppLayerAccess(channel, allowAppLayerAccess);
        // Repeated hellos on the same channel are ignored: there is no reply and no listener call.
        // A hello with the same ID on a new channel removes the old mappings by channel and by ID
        // and passes both channels to the conflict handler. Errors there are logged, and the new
        // channel is still registered.
        Optional<Channel> existingChannel = routingTable.getChannelDevice(clientId);
        boolean newChannel = true;
        if(existingChannel.isPresent()) {
            if(existingChannel.get().equals(channel)) {
                LOGGER.debug("Received HelloMsg from {}, remoteAddr: {} duplicate", clientId, channel.remoteAddress());
                newChannel = false;
            } else {
                Channel oldChannel = existingChannel.get();
                try {
                    routingTable.removeMapping(oldChannel);
                    routingTable.removeMapping(clientId);
                    conflictHandler.kickedByAnotherDevice(clientId, oldChannel, channel);
                    LOGGER.debug("Closed previous channel {} from device {}", oldChannel, clientId);
                } catch (Exception e) {
                    LOGGER.debug("Error by closing previous channel {} from device {}", oldChannel, clientId, e);
                }
            }
        }
        if(newChannel) {
            routingTable.addMappingDevice(clientId, channel);
            LOGGER.debug(RECEIVED_HELLO_MSG_LOG, clientId, channel.remoteAddress());

            // Answer back with own ID
            HelloMsg helloBackMsg = new HelloMsg(serverDeviceId);
            sendMessageViaChannel(helloBackMsg, channel);
            // Listeners receive the peer certificates read before verification; the array is
            // passed as ChannelUtils returned it.
            deviceConnectivityListeners.forEach(l -> l.deviceConnected(clientId, certificates));
        }

    }

    private boolean isInboundConnection(Channel channel) {
        // An absent attribute counts as false.
        return Boolean.TRUE.equals(channel.attr(INBOUND_CONNECTION_ATTRIBUTE).get());
    }

    private void allowAppLayerAccess(Channel channel, boolean allowAppLayerAccess) {
        channel.attr(ALLOW_APP_LAYER_ACCESS_ATTRIBUTE).set(allowAppLayerAccess);
    }

    private void requestKnownServers(String clientId) {
        // Queued asynchronously and sent only over a server route, so it reaches the peer only if
        // the routing table has a server channel for that ID.
        sendMessageServer(new ReachableServersRequestMsg(clientId));
    }

    /**
     * This handler accepts request of reachable servers from other server as response send reachable servers through this
     **/
    @MessageHandlerMethod
    public void handleReachableServersRequestMessage(ReachableServersRequestMsg msg, Channel channel) {
        // The reply goes to the requester over a server route and keeps the request's operation
        // ID, so the requester can match it.
        List<String> result = calculateReachableServers(msg.getSource(), channel);
        ReachableServersResponseMsg responseMsg = new ReachableServersResponseMsg(msg.getSource(), msg.getOperationId(), result);
        sendMessageServer(responseMsg);
    }

    /**
     * Lists direct masters, then direct slaves, excluding the requester and this server, and then
     * adds each remote server whose route does not use the requester's channel. Routes learned
     * through the requester are therefore never advertised back to it. Example: master m1, slaves
     * s1 and s2, remote r1 via s1's channel and r2 via s2's channel; a request from s1 yields [m1,
     * s2, r2].
     */
    private List<String> calculateReachableServers(String sourceDeviceId, Channel sourceChannel) {
        List<String> reachableMasterIds = routingTable.getMasterIds().stream()
                .filter(id -> !id.equals(sourceDeviceId)).filter(id -> !id.equals(serverDeviceId)).collect(Collectors.toList());
        List<String> reachableSlaveIds = routingTable.getSlaveIds().stream()
                .filter(id -> !id.equals(sourceDeviceId)).filter(id -> !id.equals(serverDeviceId)).collect(Collectors.toList());
        List<String> result = new ArrayList<>();
        result.addAll(reachableMasterIds);
        result.addAll(reachableSlaveIds);

        List<String> remoteIds = routingTable.getRemoteIds();
        for (String remoteId : remoteIds) {
            Optional<Channel> remoteDeviceChannel = routingTable.getRemoteDeviceChannel(remoteId);
            if(remoteDeviceChannel.isPresent() && !remoteDeviceChannel.get().equals(sourceChannel)) {
                        result.add(remoteId);
            }
        }
        return result;
    }

    /**
     * This handler adds received reachable servers to it's own routing table
     **/
    @MessageHandlerMethod
    public void handleReachableServersResponseMessage(ReachableServersResponseMsg msg, Channel channel) {
        // Drops direct neighbours and this server's own ID, then maps each remaining ID to the
        // channel the response came on, unless it is already mapped to that channel. Example: [m1,
        // r1, self] from s1, where m1 is a direct master, leaves r1 only; if r1 already routes via
        // s1's channel, nothing is added.
        Set<String> remoteIds = new HashSet<>(msg.getServerIds());
        remoteIds.removeAll(routingTable.getSlaveIds());
        remoteIds.removeAll(routingTable.getMasterIds());
        remoteIds.remove(serverDeviceId);

        boolean addedToOthers = false;
        for (String id : remoteIds) {
            Optional<Channel> foundChannel = routingTable.getChannelOtherServers(id);
            if (!foundChannel.isPresent() || !foundChannel.get().equals(channel)) {
                routingTable.addMappingRemoteServer(id, channel);
                addedToOthers = true;
            }
        }
        String sourceDeviceId = msg.getSource();
        // Forwarding happens when a new route was recorded, or whenever the sender is a direct
        // master or slave even if nothing changed.
        if(addedToOthers || routingTable.getSlaveIds().contains(sourceDeviceId) || routingTable.getMasterIds().contains(sourceDeviceId)) {
            //Added to other servers, send new routes to other servers
            forwardReachableServersToOtherServers(sourceDeviceId, msg.getOperationId());
        }
    }

    /**
     * Each direct neighbour other than the source and this server, and having a server channel,
     * gets its own list from calculateReachableServers. That list leaves out routes learned
     * through that neighbour, and the original operation ID is reused.
     */
    private void forwardReachableServersToOtherServers(String sourceDeviceId, String operationId) {
        List<String> reachableMasterIds = routingTable.getMasterIds().stream()
                .filter(id -> !id.equals(sourceDeviceId) && !id.equals(serverDeviceId)).collect(Collectors.toList());
        List<String> reachableSlaveIds = routingTable.getSlaveIds().stream()
                .filter(id -> !id.equals(sourceDeviceId) && !id.equals(serverDeviceId)).collect(Collectors.toList());
        Stream.of(reachableMasterIds, reachableSlaveIds).flatMap(Collection::stream)
                .forEach(serverId -> {
                    Optional<Channel> channelOtherServers = routingTable.getChannelOtherServers(serverId);
                    if(channelOtherServers.isPresent()) {
                        List<String> result = calculateReachableServers(serverId, channelOtherServers.get());
                        ReachableServersResponseMsg responseMsg = new ReachableServersResponseMsg(serverId, operationId, result);
                        sendMessageServer(responseMsg);
                    }
                });
    }

    /**
     * @param channel client channel
     * @return remote host name
     */
    public String getRemoteAddress(Channel channel) {
        return channel.remoteAddress().toString().replace("/", "")
                .replaceAll(":\\d+", "");
    }

    private String getClientAddress(Channel channel) {
        String result = "";
        SocketAddress socketAddress = channel.remoteAddress();
        // Only an InetSocketAddress yields a host address; any other address type gives an empty
        // string.
        if (socketAddress instanceof InetSocketAddress) {
            InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
            result = inetSocketAddress.getAddress().getHostAddress();
        }
        return result;
    }

    /**
     * Sends message immediately to the target device, or to the target server if no device channel is found.
     *
     * @param messageBase
     */

    @Override
    public Optional<ChannelFuture> sendMessageNow(MessageBase messageBase) {
        // Route choice: first a device route (a direct device channel, or the channel of the
        // server the registry names as responsible), then a server route with the same ID, else
        // failure handling. The returned Optional is empty when no route was found.
        ChannelFuture channelFuture = null;
        //Set source to current server if there is no source specified
        if (messageBase.getSource() == null) {
            messageBase.setSource(serverDeviceId);
        }

        // If there is a channel between this two devices - send message via this channel
        Optional<Channel> channel = getChannelForDevice(messageBase.getTarget());
        if (channel.isPresent()) {
            channelFuture = sendMessageViaChannel(messageBase, channel.get());
        } else {
            // If there is a channel between this current server and target server - send message to target device via this channel
            channel = getChannelForServer(messageBase.getTarget());
            if (channel.isPresent()) {
                channelFuture = sendMessageViaChannel(messageBase, channel.get());
            } else {
                // If there is no channel between this two devices and there is no responsible server found
                handleCaseChannelNotFound(messageBase);
            }
        }
        return Optional.ofNullable(channelFuture);
    }

    private ChannelFuture sendMessageViaChannel(MessageBase msg, Channel channel) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(SENDING_MESSAGE_LOG, logTag, msg);
        }
        // The write is asynchronous; a delivery failure is reported later by the listener, not by
        // this return value.
        ChannelFuture channelFuture = channel.writeAndFlush(msg);
        if (channelFuture != null) {
            addFutureListenerForErrors(msg, channelFuture);
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("sent op: {}", msg.getOperationId());
        }
        return channelFuture;
    }

    /**
     * A failure message that cannot be routed is only logged, so failures never bounce. Otherwise
     * an error-code-1 failure is addressed to the original source. If that source is this server,
     * it goes straight to the application layer with a null channel; otherwise it is routed with
     * sendMessageNow, and if that also finds no route the failure is dropped by the first branch,
     * so this recursion is at most one level deep.
     */
    private void handleCaseChannelNotFound(MessageBase messageBase) {
        // Drop message if can't send back MessageProcessingFailedMsg
        if (messageBase instanceof MessageProcessingFailedMsg) {
            LOGGER.warn("{} | Channel for server {} not found. Message dropped {}", logTag, messageBase.getTarget(), messageBase);
        } else {
            LOGGER.warn("{} | Channel for server {} not found. Message {}. Sending MessageProcessingFailedMsg back", logTag,
                    messageBase.getTarget(), messageBase);
            MessageProcessingFailedMsg msg = new MessageProcessingFailedMsg(messageBase.getSource(), messageBase.getOperationId(), 1,
                    "Could not find route " + serverDeviceId + " to " + messageBase.getTarget(), messageBase.toString());
            msg.setOriginalTargetId(messageBase.getTarget());
            if (serverDeviceId.equals(msg.getTarget())) {
                msg.setSource(serverDeviceId);
                applicationLayerMessageHandler.handle(msg, null);
            } else {
                sendMessageNow(msg);
            }
        }
    }

    @Override
    public Optional<ChannelFuture> sendMessageServerNow(MessageBase messageBase) {
        ChannelFuture channelFuture = null;
        //Set source to current server if there is no source specified
        if (messageBase.getSource() == null) {
            messageBase.setSource(serverDeviceId);
        }

        // Try to send message to target server
        Optional<Channel> channel = getChannelForServer(messageBase.getTarget());
        if (channel.isPresent()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("{} | Sending message {}", logTag, messageBase);
            }
            channelFuture = sendMessageViaChannel(messageBase, channel.get());
        } else {
            // No channel to the target server found
            handleCaseChannelNotFound(messageBase);
        }
        return Optional.ofNullable(channelFuture);
    }

    /**
     * Runs when the write completes. A cancelled or failed write is logged and answered with an
     * error-code-2 failure to the source, delivered locally if that source is this server and
     * routed otherwise. Exceptions thrown while building or sending the reply, including a
     * rethrown InterruptedException, end in the outer catch and are logged only at debug level.
     */
    private void addFutureListenerForErrors(MessageBase messageBase, ChannelFuture channelFuture) {
        // Add handler in case this message is not delivered. In this case it should respond with failed message
        channelFuture.addListener(future1 -> {
            try {
                if (future1.isCancelled() || (future1.isDone() && !future1.isSuccess())) {
                    try {
                        if (future1.isDone() && future1.get() instanceof Exception) {
                            Exception exception = (Exception) future1.get();
                            LOGGER.warn("{} | Could not send message {}. Sending MessageProcessingFailedMsg back for {}", logTag,
                                    messageBase.getTarget(), messageBase, exception);
                        } else {
                            LOGGER.warn("{} | Could not send message {}. Sending MessageProcessingFailedMsg back for {}", logTag,
                                    messageBase.getTarget(), messageBase);
                        }
                    } catch (InterruptedException e) {
                        throw e;
                    } catch (ExecutionException | CancellationException e) {
                        LOGGER.warn("{} | Could not send message {} to {}. Ex: {} ", logTag, messageBase.getTarget(),
                                messageBase, e.getMessage());
                    }
                    MessageProcessingFailedMsg msg = new MessageProcessingFailedMsg(messageBase.getSource(), messageBase.getOperationId(),
                            2, "Send failed from " + serverDeviceId + " to " + messageBase.getTarget(),
                            messageBase.toString());
                    if (serverDeviceId.equals(msg.getTarget())) {
                        msg.setSource(serverDeviceId);
                        applicationLayerMessageHandler.handle(msg, null);
                    } else {
                        sendMessageNow(msg);
                    }
                }
            } catch (Exception e) {
                LOGGER.debug("Error listener failed to process error on msg: {}", messageBase, e);
            }
        });
    }

    @Override
    public void sendMessage(MessageBase message) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("enqueue {}", message);
        }
        // Returns as soon as the task is queued; the ChannelFuture that sendMessageNow produces on
        // the worker is discarded.
        asynchronousMessageSendQueue.submit(() -> sendMessageNow(message));
    }

    @Override
    public void sendMessageServer(MessageBase message) {
        // Same queueing as sendMessage but uses server routes only.
        asynchronousMessageSendQueue.submit(() -> sendMessageServerNow(message));
    }

    /**
     * This method executed runnable in worker thread assigned to specified device.
     *
     * @param deviceId
     * @param runnable
     */
    @Override
    public void executeInDeviceWorkerThread(String deviceId, Runnable runnable) {
        // A zero-delay schedule runs the task on the event loop of the device's channel, the same
        // thread that handles that channel's I/O; nothing happens if no channel is known.
        routingTable.getChannel(deviceId).ifPresent(channel -> channel.eventLoop().schedule(runnable, 0, TimeUnit.SECONDS));
    }

    private Optional<Channel> getChannelForDevice(String targetDeviceId) {
        Optional<Channel> channel = routingTable.getChannelDevice(targetDeviceId);

        // The registry fallback applies only when a registry is set and it names a responsible
        // server; otherwise the empty Optional is returned.
        if (!channel.isPresent()) {
            String responsibleServerId = null;
            if (serverDevicesRegistry != null) {
                responsibleServerId = serverDevicesRegistry.getResponsibleServer(targetDeviceId);
                if (responsibleServerId != null) {
                    channel = routingTable.getChannelOtherServers(responsibleServerId);
                }
            }
        }
        return channel;
    }

    public Optional<Channel> getChannelForServer(String serverId) {
        return routingTable.getChannelOtherServers(serverId);
    }

    /**
     * The add and remove methods below act on the unsynchronized listener sets; adding the same
     * listener twice has no effect.
     */
    public void addDeviceConnectivityListener(DeviceConnectivityListener listener) {
        deviceConnectivityListeners.add(listener);
    }

    public void removeDeviceConnectivityListener(DeviceConnectivityListener listener) {
        deviceConnectivityListeners.remove(listener);
    }

    public void addMasterConnectivityListener(MasterConnectivityListener listener) {
        masterConnectivityListeners.add(listener);
    }

    public void removeMasterConnectivityListener(MasterConnectivityListener listener) {
        masterConnectivityListeners.remove(listener);
    }

    public void addSlaveConnectivityListener(SlaveConnectivityListener listener) {
        slaveConnectivityListeners.add(listener);
    }

    public void removeSlaveConnectivityListener(SlaveConnectivityListener listener) {
        slaveConnectivityListeners.remove(listener);
    }

    @Override
    public void channelActive(Channel channel) {
        // Only logs; routing entries are created by the hello handlers.
        LOGGER.debug("Channel active {}", channel);
    }

    @Override
    public void channelClosed(Channel channel) {
        channelToConnectedTimestampMap.remove(channel);
        // If the verifier rejects the channel on close, the method returns before any listener
        // call or routing-table change.
        if(incomingConnectionVerifier != null) {
            if (!incomingConnectionVerifier.connectionAccepted(channel)) {
                return;
            }
        }
        LOGGER.debug("Channel closed {}", channel);
        // Checks master, then slave, then device. Server disconnects also broadcast which servers
        // became unreachable, and this needs the routing table to still hold the closed channel's
        // entries.
        Optional<String> masterId = routingTable.getMasterId(channel);
        if (masterId.isPresent()) {
            masterConnectivityListeners.forEach(l -> l.masterDisconnected(masterId.get()));
            /* Remove this master and all not available via this master servers from routing table */
            notifyOtherServersServerLeftNetwork(masterId.get(), channel);
        } else {
            Optional<String> slaveId = routingTable.getSlaveId(channel);
            if(slaveId.isPresent()) {
                slaveConnectivityListeners.forEach(l -> l.slaveDisconnected(slaveId.get()));
                /* Remove this slave and all not available via this slave servers from routing table */
                notifyOtherServersServerLeftNetwork(slaveId.get(), channel);
            } else {
                Optional<String> deviceId = routingTable.getDeviceId(channel);
                if(deviceId.isPresent()){
                    deviceConnectivityListeners.forEach(l -> l.deviceDisconnected(deviceId.get()));
                } else {
                    LOGGER.debug("Closed channel without associated ID {}", channel);
                }
            }
        }
        // Removal runs last, after the notify step has read the remote routes that depended on
        // this channel.
        routingTable.removeMapping(channel);
    }

    private void notifyOtherServersServerLeftNetwork(String offlineServerId, Channel channel) {
        // The list from the routing table is extended with the offline server itself, so it must
        // be modifiable. It is sent to every direct master and slave except the offline one, which
        // may still be listed because its mapping is removed only after this call.
        List<String> affectedDevices = routingTable.getRemoteDevices(channel);
        affectedDevices.add(offlineServerId);

        Stream.of(routingTable.getMasterIds(), routingTable.getSlaveIds())
                .flatMap(Collection::stream)
                .filter(id -> !id.equals(offlineServerId))
                .forEach(id -> sendMessageServer(new ServersLeftNetworkMsg(id, affectedDevices)));
    }

    /**
     * This handler accepts notification of offline servers
     **/
    @MessageHandlerMethod
    public void handleServerLeftNetworkMessage(ServersLeftNetworkMsg msg, Channel channel) {
        // Removes every listed ID from the routing table, then forwards the same list and
        // operation ID to each direct master and slave except the sender.
        List<String> affectedDevices = msg.getOfflineServerIds();
        affectedDevices.forEach(routingTable::removeMapping);
        Stream.of(routingTable.getMasterIds(), routingTable.getSlaveIds())
                .flatMap(Collection::stream)
                .filter(id -> !id.equals(msg.getSource()))
                .forEach(id -> sendMessageServer(new ServersLeftNetworkMsg(id, affectedDevices, msg.getOperationId())));
    }

    /**
     * Resends all message to destination if there is a route to it Finds appropriate handlers for MessageBase message and resends MessageProcessingFailedMsg if no thandlers found
     *
     * @param msg
     * @param channel
     */
    @MessageHandlerMethod
    public void handleProxyMessages(MessageBase msg, Channel channel) {
        // Messages with an empty target are ignored. Messages that the routing layer reports as
        // explicitly handled are neither relayed nor answered with a failure. A message for this
        // server that no handler accepted gets an error-code-3 failure, unless it is itself a
        // failure message. Any other message for another target is relayed asynchronously.
        String target = msg.getTarget();
        if (!target.isEmpty()) {
            boolean messageForThisServer = serverDeviceId.equals(target);

            boolean routingMessage = routingLayerMessageHandler.isMessageHandledExplicitly(msg);
            boolean messageHandled = false;
            if (messageForThisServer) {
                messageHandled = handleMessageForThisServer(msg, channel);
            }
            if (!routingMessage && messageForThisServer && !messageHandled && msg.getMessageTypeId() != messageProcessingFailedMsgId) {
                LOGGER.debug("{} | Application message handler not found Message: Sending MessageProcessingFailedMsg back for {}", logTag, msg);
                MessageProcessingFailedMsg responseMessage = new MessageProcessingFailedMsg(msg.getSource(), msg.getOperationId(),
                        3, "Could not find message handler on " + serverDeviceId, msg.toString());
                responseMessage.setSource(serverDeviceId);
                // The failure goes straight back over the incoming channel rather than through the
                // routing table.
                sendMessageViaChannel(responseMessage, channel);
            }
            if (!routingMessage && !messageForThisServer) {
                sendMessage(msg);
            }
        }
    }

    private boolean canAccessApplicationLayer(Channel channel) {
        Attribute<Boolean> attr = channel.attr(ALLOW_APP_LAYER_ACCESS_ATTRIBUTE);
        // Absent counts as false, so a channel that has not sent a hello has no app-layer access.
        return Boolean.TRUE.equals(attr.get());
    }

    private boolean handleMessageForThisServer(MessageBase msg, Channel channel) {
        boolean messageHandled;
        // Without a verifier every message goes to the application layer whatever the channel flag
        // says; with one, only flagged channels reach it and the rest go to the sandbox handler.
        if(clientVerifier == null) {
            messageHandled = applicationLayerMessageHandler.handle(msg, channel);
        } else if(canAccessApplicationLayer(channel)) {
            messageHandled = applicationLayerMessageHandler.handle(msg, channel);
        } else {
            messageHandled = sandboxMessageHandler.handle(msg, channel);
        }
        return messageHandled;
    }

    public String getServerDeviceId() {
        return serverDeviceId;
    }

    @Override
    public void sendTraceMessage(String deviceId, String operationId) {
        TraceRouteMsg traceMsg = new TraceRouteMsg(deviceId, operationId);
        // This server is added as the first hop before the trace is queued for asynchronous
        // routing.
        traceMsg.addHop(serverDeviceId);
        sendMessage(traceMsg);
    }

    public void sendTraceMessage(String deviceId) {
        // Generates a random UUID as the operation ID.
        sendTraceMessage(deviceId, UUID.randomUUID().toString());
    }

    @Override
    public void sendPingMessage(String deviceId, String operationId) {
        PingMsg message = new PingMsg(deviceId, operationId);
        // The timestamp is set just before sending; unlike the trace, the ping is routed
        // synchronously on the caller's thread, and the returned future is discarded.
        message.setPingInitiatedTimestamp(System.currentTimeMillis());
        sendMessageNow(message);
    }

    /**
     * Forcibly disconnect device with specified ID
     * @param deviceId
     */
    public void disconnectDevice(String deviceId) {
        // Looks up the ID's channel first, then a server channel with that ID; orElse evaluates
        // its argument eagerly, so the server lookup always runs.
        Channel channel = routingTable.getChannel(deviceId).orElse(getChannelForServer(deviceId).orElse(null));
        if(channel == null) {
            LOGGER.debug("Could not force close connection for device {}, channel not found.", deviceId);
        } else {
            try {
                channel.close();
            } catch (Exception e) {
                LOGGER.debug("Could not force close connection for device. {}", deviceId, e);
            }
        }
    }

    public ServerDevicesRegistry getServerDevicesRegistry() {
        return serverDevicesRegistry;
    }

    public void setServerDevicesRegistry(ServerDevicesRegistry serverDevicesRegistry) {
        this.serverDevicesRegistry = serverDevicesRegistry;
    }

    public String getRoutingTableDump() {
        return routingTable.getDump();
    }

    @Override
    public String getCurrentDeviceId() {
        return getServerDeviceId();
    }

    public void setClientVerifier(ClientVerifier clientVerifier) {
        this.clientVerifier = clientVerifier;
    }

    public String getAddress() {
        return address;
    }

    public void setIncomingConnectionVerifier(IncomingConnectionVerifier verifier) {
        this.incomingConnectionVerifier = verifier;
    }

    /**
     * Includes devices whose channel has the access attribute set to false; channels that have no
     * attribute yet are left out.
     */
    public List<String> getSandboxedDeviceIds() {
        List<String> sandboxedIds = new ArrayList<>();
        for(String deviceId : routingTable.getDeviceIds()) {
            Optional<Channel> channelForDevice = routingTable.getChannelDevice(deviceId);
            if(channelForDevice.isPresent()) {
                Channel channel = channelForDevice.get();
                if(channel.hasAttr(ALLOW_APP_LAYER_ACCESS_ATTRIBUTE) && !canAccessApplicationLayer(channel)) {
                    sandboxedIds.add(deviceId);
                }
            }
        }
        return sandboxedIds;
    }

    public ConcurrentHashMap<Channel, Long> getChannelToConnectedTimestampMap() {
        // Returns the live map, not a copy, so callers see the current pending connections and can
        // change them.
        return channelToConnectedTimestampMap;
    }
}
