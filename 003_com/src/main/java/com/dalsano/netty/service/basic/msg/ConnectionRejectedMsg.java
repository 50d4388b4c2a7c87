package com.dalsano.netty.service.basic.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

/**
 * Sent before a connection is closed by the server side; code is one of BasicRejectOperationCodes.
 */
public class ConnectionRejectedMsg extends MessageBase {

    private final int code;
    private final String reason;

    public ConnectionRejectedMsg(String target, String operationId, int code, String reason) {
        super(target, operationId);
        this.code = code;
        this.reason = reason;
    }

    @Override
    public String toString() {
        return "ConnectionRejectedMsg{code=" + code + ", reason='" + reason + "', op='" + operationId + "'}";
    }
}
