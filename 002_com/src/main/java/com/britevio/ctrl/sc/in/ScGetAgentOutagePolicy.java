package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.ext.AgentOutagePolicy;
import com.britevio.shared.ext.ServerPolicyTemplate;

/**
 * Reads one agent outage policy by its ID.
 *
 * Parameters:
 * 1 (m_action) : the policy ID
 */
public class ScGetAgentOutagePolicy extends ScGetServerPolicy {

	public ScGetAgentOutagePolicy(IServerAuth auth, String id) {
		super(auth, "GET_SERVER_POLICY_AOP", id);
	}

	@Override
	protected ServerPolicyTemplate newPolicy() {
		return new AgentOutagePolicy();
	}
}
