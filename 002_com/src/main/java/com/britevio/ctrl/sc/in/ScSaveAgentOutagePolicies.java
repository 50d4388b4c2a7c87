package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.ext.ServerPolicyTemplate;

import java.util.List;

/**
 * Saves (creates or updates) agent outage policies.
 *
 * Parameters:
 * 1 : the policy IDs
 */
public class ScSaveAgentOutagePolicies extends ScSaveServerPolicies {

	public ScSaveAgentOutagePolicies(IServerAuth auth, List<? extends ServerPolicyTemplate> policies) {
		super(auth, "SAVE_SERVER_POLICIES_AOP", policies, null);
	}
}
