/*
 * Holds a fixed lookup from numeric message ids to command message classes.
 */
package com.dalsano.netty.service.cmds;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RCmdMessageTypes {

    /**
     * Ids in this group are 1024 plus a small index; for example, ExecAgentAction gets 1024 + 23 =
     * 1047.
     */
    public static final int COMMAND_MESSAGE_GROUP_ID_OFFSET = 1024;
    
    /**
     * The map is wrapped as unmodifiable, so a put or remove on it throws
     * UnsupportedOperationException.
     */
    public static final Map<Integer,Class<?>> CMD_MESSAGE_TYPES = Collections.unmodifiableMap(new HashMap<Integer,Class<?>>() {{
    	put(COMMAND_MESSAGE_GROUP_ID_OFFSET+21,InternalAgentAction.class);
        put(COMMAND_MESSAGE_GROUP_ID_OFFSET+22,JavaAgentAction.class);
        put(COMMAND_MESSAGE_GROUP_ID_OFFSET+23,ExecAgentAction.class);
        put(COMMAND_MESSAGE_GROUP_ID_OFFSET+24,AgentActionResponse.class);
        put(COMMAND_MESSAGE_GROUP_ID_OFFSET+25,InternalAgentServiceAction.class);
    }});

    
}
