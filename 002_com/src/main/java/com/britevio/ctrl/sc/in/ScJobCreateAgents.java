package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

/**
 * Creates agents, each given as a JSON request or an address. The result is the server's answer: "T", or the error text.
 */
public class ScJobCreateAgents extends ScStringListCommand {

	public ScJobCreateAgents(IServerAuth auth, String[] agents) {
		super(auth, "JOB", "JOB_CREATE_AGENT", agents);
	}
}
