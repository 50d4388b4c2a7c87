/*
 * Message without content, sent to a target and identified by the operation id the caller
 * supplies.
 */
package com.dalsano.netty.service.basic.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

public class GetCsrMsg extends MessageBase {
    public GetCsrMsg(String target, String operationId) {
        super(target, operationId);
    }
}
