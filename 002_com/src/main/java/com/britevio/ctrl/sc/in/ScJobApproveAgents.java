package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

/**
 * Approves agents, given their IDs; the server approves them in the background. The result is the server's answer: "T", or the error text.
 */
public class ScJobApproveAgents extends ScStringListCommand {

	public ScJobApproveAgents(IServerAuth auth, String[] agentIDs) {
		super(auth, "JOB", "APPROVE_AGENT", agentIDs);
	}
}
