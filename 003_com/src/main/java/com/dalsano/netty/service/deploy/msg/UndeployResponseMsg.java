package com.dalsano.netty.service.deploy.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

/**
 * Answer of the agent to a UndeployRequestMsg: code 0 on success, otherwise 1 with the error message.
 */
public class UndeployResponseMsg extends MessageBase {

	private int code;
	private String message;

	public UndeployResponseMsg(String target, String operationId) {
		super(target, operationId);
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
