package com.dalsano.netty.service.file.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

/**
 * The receiver asks for the chunk at offset, of chunkSize bytes.
 */
public class GetNextFileChunkMsg extends MessageBase {

	private final long offset;
	private final int chunkSize;
	private final int priority;

	public GetNextFileChunkMsg(String target, String operationId, long offset, int chunkSize, int priority) {
		super(target, operationId);
		this.offset = offset;
		this.chunkSize = chunkSize;
		this.priority = priority;
	}

	public long getOffset() {
		return offset;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	public int getPriority() {
		return priority;
	}
}
