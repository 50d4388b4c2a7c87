package com.dalsano.netty.common;

/**
 * Notified with the slave ID each time a slave connection opens or closes.
 */
public interface SlaveConnectivityListener
{
	/**
	 * Will be called when a slave was connected to this server.
	 * @param deviceId slave ID
	 */
	void slaveConnected(String deviceId);

	/**
	 * Will be called when a slave was disconnected from this server.
	 * @param deviceId slave ID
	 */
	void slaveDisconnected(String deviceId);

}
