/*
 * Tells a target which server ids have left the network. The two-argument constructor creates a
 * random UUID operation id and chains to the three-argument one. That one takes the operation id
 * from the caller, so an existing id can be reused. The list reference is kept as passed.
 */
package com.dalsano.netty.service.basic.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.util.Strings;

/**
 * Tells the receiver which servers have left the network.
 */
public class ServersLeftNetworkMsg extends MessageBase {
    private List<String> offlineServerIds;

    public ServersLeftNetworkMsg(String target, List<String> offlineServerIds) {
        this(target, offlineServerIds, UUID.randomUUID().toString());
    }

    public ServersLeftNetworkMsg(String target, List<String> offlineServerIds, String operationId) {
        super(target, operationId);
        this.offlineServerIds = offlineServerIds;
    }

    public List<String> getOfflineServerIds() {
        return offlineServerIds;
    }

    @Override
    public String toString() {
        // The ids are joined with commas, and a null list prints as "null".
        return "ServerLeftNetworkMsg{" +
                "offlineServerId='" + (offlineServerIds != null ? Strings.join(offlineServerIds, ',') : "null") + '\'' +
                ", source='" + source + '\'' +
                ", target='" +target+ '\'' +
                ", operationId='" +operationId+ '\'' +
                '}';
    }
}
