package com.dalsano.netty.service.events;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AgentMessageTypes {

    public static final int BASIC_MESSAGE_GROUP_ID_OFFSET = 320;
    
    
    /**
     * Ids start at 320, so OperationOk is 321 and AgentOutageList is 327. The double-brace block
     * fills the map once when the class loads, and the wrapper then makes it read-only.
     */
    public static final Map<Integer,Class<?>> BASIC_MESSAGE_TYPES = 
    	Collections.unmodifiableMap(new HashMap() {{
    	    put(BASIC_MESSAGE_GROUP_ID_OFFSET+1,OperationOk.class);
    	    put(BASIC_MESSAGE_GROUP_ID_OFFSET+2,OperationFail.class);
    	    put(BASIC_MESSAGE_GROUP_ID_OFFSET+3,BoomEventList.class);//from Agent to Server
    	    put(BASIC_MESSAGE_GROUP_ID_OFFSET+4,FinishedAlertAgtList.class);//from Agent to Server
    	    put(BASIC_MESSAGE_GROUP_ID_OFFSET+5,PerfAgtList.class);//from Agent to Server
    	    put(BASIC_MESSAGE_GROUP_ID_OFFSET+6,RequestData.class);//from Server to Agent
    	    put(BASIC_MESSAGE_GROUP_ID_OFFSET+7,AgentOutageList.class);//from Agent to Server
    }});
    
    
    /**
     * Basic Constructor.
     */
    private AgentMessageTypes() {
        //no instance here
    }
}
