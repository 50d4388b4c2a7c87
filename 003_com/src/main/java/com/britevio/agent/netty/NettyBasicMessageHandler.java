/*
 * Answers the two basic connection messages. A readiness message goes to the consumer given at
 * construction, and a ping is answered at once with a pong through the same sender.
 */
package com.britevio.agent.netty;

import com.dalsano.netty.common.MessageSender;
import com.dalsano.netty.service.basic.msg.PingMsg;
import com.dalsano.netty.service.basic.msg.PongMsg;
import com.dalsano.netty.service.basic.msg.ReadyToReceiveDataMsg;
import com.dalsano.netty.ws.mhf.annotation.MessageHandlerMethod;

import java.util.function.Consumer;

public class NettyBasicMessageHandler {
    private MessageSender messageSender;
    private Consumer<ReadyToReceiveDataMsg> readyConsumer;

    public NettyBasicMessageHandler(MessageSender messageSender, Consumer<ReadyToReceiveDataMsg> readyConsumer) {
        this.messageSender = messageSender;
        this.readyConsumer = readyConsumer;
    }

    /**
     * The server is ready for the agent's events over this connection.
     */
    @MessageHandlerMethod
    public void handle(ReadyToReceiveDataMsg msg) {
        // The consumer runs on the thread that delivers the message, so slow work there holds up
        // that handler.
        readyConsumer.accept(msg);
    }

    @MessageHandlerMethod
    public void handle(PingMsg msg) {
        // The pong goes back to the ping's source under the ping's operation id, so the sender can
        // match it to its request.
        PongMsg pong = new PongMsg(msg.getSource(), msg.getOperationId());
        // The ping's start timestamp is returned unchanged rather than replaced with local time.
        pong.setPingInitiatedTimestamp(msg.getPingInitiatedTimestamp());
        messageSender.sendMessage(pong);
    }
}
