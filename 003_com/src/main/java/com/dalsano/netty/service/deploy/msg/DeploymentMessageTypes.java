package com.dalsano.netty.service.deploy.msg;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Deployment message ids and classes.
 */
public class DeploymentMessageTypes {

    public static final int MESSAGE_GROUP_ID_OFFSET = 2048;
    
    /**
     * Ids start at 2048, e.g. 2049 is DeployRequestMsg. Per the comments, odd offsets go from
     * server to agent and even ones back. The map is read-only.
     */
    public static final Map<Integer,Class<?>> MESSAGE_TYPES = Collections.unmodifiableMap(new HashMap() {{
        put(MESSAGE_GROUP_ID_OFFSET+1,DeployRequestMsg.class);//from Server to Agent
        put(MESSAGE_GROUP_ID_OFFSET+2,DeployResponseMsg.class);//from Agent to Server
        put(MESSAGE_GROUP_ID_OFFSET+3,UndeployRequestMsg.class);//from Server to Agent
        put(MESSAGE_GROUP_ID_OFFSET+4,UndeployResponseMsg.class);//from Agent to Server
    }});
    
    /**
     * Basic Constructor.
     */
    private DeploymentMessageTypes() {
        //no instance here
    }
}
