package com.dalsano.netty.service.file.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

/**
 * Cancels a file transfer on the other side; code is one of the failure codes (261 and up).
 */
public class FileTransferFailedMsg extends MessageBase {

	private final int code;
	private final String reason;

	public FileTransferFailedMsg(String target, String operationId, int code, String reason) {
		super(target, operationId);
		this.code = code;
		this.reason = reason;
	}

	public int getCode() {
		return code;
	}

	public String getReason() {
		return reason;
	}

	@Override
	public String toString() {
		return "FileTransferFailedMsg{code=" + code + ", reason='" + reason + "', op='" + operationId + "'}";
	}
}
