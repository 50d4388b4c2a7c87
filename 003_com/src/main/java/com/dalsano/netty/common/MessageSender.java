package com.dalsano.netty.common;

import com.dalsano.netty.ws.mhf.MessageTypeRegistrationException;
import com.dalsano.netty.ws.mhf.msg.MessageBase;

import io.netty.channel.ChannelFuture;

import java.util.Map;
import java.util.Optional;

/**
 * The Now variants return an Optional future, and an empty one means failure. The plain variants
 * return nothing, so the caller gets no future to wait on.
 */
public interface MessageSender
{
	String getCurrentDeviceId();

	/**
	 * Try to send message now. If future not present - failed immediately.
	 * @param message to be sent
	 * @return future of the channel
	 */
	public Optional<ChannelFuture> sendMessageNow(MessageBase message);

	/**
	 * Returns an Optional future like sendMessageNow, but this call lives in the server family of
	 * send methods.
	 */
	Optional<ChannelFuture> sendMessageServerNow(MessageBase message);

	/**
	 * Sends the message through the open connection. To be used for messages
	 * initiated by the server to the remote agent
	 * @param message message to be sent
	 */
	void sendMessage(MessageBase message);

	/**
	 * Gives the caller no future; its relation to sendMessage is the same as sendMessageServerNow
	 * to sendMessageNow.
	 */
	void sendMessageServer(MessageBase message);

	/**
	 * The action is handed over with a device ID, so it runs in that device's worker context
	 * rather than the caller's thread.
	 */
	void executeInDeviceWorkerThread(String deviceId, Runnable action);

	void sendTraceMessage(String text, String trace);

	void sendPingMessage(String deviceId, String text);

	/**
	 * Register all MessageDispatchers with correct message handler methods
	 * @param queueHandler Object with method annotated by
	 *            {@link com.dalsano.netty.ws.mhf.annotations.MessageHandler}.
	 */
	void registerHandler(Object queueHandler);

	/**
	 * Register all messages with factory
	 * @param messageClasses message classes annotated with
	 *            {@link com.dalsano.netty.ws.mhf.annotations.TypedId}
	 * @throws MessageTypeRegistrationException thrown if messages are not
	 *             correctly annotated
	 */
	void registerMessageTypes(Map<Integer, Class<?>> messageClasses) throws MessageTypeRegistrationException;
}
