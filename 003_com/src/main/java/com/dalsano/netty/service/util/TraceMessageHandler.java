/*
 * Handles trace-route probes and their responses for one device, appending this device to each
 * message's hop list. A probe that reaches its target, or that fails to be sent on, becomes a
 * response that carries the hops and timestamps collected so far. The response then travels back
 * hop by hop, each device addressing it to the entry before its own first entry in the trace,
 * until the original source logs the route.
 */
package com.dalsano.netty.service.util;

import com.dalsano.netty.common.MessageSender;
import com.dalsano.netty.service.util.msg.TraceRouteMsg;
import com.dalsano.netty.service.util.msg.TraceRouteResponseMsg;
import com.dalsano.netty.ws.mhf.annotation.MessageHandlerMethod;

import io.netty.channel.ChannelFuture;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceMessageHandler
{
	private static final Logger LOGGER = LoggerFactory.getLogger(TraceMessageHandler.class);
	private String deviceId;
	private MessageSender messageSender;

	public TraceMessageHandler(final String deviceId,
	                           final MessageSender messageSender)
	{
		this.deviceId = deviceId;
		this.messageSender = messageSender;
	}

	@MessageHandlerMethod
	public void handle(final TraceRouteMsg msg)
	{
		if (LOGGER.isTraceEnabled())
		{
			LOGGER.trace("{}", msg);
		}
		msg.addHop(this.deviceId);
		// Calling equals on deviceId means a null target simply counts as a different device.
		if (this.deviceId.equals(msg.getTarget()))
		{
			this.messageSender.sendMessage(createTraceRouteResponseMessage(msg));
		}
		else
		{
			// An empty result is handled like a failed send, so a response goes back at once.
			final Optional<ChannelFuture> channelFuture = this.messageSender.sendMessageNow(msg);
			if (channelFuture.isPresent())
			{
				channelFuture.get().addListener(future ->
				{
					// A send that is cancelled or fails with an exception triggers a response here.
					if (future.isDone() && !future.isSuccess())
					{
						this.messageSender.sendMessage(createTraceRouteResponseMessage(msg));
					}
				});
			}
			else
			{
				this.messageSender.sendMessage(createTraceRouteResponseMessage(msg));
			}
		}
	}

	private TraceRouteResponseMsg createTraceRouteResponseMessage(final TraceRouteMsg msg)
	{
		// The previous hop is the first argument, the value the response handler later uses as
		// target; the probe's source, target, operation id, timestamps and trace are carried over.
		final TraceRouteResponseMsg responseMsg =
				new TraceRouteResponseMsg(getPreviousHop(msg.getTrace()), msg.getSource(), msg.getTarget(), msg.getOperationId());
		responseMsg.getTimestamps().addAll(msg.getTimestamps());
		responseMsg.getTrace().addAll(msg.getTrace());
		return responseMsg;
	}

	private String getPreviousHop(final List<String> hops)
	{
		String result = null;
		// Uses the first occurrence of this device and returns null when it is at index 0 or
		// absent. Example: hops [A, B, C] at C give B.
		final int index = hops.indexOf(this.deviceId);
		if (index > 0)
		{
			result = hops.get(index - 1);
		}
		return result;
	}

	@MessageHandlerMethod
	public void handle(final TraceRouteResponseMsg msg)
	{
		if (LOGGER.isTraceEnabled())
		{
			LOGGER.trace("{}", msg);
		}
		msg.addHop(this.deviceId);
		if (this.deviceId.equals(msg.getOriginalSource()))
		{
			this.logTraceResponse(msg);
		}
		else
		{
			// Example: a response with trace [A, B, C] reaching B becomes [A, B, C, B]; indexOf(B)
			// is 1, so it is sent to A.
			msg.setTarget(getPreviousHop(msg.getTrace()));
			this.messageSender.sendMessage(msg);
		}
	}

	private void logTraceResponse(final TraceRouteResponseMsg msg)
	{
		final String operationId = msg.getOperationId();
		final List<String> trace = msg.getTrace();
		final List<Long> timestamps = msg.getTimestamps();
		// The two lists may differ in length, so the loop runs to the longer one and prints an
		// empty string for each missing entry.
		final int maxCount = Math.max(trace.size(), timestamps.size());
		LOGGER.debug("Trace operationId {} start trace route from {} to {}",
				operationId, msg.getTarget(), msg.getOriginalTarget());
		for (int i = 0; i < maxCount; i++)
		{
			String hopDeviceId = "";
			String timestamp = "";
			if (i < trace.size())
			{
				hopDeviceId = trace.get(i);
			}
			if (i < timestamps.size())
			{
				timestamp = String.valueOf(timestamps.get(i));
			}
			LOGGER.debug("Trace operationId {}: {} - {}", operationId, hopDeviceId, timestamp);
		}
		LOGGER.debug("Trace operationId {} end", operationId);
	}

}
