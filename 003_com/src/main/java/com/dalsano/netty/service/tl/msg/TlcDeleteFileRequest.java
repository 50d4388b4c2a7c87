/*
 * Asks the target to delete one file, carrying its absolute path along with the target and
 * operation id held by MessageBase.
 */
package com.dalsano.netty.service.tl.msg;

import com.dalsano.netty.ws.mhf.msg.MessageBase;

public class TlcDeleteFileRequest extends MessageBase
{
	private final String absolutePath;

	public TlcDeleteFileRequest(String target, String operationId, String absolutePath)
	{
		super(target, operationId);
		this.absolutePath = absolutePath;
	}

	public String getAbsolutePath()
	{
		return absolutePath;
	}

}
