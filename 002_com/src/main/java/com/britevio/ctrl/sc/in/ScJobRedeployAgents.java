package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

/**
 * Re-deploys (upgrades) the agent software on agents, given their IDs. The result is the server's answer: "T", or the error text.
 */
public class ScJobRedeployAgents extends ScStringListCommand {

	public ScJobRedeployAgents(IServerAuth auth, String[] agentIDs) {
		super(auth, "JOB", "AGENT_REDEPLOY", agentIDs);
	}
}
