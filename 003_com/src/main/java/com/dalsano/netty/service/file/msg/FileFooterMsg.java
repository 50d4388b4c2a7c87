/*
 * A message that carries only the target and operation id and has no payload of its own; toString
 * also prints the inherited message type id.
 */
package com.dalsano.netty.service.file.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

public class FileFooterMsg extends MessageBase {

	public FileFooterMsg(String target, String operationId) {
		super(target, operationId);
	}

	@Override
	public String toString() {
		return "FileFooterMsg{" +
				"messageTypeId=" + messageTypeId +
				", source='" + source + '\'' +
				", target='" + target + '\'' +
				", operationId='" + operationId + '\'' +
				'}';
	}
}
