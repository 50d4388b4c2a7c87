/*
 * Acknowledges a file transfer for an operation id. A code of zero means success; any other code,
 * such as a value from FTReturnCodes, is an error with an optional description.
 */
package com.dalsano.netty.service.file.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

public class FileTransferAckMsg extends MessageBase {

	private int code;
	private String errorDescription;

	public FileTransferAckMsg(String target, String operationId) {
		super(target, operationId);
		// Zero marks success, and errorDescription stays null.
		this.code = 0;
	}

	public FileTransferAckMsg(String target, String operationId, int errorCode, String errorDescription) {
		super(target, operationId);
		this.code = errorCode;
		this.errorDescription = errorDescription;
	}

	/**
	 * Only code zero counts as success, so the error constructor called with zero also reports
	 * success.
	 */
	public boolean isSuccessful(){
		return this.code==0;
	}

	public int getCode() {
		return code;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	@Override
	public String toString() {
		return "FileTransferAckMsg{" +
				"code=" + code +
				", errorDescription='" + errorDescription + '\'' +
				", source='" + source + '\'' +
				", target='" + target + '\'' +
				", operationId='" + operationId + '\'' +
				'}';
	}
}
