/*
 * Runs the agent's netty side. Depending on the configured mode, it builds an outgoing client, a
 * listening server, or both, registers the same message types and handlers on each, adds file
 * transfer handlers, and then schedules a send task and a heartbeat task. Connectivity listeners
 * and the basic message handler update shared atomic flags and the connected server id, which
 * isNettyConnected, isAnyOneReadyToReceiveDataViaNetty and getConnectedServerId read from other
 * threads. init registers command message types in the shared repository, start builds everything,
 * stop tears down client, server and scheduled tasks in that order, and restart runs stop and then
 * start.
 */
package com.britevio.agent;

import com.britevio.agent.netty.CSRRequestHandler;
import com.britevio.agent.netty.DeploymentCmdHandler;
import com.britevio.agent.netty.NettyBasicMessageHandler;
import com.britevio.agent.netty.RemoteCmdHandler;
import com.britevio.agent.netty.TCmdHandler;
import com.britevio.agent.netty.TldCmdRecieveHandler;
import com.britevio.log.RTLogger;
import com.britevio.sa.Scheduler;
import com.britevio.shared.ServerInfo;
import com.dalsano.crt.CertificateManager;
import com.dalsano.crt.KeyStoreClient;
import com.dalsano.crt.TrustStoreClient;
import com.dalsano.netty.client.ClientConfiguration;
import com.dalsano.netty.client.ClientConfigurationException;
import com.dalsano.netty.common.MessageSender;
import com.dalsano.netty.digest.HashFileWriter;
import com.dalsano.netty.server.IncomingConnectionVerifier;
import com.dalsano.netty.server.Server;
import com.dalsano.netty.server.ServerConnectionSettings;
import com.dalsano.netty.service.basic.msg.AgentInfoMsg;
import com.dalsano.netty.service.basic.msg.ReadyToReceiveDataMsg;
import com.dalsano.netty.service.cmds.RCmdMessageTypes;
import com.dalsano.netty.service.deploy.msg.DeploymentMessageTypes;
import com.dalsano.netty.service.file.FileReceiveHandler;
import com.dalsano.netty.service.file.FileSendHandler;
import com.dalsano.netty.service.file.msg.FTMessageTypes;
import com.dalsano.netty.service.tl.msg.TMessageTypes;
import com.dalsano.netty.service.util.TraceMessageHandler;
import com.dalsano.netty.ws.common.NettyChannelStateListener;
import com.dalsano.netty.ws.mhf.MessageTypeRegistrationException;
import com.dalsano.netty.ws.mhf.MessageTypesRepository;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;

public class NettyEndpoint {

    /**
     * Id of the peer last reported by a connectivity listener. An outgoing client connection sets
     * it unconditionally, while incoming server connections set or clear it only when no client
     * connection is up.
     */
    private String connectedServerId;
    private CertificateManager certificateManager;
    /**
     * Set and cleared by the client's and the server's connectivity listeners respectively;
     * isNettyConnected is true while either is set.
     */
    private AtomicBoolean isNettyClientConnected = new AtomicBoolean(false);
    private AtomicBoolean isNettyServerConnected = new AtomicBoolean(false);
    /**
     * Set to true by the consumer handed to the server's or client's basic message handler;
     * nothing in this class sets them back to false, so they stay set across stop and restart.
     */
    private AtomicBoolean nettyServerIsReadyToReceiveDataViaNetty = new AtomicBoolean(false);
    private AtomicBoolean nettyClientIsReadyToReceiveDataViaNetty = new AtomicBoolean(false);
    private AProperties properties;
    private Scheduler scheduler;
    private NettyClient nettyClient;
    private Server nettyServer;
    private DeploymentHelper deploymentHelper;
    private PolicyRepository policyRepository;
    private SendTaskNetty sendTaskNetty;
    private HBNetty hbNetty;
    /**
     * Read at every start in CLIENT or BOTH mode, so a restart picks up a changed server address.
     */
    private Supplier<ServerInfo> serverInfo;
    private AgentEngine agentEngine;
    private IncomingConnectionVerifier incomingConnectionVerifier;


