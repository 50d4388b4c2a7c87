/*
 * Mutable settings bean read field by field by the Client(ClientConfiguration) constructor. Unset
 * fields keep their defaults: an empty address list, which that constructor rejects; port 0; plain
 * WebSocket rather than WSS; null trust store and key manager factory; a send queue size of 0,
 * meaning synchronous sends; non-master; and a 10,000 ms connect timeout.
 */
package com.dalsano.netty.client;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;

/**
 * Client related configuration for connecting a Client to one of the given addresses
 * with a port.
 *
 */
public class ClientConfiguration {

    private String deviceId;

    /**
     * Left empty, the Client constructor throws ClientConfigurationException.
     */
    private List<String> addresses = new ArrayList<>();

    private int port;

    private boolean allowUntrustedCertificates;

    /**
     * Defaults to false, while the six-argument Client constructor always uses WSS.
     */
    private boolean useWss;

    private KeyManagerFactory keyManagerFactory;

    private KeyStore trustStore;

    /**
     * Zero or less gives no async queue; positive values bound the pending sends.
     */
    private int maxSendQueueSize;

    private boolean isMaster;

    private int connectTimeoutMs = 10_000;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public List<String> getAddresses() {
        return addresses;
    }

    /**
     * Replaces the whole list and stores the caller's reference, so later changes to that list are
     * seen by a Client built afterwards.
     */
    public void setAddress(List<String> addresses) {
        this.addresses = addresses;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isAllowUntrustedCertificates() {
        return allowUntrustedCertificates;
    }

    public void setAllowUntrustedCertificates(boolean allowUntrustedCertificates) {
        this.allowUntrustedCertificates = allowUntrustedCertificates;
    }

    public boolean isUseWss() {
        return useWss;
    }

    public void setUseWss(boolean useWss) {
        this.useWss = useWss;
    }

    public KeyManagerFactory getKeyManagerFactory() {
        return keyManagerFactory;
    }

    public void setKeyManagerFactory(KeyManagerFactory keyManagerFactory) {
        this.keyManagerFactory = keyManagerFactory;
    }

    public KeyStore getTrustStore() {
        return trustStore;
    }

    public void setTrustStore(KeyStore trustStore) {
        this.trustStore = trustStore;
    }

    public int getMaxSendQueueSize() {
        return maxSendQueueSize;
    }

    public void setMaxSendQueueSize(int maxSendQueueSize) {
        this.maxSendQueueSize = maxSendQueueSize;
    }

    public boolean isMaster() {
        return isMaster;
    }

    public void setMaster(boolean master) {
        isMaster = master;
    }

    public int getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public void setConnectTimeoutMs(int connectTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
    }
}
