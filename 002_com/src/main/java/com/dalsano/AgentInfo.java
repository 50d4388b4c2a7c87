/*
 * Holds what is known about one agent connection: a fixed transport type, enabled flag, version
 * and certificate given at construction, plus an address, identity and runtime settings filled in
 * later through setters or public fields. The socketType string drives every is-check and the bit
 * mask from getFlags. Each check compares it against a fixed literal, so a null or unknown type
 * makes every check false.
 */
package com.dalsano;

public class AgentInfo {
	private String id;
	private String remoteIP;
	private String hostname;
	/**
	 * A primitive, so it reads 0 until setPort is called.
	 */
	private int port;
	private String os;

	/**
	 * Set only by the constructor; all the transport predicates below read this value.
	 */
	public final String socketType;
	public final Boolean enabled;
	public final String agentVersion;
	public final String certificate;

	/**
	 * These settings are boxed and public, so they can be null until set and may be written
	 * directly as well as through the setters.
	 */
	public Integer hbInterval;
	public Boolean offerDataToAnyClusterNode;
	public Boolean actionsEnabled;
	public Boolean deploymentEnabled;
	public Boolean useFixHostname;
	public Boolean useFixIP;
	public Boolean isTlsActive;
	public Integer currentMode;

	public AgentInfo(String socketType, Boolean enabled, String agentVersion, String certificate) {
		this.socketType = socketType;
		this.enabled = enabled;
		this.agentVersion = agentVersion;
		this.certificate = certificate;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isSocket() {
		return "SOCKET".equals(socketType);
	}

	public boolean isTLS() {
		// A prefix match, so "TLS_READY" and "TLS_CAPABLE" also count as TLS here, besides
		// matching their own checks.
		return socketType != null && socketType.startsWith("TLS");
	}

	public boolean isHTTP() {
		return "HTTP".equals(socketType);
	}

	public boolean isHTTPS() {
		return "HTTPS".equals(socketType);
	}

	public boolean isWS() {
		return "WS".equals(socketType);
	}

	public boolean isWSS() {
		return "WSS".equals(socketType);
	}

	public boolean isTLSReady() {
		return "TLS_READY".equals(socketType);
	}

	public boolean isTLSCapable() {
		return "TLS_CAPABLE".equals(socketType);
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Builds a bit mask from the transport type. Since socketType is a single string, at most one
	 * bit is set: "TLS_CAPABLE" gives 0x40, "WSS" gives 0x200, and "SOCKET" or null gives 0.
	 */
	public int getFlags() {
		int flags = 0x0;
		if (this.isTLS()) {
			flags |= 0x40;
		}
		if (this.isHTTP()){
			flags |= 0x20;
		}
		if (this.isHTTPS()){
			flags |= 0x80;
		}
		if (this.isWS()){
			flags |= 0x100;
		}
		if (this.isWSS()) {
			flags |= 0x200;
		}
		return flags;
	}

	public String getRemoteIP() {
		return remoteIP;
	}

	public void setRemoteIP(String remoteIP) {
		this.remoteIP = remoteIP;
	}

	public String getSocketType() {
		return socketType;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public String getAgentVersion() {
		return agentVersion;
	}

	public String getCertificate() {
		return certificate;
	}

	public Integer getHbInterval() {
		return hbInterval;
	}

	public void setHbInterval(Integer hbInterval) {
		this.hbInterval = hbInterval;
	}

	public Boolean getOfferDataToAnyClusterNode() {
		return offerDataToAnyClusterNode;
	}

	public void setOfferDataToAnyClusterNode(Boolean offerDataToAnyClusterNode) {
		this.offerDataToAnyClusterNode = offerDataToAnyClusterNode;
	}

	public Boolean getActionsEnabled() {
		return actionsEnabled;
	}

	public void setActionsEnabled(Boolean actionsEnabled) {
		this.actionsEnabled = actionsEnabled;
	}

	public Boolean getDeploymentEnabled() {
		return deploymentEnabled;
	}

	public void setDeploymentEnabled(Boolean deploymentEnabled) {
		this.deploymentEnabled = deploymentEnabled;
	}

	public Boolean getUseFixHostname() {
		return useFixHostname;
	}

	public void setUseFixHostname(Boolean useFixHostname) {
		this.useFixHostname = useFixHostname;
	}

	public Boolean getUseFixIP() {
		return useFixIP;
	}

	public void setUseFixIP(Boolean useFixIP) {
		this.useFixIP = useFixIP;
	}

	public Boolean getTlsActive() {
		return isTlsActive;
	}

	public void setTlsActive(Boolean tlsActive) {
		isTlsActive = tlsActive;
	}

	public Integer getCurrentMode() {
		return currentMode;
	}

	public void setCurrentMode(Integer currentMode) {
		this.currentMode = currentMode;
	}

	/**
	 * Lists only the address, identity and constructor fields; mutable settings such as hbInterval
	 * and currentMode are left out.
	 */
	@Override
	public String toString() {
		return "AgentInfo{" +
				"id='" + id + '\'' +
				", remoteIP='" + remoteIP + '\'' +
				", hostname='" + hostname + '\'' +
				", port=" + port +
				", os='" + os + '\'' +
				", socketType='" + socketType + '\'' +
				", enabled=" + enabled +
				", agentVersion='" + agentVersion + '\'' +
				", certificate='" + certificate + '\'' +
				'}';
	}
}
