package com.dalsano.netty.service.tl;

/**
 * Outcome of one TCmd run by the agent: its return code, whether that counts as success, and the
 * output.
 */
public class TCmdResult {

	private final TCmd cmd;
	private final int returnCode;
	private final boolean success;
	private final String output;

	public TCmdResult(TCmd cmd, int returnCode, boolean success, String output) {
		this.cmd = cmd;
		this.returnCode = returnCode;
		this.success = success;
		this.output = output;
	}

	public boolean isSuccess() {
		return success;
	}

	@Override
	public String toString() {
		return "TCmdResult{cmd=" + cmd + ", returnCode=" + returnCode + ", success=" + success + '}';
	}
}
