/*
 * Answers a certificate-request query with a reply that carries the agent's certificate signing
 * request, addressed back to the query's source under the same operation id.
 */
package com.britevio.agent.netty;

import com.britevio.agent.AgentCertificateHelper;
import com.britevio.agent.AgentEngine;
import com.dalsano.netty.common.MessageSender;
import com.dalsano.netty.service.basic.msg.CsrMsg;
import com.dalsano.netty.service.basic.msg.GetCsrMsg;
import com.dalsano.netty.ws.mhf.annotation.MessageHandlerMethod;

public class CSRRequestHandler {
    private AgentEngine agentEngine;
    private MessageSender messageSender;

    public CSRRequestHandler(AgentEngine agentEngine, MessageSender messageSender) {
        this.agentEngine = agentEngine;
        this.messageSender = messageSender;
    }

    @MessageHandlerMethod
    public void handle(GetCsrMsg msg) {
        // The reply is built on the engine's scheduled executor, so the message handler returns at
        // once.
        agentEngine.getScheduledExecutor().execute(() -> sendCSRResponse(msg));
    }

    private void sendCSRResponse(GetCsrMsg msg) {
        CsrMsg csr = new CsrMsg(msg.getSource(), msg.getOperationId(), AgentCertificateHelper.getCertificateRequest());
        messageSender.sendMessage(csr);
    }
}
