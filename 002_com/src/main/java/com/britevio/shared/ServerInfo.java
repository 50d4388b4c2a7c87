/*
 * Holds the connection settings of one server: host and public address, main and second port,
 * certificate, protocol, IP mask, heartbeat interval in seconds and a server type. The constructor
 * sets every field at once, plain getters and setters read or replace them later, and toString
 * renders all of them on one line.
 */
package com.britevio.shared;

public class ServerInfo {

	private static final long serialVersionUID = 1L;
	private String host;
	private String publicIP;
	private int port;
	/**
	 * These initial values (-1 for nettyPort, empty protocol, 10 seconds) are always overwritten
	 * by the only constructor, so a caller that passes 0 or null gets 0 or null, not these
	 * defaults.
	 */
	private int nettyPort = -1;
	private String certificate;
	private String protocol = "";
	private String ipMask;
	private int hbIntervalSec = 10;
	/**
	 * transient keeps type out of default Java serialization; it is still set by the constructor
	 * and printed by toString.
	 */
	private transient ServerType type;

	public ServerInfo(String host, String publicIP, int port, int nettyPort, ServerType type,
	                  String ipMask, String certificate, String protocol, int hbIntervalSec) {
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
	 * @return Returns the host.
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @param host The host to set.
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * @return Returns the type.
	 */
	public ServerType getType() {
		return type;
	}

	/**
	 * @param type The type to set.
	 */
	public void setType(ServerType type) {
		this.type = type;
	}

	/**
	 * @return Returns the port.
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param port The port to set.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	public String getPublicIP() {
		return publicIP;
	}

	public void setPublicIP(String ip) {
		this.publicIP = ip;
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
		// A null string field shows as null inside its quotes, e.g. host='null'.
		return "ServerInfo{" +
				"host='" + host + '\'' +
				", publicIP='" + publicIP + '\'' +
				", port=" + port +
				", nettyPort=" + nettyPort +
				", certificate='" + certificate + '\'' +
				", protocol='" + protocol + '\'' +
				", ipMask='" + ipMask + '\'' +
				", hbIntervalSec=" + hbIntervalSec +
				", type=" + type +
				'}';
	}
}
