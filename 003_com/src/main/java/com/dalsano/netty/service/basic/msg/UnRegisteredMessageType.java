/*
 * Message that carries the numeric id of an original message, set through a setter. The id stays 0
 * until it is set, and the field has package access.
 */
package com.dalsano.netty.service.basic.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

public class UnRegisteredMessageType extends MessageBase
{
    int originalMessageId;

    public UnRegisteredMessageType(String target, String operationId)
    {
        super(target, operationId);
    }

    public int getOriginalMessageId() {
        return originalMessageId;
    }

    public void setOriginalMessageId(int originalMessageId) {
        this.originalMessageId = originalMessageId;
    }
}
