/*
 * Reply listing the ids of reachable servers under the operation id passed in, so it can reuse the
 * request's id. The list reference is stored as passed.
 */
package com.dalsano.netty.service.basic.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

import java.util.List;

import org.apache.logging.log4j.util.Strings;

/**
 * Response to ReachableServersRequestMsg.
 */
public class ReachableServersResponseMsg extends MessageBase {
    private List<String> serverIds;

    public ReachableServersResponseMsg(String target, String operationId, List<String> serverIds) {
        super(target, operationId);
        this.serverIds = serverIds;
    }

    public List<String> getServerIds() {
        return serverIds;
    }

    @Override
    public String toString() {
        // The ids are joined with commas by log4j's Strings.join, and a null list prints as "null"
        // instead of throwing.
        return "ReachableServersResponseMsg{" +
                "serverIds={" + (serverIds != null ? Strings.join(serverIds, ',') : "null") + "}" +
                ", source='" + source + '\'' +
                ", target='" +target+ '\'' +
                ", operationId='" +operationId+ '\'' +
                '}';
    }
}
