/*
 * Message carrying PerfAgt records in a final list that starts empty. It has id 325 in
 * AgentMessageTypes and is sent from Agent to Server.
 */
package com.dalsano.netty.service.events;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

import java.util.ArrayList;
import java.util.List;

public class PerfAgtList extends MessageBase {

	private final List<PerfAgt> records = new ArrayList<PerfAgt>();
	
	public PerfAgtList(String target, String operationId) {
		super(target, operationId);
	}
	
	public List<PerfAgt> getRecords() {
		return records;
	}

}
