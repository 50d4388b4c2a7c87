/*
 * Message carrying AgentOutage entries. The list is final and starts empty, so callers add to it
 * through getOutages rather than replacing it.
 */
package com.dalsano.netty.service.events;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

import java.util.ArrayList;
import java.util.List;

public class AgentOutageList extends MessageBase {

	private final List<AgentOutage> outages = new ArrayList<AgentOutage>();
    
	public AgentOutageList(String target, String operationId) {
        super(target, operationId);
    }
	
 	public List<AgentOutage> getOutages() {
		return outages;
	}

}
