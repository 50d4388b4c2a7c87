/*
 * Request sent to a target to learn which servers are still reachable. Each instance gets a random
 * UUID operation id, and toString prints the source, target and operation id.
 */
package com.dalsano.netty.service.basic.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

import java.util.UUID;

/**
 * Sent to find out which servers are still reachable.
 */
public class ReachableServersRequestMsg extends MessageBase {
    public ReachableServersRequestMsg(String target) {
        super(target, UUID.randomUUID().toString());
    }

    @Override
    public String toString() {
        return "ReachableServersRequestMsg{" +
                "source='" + source + '\'' +
                ", target='" +target+ '\'' +
                ", operationId='" +operationId+ '\'' +
                '}';
    }
}
