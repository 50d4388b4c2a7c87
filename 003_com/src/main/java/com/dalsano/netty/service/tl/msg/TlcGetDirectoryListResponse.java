/*
 * Carries either a directory listing or an error string back from an agent.
 */
package com.dalsano.netty.service.tl.msg;

import com.dalsano.netty.service.tl.TlcAgentFileDir;
import com.dalsano.netty.ws.mhf.msg.MessageBase;

public class TlcGetDirectoryListResponse extends MessageBase
{
	private TlcAgentFileDir fileList;
	private String error;

	/**
	 * The server id fills the first MessageBase argument, the one other messages call target, and
	 * the agent id then replaces the source.
	 */
	public TlcGetDirectoryListResponse(String serverId, String operationId, String agentId)
	{
		super(serverId, operationId);
		setSource(agentId);
	}

	public TlcAgentFileDir getFileList()
	{
		return fileList;
	}

	/**
	 * Returns this so it can be chained onto the constructor; setError returns nothing.
	 */
	public TlcGetDirectoryListResponse setFileList(TlcAgentFileDir fileList)
	{
		this.fileList = fileList;
		return this;
	}

	public String getError()
	{
		return error;
	}

	public void setError(String error)
	{
		this.error = error;
	}

	@Override
	public String toString()
	{
		// Prints both payload fields along with the inherited messageTypeId, source, target and
		// operationId.
		return "TlcGetDirectoryListResponse{" +
				"fileList=" + fileList +
				", error='" + error + '\'' +
				", messageTypeId=" + messageTypeId +
				", source='" + source + '\'' +
				", target='" + target + '\'' +
				", operationId='" + operationId + '\'' +
				'}';
	}
}