    /**
     * Kept per side so that stopNettyClient and stopNettyServer can stop their timeout checks and
     * drop pending transfers.
     */
    private FileSendHandler nettyClientFtSendHandler;
    private FileReceiveHandler nettyClientFtReceiveHandler;
    private FileSendHandler nettyServerFtSendHandler;
    private FileReceiveHandler nettyServerFtReceiveHandler;

    public NettyEndpoint(CertificateManager certificateManager, AProperties properties, Scheduler scheduler, DeploymentHelper deploymentHelper, PolicyRepository policyRepository, Supplier<ServerInfo> severInfo, IncomingConnectionVerifier incomingConnectionVerifier, AgentEngine agentEngine) {
        this.certificateManager = certificateManager;
        this.properties = properties;
        this.scheduler = scheduler;
        this.deploymentHelper = deploymentHelper;
        this.policyRepository = policyRepository;
        this.serverInfo = severInfo;
        this.agentEngine = agentEngine;
        this.incomingConnectionVerifier = incomingConnectionVerifier;
    }


    /**
     * A registration failure is only logged at level 3, and init still returns normally.
     */
    public void init() {
        try {
            // The types are copied into a fresh map, so the shared CMD_MESSAGE_TYPES map itself is
            // not handed to the repository.
            Map<Integer, Class<?>> typesUsedEventWithoutNetty = new HashMap<>();
            typesUsedEventWithoutNetty.putAll(RCmdMessageTypes.CMD_MESSAGE_TYPES);
            MessageTypesRepository.getInstance().registerMessageTypes(typesUsedEventWithoutNetty);
        } catch (MessageTypeRegistrationException e) {
            RTLogger.print(3, "can't register MessageBase types", e);
        }
    }

    /**
     * OFF or any other mode starts neither client nor server, but the send and heartbeat tasks
     * below are still attempted, each guarded by its own mode and comm type check.
     */
    public void start() {
        switch (properties.getNettyMode()) {
            case CLIENT:
                startNettyClient(serverInfo.get());
                break;
            case SERVER:
                startNettyServer(properties.isTlsActivated());
                break;
            case BOTH:
                startNettyClient(serverInfo.get());
                startNettyServer(properties.isTlsActivated());
                break;
            default:
                break;
        }
        startSendTaskNetty();
        startHbNetty();
    }

    /**
     * Each step does nothing when its part was never created, so stop is safe to call before start
     * or twice in a row.
     */
    public void stop() {
        stopNettyClient();
        stopNettyServer();
        stopSendTaskNetty();
        stopHbNetty();
    }

    /**
     * Shuts the server down, removes the send task, stops the server's file transfer timers and
     * drops pending transfers. The finally block clears the field even if a step throws, so a
     * later startNettyServer builds a new server instead of returning early.
     */
    private void stopNettyServer() {
        if (nettyServer != null) {
            try {
                nettyServer.shutdown();
                RTLogger.print(5, "Stopping netty server : " + nettyServer.getAddress());
                stopSendTaskNetty();
                if (nettyServerFtSendHandler != null) {
                    nettyServerFtSendHandler.stopTimeoutChecks();
                    nettyServerFtSendHandler.dropAllFileTransfers();
                }
                if (nettyServerFtReceiveHandler != null) {
                    nettyServerFtReceiveHandler.stopTimeoutChecks();
                    nettyServerFtReceiveHandler.dropAllFileTransfers();
                }
                nettyServer.shutdown();
            } finally {
                nettyServer = null;
            }
        }
    }

