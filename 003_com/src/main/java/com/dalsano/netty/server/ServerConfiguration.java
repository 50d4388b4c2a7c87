/*
 * Mutable settings bean bundling the connection settings, TLS key material, a trust store, a
 * client-certificate flag and two send-queue size limits. Setters store values as given without
 * checks, so unset fields read as null, false or 0.
 */
package com.dalsano.netty.server;

import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;

public class ServerConfiguration
{
	private ServerConnectionSettings serverConnectionSettings;

	private KeyManagerFactory keyMgrFactory;
	private KeyStore trustStore;
	/**
	 * Reads false until it is set.
	 */
	private boolean requireClientCertificates;

	private int maxSendQueueSize;
	/**
	 * Separate from maxSendQueueSize. Both start at 0 and accept any int, negative included, since
	 * the setters do not validate.
	 */
	private int maxClientSendQueueSizes;

	public ServerConnectionSettings getServerConnectionSettings()
	{
		return serverConnectionSettings;
	}

	public void setServerConnectionSettings(ServerConnectionSettings serverConnectionSettings)
	{
		this.serverConnectionSettings = serverConnectionSettings;
	}

	public KeyManagerFactory getKeyMgrFactory()
	{
		return keyMgrFactory;
	}

	public void setKeyMgrFactory(KeyManagerFactory keyMgrFactory)
	{
		this.keyMgrFactory = keyMgrFactory;
	}

	public KeyStore getTrustStore()
	{
		return trustStore;
	}

	public void setTrustStore(KeyStore trustStore)
	{
		this.trustStore = trustStore;
	}

	public boolean isRequireClientCertificates()
	{
		return requireClientCertificates;
	}

	public void setRequireClientCertificates(boolean requireClientCertificates)
	{
		this.requireClientCertificates = requireClientCertificates;
	}

	public int getMaxSendQueueSize()
	{
		return maxSendQueueSize;
	}

	public void setMaxSendQueueSize(int maxSendQueueSize)
	{
		this.maxSendQueueSize = maxSendQueueSize;
	}

	public int getMaxClientSendQueueSizes()
	{
		return maxClientSendQueueSizes;
	}

	public void setMaxClientSendQueueSizes(int maxClientSendQueueSizes)
	{
		this.maxClientSendQueueSizes = maxClientSendQueueSizes;
	}

}
