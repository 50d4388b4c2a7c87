/*
 * Carries a list of command results under the given target and operation id; the list is null
 * until setCmdsResult is called.
 */
package com.dalsano.netty.service.tl.msg;

import com.dalsano.netty.service.tl.TCmdResult;
import com.dalsano.netty.ws.mhf.msg.MessageBase;

import java.util.List;

public class TldCmdsResponse extends MessageBase
{
	List<TCmdResult> cmdsResult;

	public TldCmdsResponse(String target, String operationId)
	{
		super(target, operationId);
	}

	public List<TCmdResult> getCmdsResult()
	{
		return cmdsResult;
	}

	public void setCmdsResult(List<TCmdResult> cmdsResult)
	{
		this.cmdsResult = cmdsResult;
	}
}
