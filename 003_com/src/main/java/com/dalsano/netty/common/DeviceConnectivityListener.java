package com.dalsano.netty.common;

import java.security.cert.Certificate;

/**
 * Notified as devices connect and disconnect; on connect, the certificate array may be empty but
 * is documented as provided.
 */
public interface DeviceConnectivityListener
{
	/**
	 * Will be called when a device was connected to this server.
	 * @param deviceId device ID
	 * @param deviceCert certificate of the deviceID. If certificates are
	 *            disabled server wide an empty certificate array will be
	 *            provided
	 */
	void deviceConnected(String deviceId, Certificate[] deviceCert);

	/**
	 * Will be called when a device was disconnected from this server.
	 * @param deviceId device ID
	 */
	void deviceDisconnected(String deviceId);
}
