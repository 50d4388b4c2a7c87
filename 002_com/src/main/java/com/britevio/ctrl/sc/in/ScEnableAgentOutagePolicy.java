package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

import java.util.List;

/**
 * Enables or disables agent outage policies.
 *
 * Parameters:
 * 1 (m_action) : "true" to enable, "false" to disable
 * 2 : the policy IDs
 */
public class ScEnableAgentOutagePolicy extends ScEnableServerPolicy {

	public ScEnableAgentOutagePolicy(IServerAuth auth, List<String> ids, boolean enable, String byWhom) {
		this(auth, ids, enable, byWhom, 0);
	}

	public ScEnableAgentOutagePolicy(IServerAuth auth, List<String> ids, boolean enable, String byWhom, int overridePostAction) {
		super(auth, "ENABLE_SERVER_POLICIES_AOP", ids, enable, byWhom, overridePostAction);
	}
}
