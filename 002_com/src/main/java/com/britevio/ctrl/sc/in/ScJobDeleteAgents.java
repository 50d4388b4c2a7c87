package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

/**
 * Deletes agents, given their IDs. The result is the server's answer: "T", or the error text.
 */
public class ScJobDeleteAgents extends ScStringListCommand {

	public ScJobDeleteAgents(IServerAuth auth, String[] agentIDs) {
		super(auth, "JOB", "DELETE_AGENT", agentIDs);
	}
}
