/*
 * Accepts an incoming channel only when its remote IP text or lower-cased host name is in the
 * configured set. Any other remote address type is rejected.
 */
package com.dalsano.netty.server;

import io.netty.channel.Channel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Set;

public class InetSocketAddressVerifier implements IncomingConnectionVerifier
{
	private Set<String> allowedHosts;

	public InetSocketAddressVerifier(Set<String> allowedHosts)
	{
		this.allowedHosts = allowedHosts;
	}

	@Override
	public boolean connectionAccepted(Channel channel)
	{
		if (channel.remoteAddress() instanceof InetSocketAddress)
		{
			InetSocketAddress inetAddr = (InetSocketAddress) channel.remoteAddress();
			InetAddress address = inetAddr.getAddress();

			String ipIncoming = address.getHostAddress();
			// getHostName may do a reverse DNS lookup. Only the name is lower-cased, so set
			// entries must be lower-case to match by name.
			String hostnameIncoming = address.getHostName().toLowerCase();

			return allowedHosts.contains(ipIncoming) || allowedHosts.contains(hostnameIncoming);
		}
		return false;
	}
}
