/*
 * Server to Agent message, id 326 in AgentMessageTypes, asking for up to a given number of items
 * of a named data class. Neither setter checks its argument, so a zero or negative count is stored
 * as given.
 */
package com.dalsano.netty.service.events;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

public class RequestData extends MessageBase {
	//requested number of items, default 10
	private int maxElements = 10;
	//class of requested data
	private String clazz = null;
	
	public RequestData(String target, String operationId) {
		super(target, operationId);
	}

	public int getMaxElements() {
		return maxElements;
	}

	public void setMaxElements(int maxElements) {
		this.maxElements = maxElements;
	}

	public String getClazz() {
		return clazz;
	}

	public void setClazz(String clazz) {
		this.clazz = clazz;
	}
}
