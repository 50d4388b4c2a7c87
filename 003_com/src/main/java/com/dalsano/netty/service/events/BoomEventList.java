/*
 * Message carrying BoomEventAgt events, id 323 in AgentMessageTypes. getEvents returns the live
 * list that events are added to.
 */
package com.dalsano.netty.service.events;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

import java.util.ArrayList;
import java.util.List;

public class BoomEventList extends MessageBase {

	private List<BoomEventAgt> events = new ArrayList<BoomEventAgt>(10);

	public BoomEventList(String target, String operationId) {
		super(target, operationId);
	}
	
	public List<BoomEventAgt> getEvents() {
		return events; 
	}
}
