/*
 * Ping message whose initiation timestamp is set after construction through its setter. Until then
 * the timestamp reads 0.
 */
package com.dalsano.netty.service.basic.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

public class PingMsg extends MessageBase {
    private long pingInitiatedTimestamp;

    public PingMsg(String target, String operationId) {
        super(target, operationId);
    }

    public long getPingInitiatedTimestamp() {
        return pingInitiatedTimestamp;
    }

    public void setPingInitiatedTimestamp(long pingInitiatedTimestamp) {
        this.pingInitiatedTimestamp = pingInitiatedTimestamp;
    }
}
