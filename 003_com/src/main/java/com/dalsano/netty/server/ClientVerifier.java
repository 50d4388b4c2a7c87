package com.dalsano.netty.server;

import java.security.cert.Certificate;

/**
 * Server side interface which is used to verify and identity on an client
 * connection.
 */
public interface ClientVerifier
{
	/**
	 * This method if used to verify the identity of a connecting client. The
	 * verification is done on the bases of the clientId and the clientCert.
	 * @param deviceId Upper layer session identification. This can could be
	 *            some human readable hash or anything
	 * @param clientCert certificate of the client
	 * @return true if can be trusted otherwise false
	 */
	boolean verify(String deviceId, Certificate[] clientCert);
}
