/*
 * Holds one server's connection settings (host, publicIP, port, nettyPort, protocol, certificate,
 * ipMask, hbIntervalSec) plus a connect attempt counter and the last connection time, all read and
 * written through plain getters and setters.
 */
package com.britevio.shared;

import java.io.Serializable;
import java.util.Date;

public class ServerInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String host;
	private String publicIP;
	private Date lastConnected;
	private int connectTryoutCount;
	/**
	 * Marked transient, so a Java-deserialized copy has a null type until setType is called.
	 */
	private transient ServerType type;
	private int port;
	/**
	 * The -1 here and the "" for protocol are overwritten by the only constructor, which sets
	 * every field from its arguments except lastConnected and connectTryoutCount.
	 */
	private int nettyPort = -1;
	private String certificate;
	private String protocol = "";
	private String ipMask;

	private int hbIntervalSec;

	public ServerInfo(String host, String publicIP, int port, int nettyPort, ServerType type, String ipMask,
			String certificate, String protocol, int hbIntervalSec) {
		super();
		this.host = host;
		this.publicIP = publicIP;
		this.type = type;
		this.port = port;
		this.ipMask = ipMask;
		this.certificate = certificate;
		this.protocol = protocol;
		this.nettyPort = nettyPort;
		this.hbIntervalSec = hbIntervalSec;
	}

	/**
	 * Sets connectTryoutCount back to 0; increaseCounter adds one per call with no cap.
	 */
	public void resetCounter() {
		connectTryoutCount = 0;
	}

	public void increaseCounter() {
		connectTryoutCount++;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Date getLastConnected() {
		return lastConnected;
	}

	public void setLastConnected(Date lastConnected) {
		this.lastConnected = lastConnected;
	}

	public int getConnectTryoutCount() {
		return connectTryoutCount;
	}

	public void setConnectTryoutCount(int connectTryoutCount) {
		this.connectTryoutCount = connectTryoutCount;
	}

	public ServerType getType() {
		return type;
	}

	public void setType(ServerType type) {
		this.type = type;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getPublicIP() {
		return publicIP;
	}

	public void setPublicIP(String ip) {
		publicIP = ip;
	}

	public String getIpMask() {
		return ipMask;
	}

	public void setIpMask(String ipMask) {
		this.ipMask = ipMask;
	}

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public int getNettyPort() {
		return nettyPort;
	}

	public void setNettyPort(int nettyPort) {
		this.nettyPort = nettyPort;
	}

	public int getHbIntervalSec() {
		return hbIntervalSec;
	}

	public void setHbIntervalSec(int hbIntervalSec) {
		this.hbIntervalSec = hbIntervalSec;
	}

	@Override
	public String toString() {
		// Shows host, type and publicIP only; ports, protocol and the other fields are left out.
		return "ServerInfo{" + "host='" + host + '\'' + ", type=" + type + ", ip='" + publicIP + '\'' + '}';
	}
}
