package com.dalsano.netty.service.basic.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

/**
 * Answer to a request the peer does not carry out; code is one of BasicRejectOperationCodes.
 */
public class RejectOperationMsg extends MessageBase {

    private final int code;
    private final String reason;

    public RejectOperationMsg(String target, String operationId, int code, String reason) {
        super(target, operationId);
        this.code = code;
        this.reason = reason;
    }

    @Override
    public String toString() {
        return "RejectOperationMsg{code=" + code + ", reason='" + reason + "', op='" + operationId + "'}";
    }
}
