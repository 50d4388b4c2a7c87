/*
 * Closes the displaced device's channel when it is non-null and still open, and swallows any
 * exception thrown while closing.
 */
package com.dalsano.netty.common;

import io.netty.channel.Channel;

public class AgentIdConflictHandler
{

	public void kickedByAnotherDevice(String deviceId, Channel kickedDeviceChannel, Channel processPeerChannel)
	{
		try
		{
			if (kickedDeviceChannel != null && kickedDeviceChannel.isOpen())
			{
				kickedDeviceChannel.close();
			}

		}
		catch (Exception ee)
		{
			// closing failures are ignored
		}
	}

}
