package com.dalsano.netty.server;

import io.netty.channel.Channel;

/**
 * Server side interface to verify an incoming connection. This is done before
 * any message exchange. Therefore, it does not reveal any information about the
 * deviceId
 */
public interface IncomingConnectionVerifier
{
	/**
	 * if they connection is rejected then outgoing sending queue will be not
	 * established.
	 * @param channel channel of the remote device
	 * @return true if accepted or false if should be rejected
	 */
	boolean connectionAccepted(Channel channel);
}