    /**
     * Client teardown mirrors the server side: the send task is removed, file transfers are
     * stopped, and the client is shut down. The field is cleared in finally, so the next
     * startNettyClient does not try to stop it again.
     */
    private void stopNettyClient() {
        if (nettyClient != null) {
            try {
                RTLogger.print(5, "Stopping netty client : " + nettyClient.getAddress());
                stopSendTaskNetty();
                if (nettyClientFtSendHandler != null) {
                    nettyClientFtSendHandler.stopTimeoutChecks();
                    nettyClientFtSendHandler.dropAllFileTransfers();
                }
                if (nettyClientFtReceiveHandler != null) {
                    nettyClientFtReceiveHandler.stopTimeoutChecks();
                    nettyClientFtReceiveHandler.dropAllFileTransfers();
                }
                nettyClient.shutdown();
            } finally {
                nettyClient = null;
            }
        }
    }

    /**
     * Goes through the full stop and start, so server info and properties are read again.
     */
    public void restart() {
        RTLogger.print(5, "Restarting netty endpoint");
        stop();
        start();
    }

    /**
     * Does nothing while a server already exists; stopNettyServer must run first for a rebuild.
     */
    public void startNettyServer(boolean isTls) {
        if (nettyServer == null) {
            RTLogger.print(5, "Starting netty server!!!");
            try {
                // Listens on all interfaces on the ws agent port, identified by the agent id.
                ServerConnectionSettings serverConnectionSettings = new ServerConnectionSettings(properties.getAgentID(), "0.0.0.0", properties.getWsAgentPort());
                TrustStoreClient tsClient = certificateManager == null ? null : certificateManager.getTsClient();
                // TLS needs both the flag and a certificate manager, whereas the trust store is
                // passed whenever a trust store client exists, even without TLS.
                boolean useTls = isTls && certificateManager != null;
                nettyServer = new Server(
                        serverConnectionSettings,
                        useTls ? getKeyManagerFactory(certificateManager) : null,
                        tsClient == null ? null : tsClient.getKeyStore(),
                        true,
                        5000,
                        1000,
                        null);
                nettyServer.setIncomingConnectionVerifier(incomingConnectionVerifier);

            } catch (NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException e) {
                RTLogger.print(1, "Could not start netty server", e);
            }
            try {
                // The ready consumer flips the server-side flag read by
                // isAnyOneReadyToReceiveDataViaNetty.
                registerHandlers(nettyServer, s -> nettyServerIsReadyToReceiveDataViaNetty.set(true));
                //FT
                int ftTimout = 60000 * properties.getFtTimeOut();
                // The time-out is the configured value times 60000, e.g. 5 gives 300000 and a
                // check value of 600000. Both are ints, so configured values above 17895 overflow
                // in the doubled check value.
                int ftTimoutCheck = ftTimout * 2;
                nettyServerFtSendHandler = new FileSendHandler(nettyServer, "", ftTimout, ftTimoutCheck);
                nettyServerFtReceiveHandler = new FileReceiveHandler(nettyServer, properties.getFtDir(), ftTimout, ftTimoutCheck, true);
                nettyServerFtReceiveHandler.setDevice(true);
                // After a chunk finishes, the digest is written beside the file with every ".tmp"
                // in its name replaced by ".@@sha256", e.g. "data.bin.tmp" becomes
                // "data.bin.@@sha256". A write failure is logged and not rethrown.
                nettyServerFtReceiveHandler.setDataChunkFinishedListener((digest, fileName) -> {
                    try {
                        HashFileWriter.writeDigestToFile(digest, fileName.replace(".tmp", ".@@sha256"));
                    } catch (Exception e) {
                        RTLogger.print(1, "Error writing digest file for file {}", fileName, e);
                    }
                });
                nettyServer.registerHandler(nettyServerFtSendHandler);
                nettyServer.registerHandler(nettyServerFtReceiveHandler);
                // This listener records server-side connections and shares connectedServerId with
                // the client listener.
                nettyServer.addDeviceConnectivityListener(new IncomingConnectivityListener(nettyServer));

                // Any exception from handler registration or from start is logged at level 1 and
                // swallowed, so start() still goes on to schedule the tasks.
                nettyServer.start();
                RTLogger.print(5, "Netty server started");
            } catch (Exception e) {
                RTLogger.print(1, "Netty server failed to start.", e);
            }
        }
    }

