/*
 * Sends a ping to a server and blocks the caller until the matching pong arrives or the timeout
 * ends. ping and handlePongMessage share result and currentOperationId under one lock. ping clears
 * the result, sends and waits, and the handler, registered with the sender in the constructor,
 * stores a pong with a matching id and wakes the waiter.
 */
package com.britevio.agent;

import com.dalsano.netty.common.MessageSender;
import com.dalsano.netty.service.basic.msg.PongMsg;
import com.dalsano.netty.ws.mhf.annotation.MessageHandlerMethod;

import java.util.Optional;

public class PingPongMessageTracker {
    private MessageSender messageSender;
    private PongMsg result = null;
    private String currentOperationId;
    private final Object lock = new Object();

    public PingPongMessageTracker(MessageSender messageSender) {
        this.messageSender = messageSender;
        messageSender.registerHandler(this);
    }

    public Optional<PongMsg> ping(String toServerId, long timeoutMillis) {
        synchronized (lock) {
            result = null;
            currentOperationId = constructOperationId(toServerId);
            messageSender.sendPingMessage(toServerId, currentOperationId);
            try {
                // The lock is held from the send until wait releases it, so an early pong blocks
                // in the handler until ping waits and is not lost; a timeout of 0 waits without
                // limit.
                if (result == null) {
                    lock.wait(timeoutMillis);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return Optional.ofNullable(result);
    }

    @MessageHandlerMethod
    public void handlePongMessage(PongMsg msg) {
        if (msg.getOperationId().equals(currentOperationId)) {
            synchronized (lock) {
                result = msg;
                lock.notifyAll();
            }
        }
    }

    public String constructOperationId(String targetServerId) {
        // The id depends only on the two device ids, so repeated pings to one server share it.
        return "Ping: " + messageSender.getCurrentDeviceId() + " - " + targetServerId;
    }
}
