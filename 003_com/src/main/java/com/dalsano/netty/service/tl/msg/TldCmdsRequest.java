/*
 * Sends a list of commands to the target; the list is null until setCmds is called and is stored
 * by reference.
 */
package com.dalsano.netty.service.tl.msg;

import com.dalsano.netty.service.tl.TCmd;
import com.dalsano.netty.ws.mhf.msg.MessageBase;

import java.util.List;

public class TldCmdsRequest extends MessageBase
{
	private List<TCmd> cmds;

	public TldCmdsRequest(String target, String operationId)
	{
		super(target, operationId);
	}

	public List<TCmd> getCmds()
	{
		return cmds;
	}

	public void setCmds(List<TCmd> cmds)
	{
		this.cmds = cmds;
	}
}
