/*
 * Asks the target to rename one file from one absolute path to another, under the given target and
 * operation id.
 */
package com.dalsano.netty.service.tl.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

public class TlcRenameFileRequest extends MessageBase
{
	private final String absolutePathFrom;
	private final String absolutePathTo;

	public TlcRenameFileRequest(String target, String operationId, String absolutePathFrom, String absolutePathTo)
	{
		super(target, operationId);
		this.absolutePathFrom = absolutePathFrom;
		this.absolutePathTo = absolutePathTo;
	}

	public String getAbsolutePathFrom()
	{
		return absolutePathFrom;
	}

	public String getAbsolutePathTo()
	{
		return absolutePathTo;
	}

}
