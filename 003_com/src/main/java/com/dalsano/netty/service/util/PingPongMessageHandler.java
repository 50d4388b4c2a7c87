/*
 * Answers or relays ping and pong messages for one device. Messages addressed to this device are
 * consumed here, and every other one is passed on unchanged through the sender.
 */
package com.dalsano.netty.service.util;

import com.dalsano.netty.common.MessageSender;
import com.dalsano.netty.service.basic.msg.PingMsg;
import com.dalsano.netty.service.basic.msg.PongMsg;
import com.dalsano.netty.ws.mhf.annotation.MessageHandlerMethod;

public class PingPongMessageHandler
{
	private final String deviceId;
	private final MessageSender messageSender;

	public PingPongMessageHandler(final String deviceId,
	                              final MessageSender messageSender)
	{
		this.deviceId = deviceId;
		this.messageSender = messageSender;
	}

	@MessageHandlerMethod
	public void handle(final PingMsg msg)
	{
		// The target is dereferenced here, so it must not be null.
		if (msg.getTarget().equals(this.deviceId))
		{
			// The pong goes back to the ping's source under the same operation id and carries the
			// ping's start time.
			final PongMsg pongMsg = new PongMsg(msg.getSource(), msg.getOperationId());
			pongMsg.setPingInitiatedTimestamp(msg.getPingInitiatedTimestamp());
			this.messageSender.sendMessage(pongMsg);
		}
		else
		{
			this.messageSender.sendMessage(msg);
		}
	}

	@MessageHandlerMethod
	public void handle(final PongMsg msg)
	{
		if (msg.getTarget().equals(this.deviceId))
		{
			// Stamps the receive time on the message object only; nothing is sent onward from
			// here.
			msg.setPongReceivedTimestamp(System.currentTimeMillis());
		}
		else
		{
			this.messageSender.sendMessage(msg);
		}
	}

}