    /**
     * Unlike the server, an existing client is replaced: it is stopped, and the method waits two
     * seconds before building a new one. An interrupt cuts the wait short and restores the
     * interrupt flag, and the start still goes on.
     */
    public void startNettyClient(ServerInfo serverInfo) {
        if (nettyClient != null) {
            stopNettyClient();
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                RTLogger.print(1, "", e);
                Thread.currentThread().interrupt();
            }
        }
        RTLogger.print(5, "Starting netty client!!!");
        RTLogger.print(1, "Netty client connection to : " + serverInfo.getHost() + " on port : " + serverInfo.getNettyPort());
        // The trust store stays null when there is no certificate manager or trust store client,
        // or when loading throws. That error is logged at level 2, and the client is still built.
        KeyStore trustStore = null;
        try {
            if (certificateManager != null && certificateManager.getTsClient() != null) {
                trustStore = certificateManager.getTsClient().getKeyStore();
            }
        } catch (Exception e) {
            RTLogger.print(2, "truststore init error", e);
        }
        try {
            ClientConfiguration clientConf = new ClientConfiguration();
            clientConf.setDeviceId(properties.getAgentID());
            // Both the host name and the public IP are given as addresses, host first.
            clientConf.setAddress(Arrays.asList(serverInfo.getHost(), serverInfo.getPublicIP()));
            clientConf.setPort(serverInfo.getNettyPort());
            clientConf.setAllowUntrustedCertificates(false);
            // WSS is used only when the server's protocol is "wss", ignoring case; any other
            // value, null included, gives useWss false.
            clientConf.setUseWss("wss".equalsIgnoreCase(serverInfo.getProtocol()));
            clientConf.setTrustStore(trustStore);
            // A client key manager is supplied whenever a certificate manager exists, whatever the
            // protocol.
            clientConf.setKeyManagerFactory(certificateManager == null ? null : getKeyManagerFactory(certificateManager));
            clientConf.setMaxSendQueueSize(100);
            clientConf.setMaster(false);
            nettyClient = new NettyClient(clientConf);
        } catch (NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | ClientConfigurationException e) {
            RTLogger.print(1, "Could not start netty client", e);
        }
        try {
            // The ready consumer flips the client-side flag read by
            // isAnyOneReadyToReceiveDataViaNetty.
            registerHandlers(nettyClient, s -> nettyClientIsReadyToReceiveDataViaNetty.set(true));
            //FT
            int ftTimout = 60000 * properties.getFtTimeOut();
            // Same time-out derivation as on the server side, e.g. 5 gives 300000 and 600000.
            int ftTimoutCheck = ftTimout * 2;
            nettyClientFtSendHandler = new FileSendHandler(nettyClient, "", ftTimout, ftTimoutCheck);
            nettyClientFtReceiveHandler = new FileReceiveHandler(nettyClient, properties.getFtDir(), ftTimout, ftTimoutCheck, true);
            nettyClientFtReceiveHandler.setDevice(true);
            nettyClientFtReceiveHandler.setDataChunkFinishedListener((digest, fileName) -> {
                try {
                    HashFileWriter.writeDigestToFile(digest, fileName.replace(".tmp", ".@@sha256"));
                } catch (Exception e) {
                    RTLogger.print(1, "Error writing digest file for file {}", fileName, e);
                }
            });
            nettyClient.registerHandler(nettyClientFtSendHandler);
            nettyClient.registerHandler(nettyClientFtReceiveHandler);
            // The client listener stores connectedServerId and may send an AgentInfoMsg on
            // connect.
            nettyClient.addDeviceConnectivityListener(new DeviceConnectivityListener(nettyClient));
            nettyClient.start();
            RTLogger.print(5, "Netty client started");
        } catch (Exception e) {
            RTLogger.print(1, "Netty client failed to start.", e);
        }
    }

    /**
     * Shared by client and server. The trace handler is registered first, then the four message
     * type groups, then the basic, command, tld receive, remote command, deployment and CSR
     * handlers. A type registration failure propagates to the caller's catch.
     */
    private void registerHandlers(MessageSender messageSender, Consumer<ReadyToReceiveDataMsg> consumer) throws MessageTypeRegistrationException {
        TCmdHandler cmdHandler = new TCmdHandler(messageSender);
        TldCmdRecieveHandler tldRecieveHandler = new TldCmdRecieveHandler(messageSender, properties.getFtDir());
        RemoteCmdHandler remoteCmdHandler = new RemoteCmdHandler(messageSender);
        // Without both a deployment helper and a policy repository, a plain Object is registered
        // in place of the deployment handler.
        Object deploymentCmdHandler = new Object();
        if (deploymentHelper != null && policyRepository != null) {
            deploymentCmdHandler = new DeploymentCmdHandler(messageSender, deploymentHelper, policyRepository, agentEngine);
        }
        // The caller's consumer goes to the basic handler, so the ready flag is set from there.
        NettyBasicMessageHandler basicMsgHandler = new NettyBasicMessageHandler(messageSender, consumer);
        messageSender.registerHandler(new TraceMessageHandler(messageSender.getCurrentDeviceId(), messageSender));
        messageSender.registerMessageTypes(TMessageTypes.BASIC_MESSAGE_TYPES);
        messageSender.registerMessageTypes(FTMessageTypes.FT_MESSAGE_TYPES);
        messageSender.registerMessageTypes(RCmdMessageTypes.CMD_MESSAGE_TYPES);
        messageSender.registerMessageTypes(DeploymentMessageTypes.MESSAGE_TYPES);
        messageSender.registerHandler(basicMsgHandler);
        messageSender.registerHandler(cmdHandler);
        messageSender.registerHandler(tldRecieveHandler);
        messageSender.registerHandler(remoteCmdHandler);
        messageSender.registerHandler(deploymentCmdHandler);
        messageSender.registerHandler(new CSRRequestHandler(agentEngine, messageSender));
    }

    /**
     * Listener for the outgoing client's connection to a server.
     */
    private class DeviceConnectivityListener implements com.dalsano.netty.common.DeviceConnectivityListener {

        private MessageSender clientSender;

        public DeviceConnectivityListener(MessageSender clientSender) {
            this.clientSender = clientSender;
        }

        @Override
        public void deviceConnected(String serverIdConnected, Certificate[] certificates) {
            // The client side always overwrites the id, taking precedence over the server-side
            // listener.
            connectedServerId = serverIdConnected;
            isNettyClientConnected.compareAndSet(false, true);
            // An AgentInfoMsg is sent only for the two websocket-only comm types. It reports the
            // port from getPortToSend, the comm type, the OS, and whether the engine is enabled,
            // which is the inverse of getDisabled.
            if ("WEBSOCKET_ONLY".equals(properties.getCommType()) || "WEBSOCKET_TLS_ONLY".equals(properties.getCommType())) {
                clientSender.sendMessage(new AgentInfoMsg(getConnectedServerId(), serverIdConnected,
                        getPortToSend(),
                        properties.getCommType(),
                        properties.getAgentOS(),
                        !agentEngine.getDisabled(),
                        "5.11.0"));
            }
        }

        @Override
        public void deviceDisconnected(String deviceId) {
            // Only the flag is cleared; connectedServerId keeps the last server id.
            isNettyClientConnected.compareAndSet(true, false);
        }
    }

    /**
     * Listener for peers connecting to the local server.
     */
    private class IncomingConnectivityListener implements com.dalsano.netty.common.DeviceConnectivityListener {

        private final Server server;

        public IncomingConnectivityListener(Server server) {
            this.server = server;
        }

        @Override
        public void deviceConnected(String serverId, Certificate[] certificates) {
            isNettyServerConnected.compareAndSet(false, true);
            // The incoming peer's id is used only when no outgoing client connection holds the id.
            if(!isNettyClientConnected.get()) {
                connectedServerId = serverId;
            }
            RTLogger.getStaticLogger().info("Server {} connected", serverId);
        }

        @Override
        public void deviceDisconnected(String serverId) {
            isNettyServerConnected.compareAndSet(true, false);
            // The id is cleared only when no outgoing client connection owns it.
            if(!isNettyClientConnected.get()) {
                connectedServerId = null;
            }
            RTLogger.getStaticLogger().info("Server {} disconnected", serverId);
        }
    }

    /**
     * In CLIENT mode the result is -1 when any of the agent, main or backup server ports is
     * non-zero, and -2 when all are zero. Other modes send the negated ws agent port, e.g. 8443
     * gives -8443.
     */
    private int getPortToSend() {
        int portToSend;
        if (properties.getNettyMode() == NettyMode.CLIENT) {
            if (properties.getAgentPort() != 0 || properties.getMainServerPort() != 0 || properties.getBackupServerPort() != 0) {
                portToSend = -1;
            } else {
                portToSend = -2;
            }
        } else {
            portToSend = -properties.getWsAgentPort();
        }
        return portToSend;
    }

    /**
     * True while either the client side or the server side reports a connection.
     */
    public boolean isNettyConnected() {
        return isNettyClientConnected.get() || isNettyServerConnected.get();
    }

    public String getConnectedServerId() {
        return connectedServerId;
    }

    /**
     * Returns the client when one exists, otherwise the server, otherwise null.
     */
    public MessageSender getMessageSender() {
        return (MessageSender) Stream.of(new NettyChannelStateListener[]{nettyClient, nettyServer})
                .filter(Objects::nonNull).findFirst().orElse(null);
    }

    /**
     * Any earlier send task is removed first. A new one is scheduled only when mode is below 7 and
     * the comm type contains "WEBSOCKET"; otherwise none replaces the old one.
     */
    public void startSendTaskNetty() {
        stopSendTaskNetty();
        if (properties.getMode() < 7 && properties.getCommType().contains("WEBSOCKET")) {
            sendTaskNetty = new SendTaskNetty(properties.getMaxMessages(), agentEngine, this);
            scheduler.addTask(sendTaskNetty, 0);

            RTLogger.print(2, properties.getCommType() + " submitter started.");
        }
    }

    public void startHbNetty() {
        stopHbNetty();
        if (properties.getMode() < 7 && properties.getCommType().contains("WEBSOCKET")) {
            // The heartbeat is built on whatever nettyClient holds at this point, together with
            // the configured heartbeat interval.
            hbNetty = new HBNetty("HBNetty", nettyClient, properties.getHbInterval());

            scheduler.addTask(hbNetty, 0);

            RTLogger.print(2, "HBNetty started.");
        }
    }

    /**
     * Removes the task from the scheduler by name. The field keeps the instance, so
     * getSendTaskNetty still returns it after a stop.
     */
    public void stopSendTaskNetty() {
        if (sendTaskNetty != null) {
            scheduler.removeTask(sendTaskNetty.getName());
        }
    }

    private void stopHbNetty() {
        if (hbNetty != null) {
            scheduler.removeTask(hbNetty.getName());
        }
    }


    /**
     * Builds a SunX509 key manager factory from the key store client's store and password. It
     * throws if the algorithm is unavailable or the key cannot be recovered with that password.
     */
    private KeyManagerFactory getKeyManagerFactory(CertificateManager certificateManager) throws NoSuchAlgorithmException,
            UnrecoverableKeyException, KeyStoreException {
        KeyStoreClient ksClient = certificateManager.getKsClient();
        KeyManagerFactory keyMgrFactory = KeyManagerFactory.getInstance("SunX509");

        keyMgrFactory.init(ksClient.getKeyStore(), ksClient.getPwdArray());

        return keyMgrFactory;
    }


    /**
     * True once either side has received the ready signal.
     */
    public boolean isAnyOneReadyToReceiveDataViaNetty() {
        return nettyServerIsReadyToReceiveDataViaNetty.get() || nettyClientIsReadyToReceiveDataViaNetty.get();
    }

    public SendTaskNetty getSendTaskNetty() {
        return sendTaskNetty;
    }
}
