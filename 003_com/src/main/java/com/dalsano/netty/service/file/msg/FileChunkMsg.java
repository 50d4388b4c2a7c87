package com.dalsano.netty.service.file.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

/**
 * One chunk of a file: the bytes travel as the message payload, offset is their place in the file.
 */
public class FileChunkMsg extends MessageBase {

	private final long offset;

	public FileChunkMsg(String target, String operationId, long offset) {
		super(target, operationId);
		this.offset = offset;
	}

	public long getOffset() {
		return offset;
	}
}
