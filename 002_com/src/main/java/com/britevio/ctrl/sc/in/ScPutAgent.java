package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.sc.CMDS;

/**
 * Saves changed agent cards. The result is the server's answer: "T", or the error text.
 */
public class ScPutAgent extends ScObjectListCommand {

	public ScPutAgent(IServerAuth auth, AbstractAgentCard[] cards) {
		super(auth, "ProcessAGENT", CMDS.ACTION_UPDATE_OBJECT, cards);
	}
}
