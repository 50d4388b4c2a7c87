/*
 * Maps the numeric message ids of the basic group to the message classes that base server and base
 * client send and receive. The ids run from offset plus 1 to offset plus 20, with one class for
 * each id. The map is wrapped as unmodifiable, so callers cannot add or replace entries at
 * runtime. The private constructor leaves the class as a holder of constants.
 */
package com.dalsano.netty.service.basic.msg;

import com.dalsano.netty.service.util.msg.TraceRouteMsg;
import com.dalsano.netty.service.util.msg.TraceRouteResponseMsg;
import com.dalsano.netty.ws.mhf.msg.BarrelMessage;
import com.dalsano.netty.ws.mhf.msg.RawMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Message ids of messages that can be send and received by base-server
 * and base-client.
 */
public class BasicMessageTypes {

    /**
     * With the offset at 0, the ids in this group are 1 through 20. Changing the offset shifts
     * every id; an offset of 100, for example, would make HelloMsg 101.
     */
    public static final int BASIC_MESSAGE_GROUP_ID_OFFSET = 0;

    /**
     * Registered message types in this group.
     */
    public static final Map<Integer, Class<?>> BASIC_MESSAGE_TYPES = Collections.unmodifiableMap(new HashMap<Integer, Class<?>>() {{
        // The double-brace initializer builds an anonymous HashMap subclass whose instance block
        // runs these puts. A put with a key already present would silently overwrite the earlier
        // class, so each id must stay unique.
        put(BASIC_MESSAGE_GROUP_ID_OFFSET + 1, HelloMsg.class);
        put(BASIC_MESSAGE_GROUP_ID_OFFSET + 2, WhatNextMsg.class);
        put(BASIC_MESSAGE_GROUP_ID_OFFSET + 3, RejectOperationMsg.class);
        put(BASIC_MESSAGE_GROUP_ID_OFFSET + 4, TraceRouteMsg.class);
        put(BASIC_MESSAGE_GROUP_ID_OFFSET + 5, TraceRouteResponseMsg.class);
        put(BASIC_MESSAGE_GROUP_ID_OFFSET + 6, DeviceOfflineMsg.class);
        put(BASIC_MESSAGE_GROUP_ID_OFFSET + 7, UnRegisteredMessageType.class);
        // RawMessage, BarrelMessage and the trace route messages come from other packages but are
        // still numbered inside this group.
        put(BASIC_MESSAGE_GROUP_ID_OFFSET + 8, RawMessage.class);
        put(BASIC_MESSAGE_GROUP_ID_OFFSET + 9, ServersLeftNetworkMsg.class);
        put(BASIC_MESSAGE_GROUP_ID_OFFSET + 10, ReachableServersRequestMsg.class);
        put(BASIC_MESSAGE_GROUP_ID_OFFSET + 11, ReachableServersResponseMsg.class);
        put(BASIC_MESSAGE_GROUP_ID_OFFSET + 12, MessageProcessingFailedMsg.class);
        put(BASIC_MESSAGE_GROUP_ID_OFFSET + 13, BarrelMessage.class);
        put(BASIC_MESSAGE_GROUP_ID_OFFSET + 14, PingMsg.class);
        put(BASIC_MESSAGE_GROUP_ID_OFFSET + 15, PongMsg.class);
        put(BASIC_MESSAGE_GROUP_ID_OFFSET + 16, AgentInfoMsg.class);
        put(BASIC_MESSAGE_GROUP_ID_OFFSET + 17, GetCsrMsg.class);
        put(BASIC_MESSAGE_GROUP_ID_OFFSET + 18, CsrMsg.class);
        put(BASIC_MESSAGE_GROUP_ID_OFFSET + 19, ReadyToReceiveDataMsg.class);
        put(BASIC_MESSAGE_GROUP_ID_OFFSET + 20, ConnectionRejectedMsg.class);
    }});

    private BasicMessageTypes() {
    }
}
