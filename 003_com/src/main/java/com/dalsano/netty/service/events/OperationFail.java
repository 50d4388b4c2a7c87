/*
 * Bare failure reply carrying only the target and operation id; it has id 322.
 */
package com.dalsano.netty.service.events;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

public class OperationFail extends MessageBase {
	public OperationFail(String target, String operationId) {
		super(target, operationId);
	}
}
