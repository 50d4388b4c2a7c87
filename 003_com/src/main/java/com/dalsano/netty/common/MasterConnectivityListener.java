package com.dalsano.netty.common;

/**
 * Notified with the remote server ID each time a master connection opens or closes.
 */
public interface MasterConnectivityListener
{
	/**
	 * Will be called when a master was connected to this server.
	 * @param remoteConnectionServerId master ID
	 */
	void masterConnected(String remoteConnectionServerId);

	/**
	 * Will be called when a master was disconnected from this server.
	 * @param remoteConnectionServerId master ID
	 */
	void masterDisconnected(String remoteConnectionServerId);

}
