/*
 * Message whose getElements returns the live list of FinishedAlertAgt entries; it has id 324 in
 * AgentMessageTypes.
 */
package com.dalsano.netty.service.events;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

import java.util.ArrayList;
import java.util.List;

public class FinishedAlertAgtList extends MessageBase {
	private List<FinishedAlertAgt> elements = new ArrayList<FinishedAlertAgt>(10);

	public FinishedAlertAgtList(String target, String operationId) {
		super(target, operationId);
	}
	
	public List<FinishedAlertAgt> getElements() {
		return elements;
	}
}
