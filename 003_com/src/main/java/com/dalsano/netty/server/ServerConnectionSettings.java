package com.dalsano.netty.server;

import java.util.Collections;
import java.util.Set;

/**
 * Where a server listens (or a slave server is reached) and under which device id. Clients connect
 * with the region "central", so that is the region accepted.
 */
public class ServerConnectionSettings {

    private final String deviceId;
    private final String address;
    private final int port;
    private final Set<String> allowedRegions = Collections.singleton("central");
    private boolean allowUntrustedCertificates;
    private boolean useWss;

    public ServerConnectionSettings(String deviceId, String address, int port) {
        this.deviceId = deviceId;
        this.address = address;
        this.port = port;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public Set<String> getAllowedRegions() {
        return allowedRegions;
    }

    public boolean isAllowUntrustedCertificates() {
        return allowUntrustedCertificates;
    }

    public boolean isUseWss() {
        return useWss;
    }
}
