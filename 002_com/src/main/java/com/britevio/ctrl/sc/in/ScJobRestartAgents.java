package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

/**
 * Restarts agents, given their IDs. The result is the server's answer: "T", or the error text.
 */
public class ScJobRestartAgents extends ScStringListCommand {

	public ScJobRestartAgents(IServerAuth auth, String[] agentIDs) {
		super(auth, "JOB", "AGENT_RESTART", agentIDs);
	}
}
