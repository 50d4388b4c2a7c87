package com.dalsano.netty.server;

/**
 * Lookup from a device ID to its responsible server, returned as a String.
 */
public interface ServerDevicesRegistry {
	/**
	 * Performs the lookup of the responsible server for the device ID
	 * @param deviceId valid device IDs
	 * @return responsible server
	 */
	public String getResponsibleServer(String deviceId);
}
