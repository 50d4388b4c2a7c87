/*
 * Extends the server so it can also open outgoing connections, keeping one client per configured
 * device id in a concurrent map. Every client is built on a single NIO event loop group created in
 * the constructor. Adding a client for an id already in the map replaces the entry and shuts the
 * previous client down. Disconnecting or removing an id also shuts its client down. Shutdown stops
 * the server side first, then each client, then empties the map, and last stops the shared event
 * loop group, so the group outlives the clients that use it.
 */
package com.dalsano.netty.server;

import com.dalsano.netty.client.Client;
import com.dalsano.netty.client.ClientConfiguration;
import com.dalsano.netty.client.ClientConfigurationException;
import com.dalsano.netty.common.DeviceConnectivityListener;
import com.dalsano.netty.ws.server.stats.TrafficStatistics;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;

/**
 * A 2way server is a server having its own client functionality i.e.
 * it is able to initiate connections to other servers as well as servers are able to connect to him.
 */
public class TwoWayServer extends Server {
    
    /**
     * A concurrent map, so addClient, removeClient and shutdown may be called from different
     * threads; it is keyed by the device id taken from each ClientConfiguration.
     */
    private Map<String, Client> deviceIdToClient = new ConcurrentHashMap<>();
    /**
     * Passed to every client this server creates; it is stopped only in shutdown and shutdownNow,
     * after the clients.
     */
    private EventLoopGroup eventLoopGroup;

    public TwoWayServer(ServerConnectionSettings serverConnectionSettings, KeyManagerFactory keyManagerFactory,
                        KeyStore trustedCertificatesStore, boolean requireClientCertificates,
                        int maxSendQueueSize, int maxClientSendQueueSizes, int serverClientThreadCount,
                        Consumer<TrafficStatistics> trafficStatisticsConsumer) {
        super(serverConnectionSettings, keyManagerFactory, trustedCertificatesStore, requireClientCertificates,
             maxSendQueueSize, maxClientSendQueueSizes, trafficStatisticsConsumer);
        // Created once here with serverClientThreadCount threads, so every client added later
        // reuses the same threads.
        eventLoopGroup = new NioEventLoopGroup(serverClientThreadCount);
    }

    public void addClient(ClientConfiguration clientConfiguration)
            throws ClientConfigurationException {
        // The client identifies itself with this server's own device id and runs on the shared
        // event loop group; the literal 0 is passed through as is.
        Client client = new Client(getServerDeviceId(), clientConfiguration.getAddresses(),
                clientConfiguration.getPort(), clientConfiguration.getConnectTimeoutMs()
                , clientConfiguration.isAllowUntrustedCertificates(), clientConfiguration.isUseWss(),
                clientConfiguration.getTrustStore(),
                clientConfiguration.getKeyManagerFactory(), eventLoopGroup
                , 0, clientConfiguration.isMaster());

        // put returns the client stored earlier under the same device id, so a second addClient
        // for that id replaces the first client instead of running both.
        Client old = deviceIdToClient.put(clientConfiguration.getDeviceId(), client);
        if (old != null) {
            old.shutdown();
        }

        // This server is registered as the client's handler before start is called.
        client.registerHandler(this);
        client.start();
    }

    @Override
    public void disconnectDevice(String deviceId) {
        // The superclass handling runs first, then any outgoing client for the same id is removed,
        // so a device is dropped whichever side opened the connection.
        super.disconnectDevice(deviceId);
        removeClient(deviceId);
    }

    public void removeClient(String deviceId) {
        // remove returns null when no client is stored for the id, and then nothing is shut down.
        Client client = deviceIdToClient.remove(deviceId);
        if (client != null) {
            client.shutdown();
        }
    }

    @Override
    public void addDeviceConnectivityListener(DeviceConnectivityListener deviceConnectivityListener) {
        super.addDeviceConnectivityListener(deviceConnectivityListener);
    }
    
    @Override
    public void shutdown() {
        // Clients are shut down after the server itself. The map is then cleared and the clients'
        // shared event loop group is shut down.
        super.shutdown();
        
        // Iterating a ConcurrentHashMap's values does not throw if another thread changes the map
        // at the same time.
        for (Client client : deviceIdToClient.values()) {
            client.shutdown();
        }

        deviceIdToClient.clear();
        // Called only after every client has been asked to shut down, because they all run on this
        // group.
        eventLoopGroup.shutdownGracefully();
    }

    @Override
    public void shutdownNow() {
        super.shutdownNow();
        
        // Same order as shutdown: the server side first, then each client, then the map, then the
        // shared event loop group.
        for (Client client : deviceIdToClient.values()) {
            client.shutdown();
        }
        
        deviceIdToClient.clear();
        eventLoopGroup.shutdownGracefully();
    }
}
