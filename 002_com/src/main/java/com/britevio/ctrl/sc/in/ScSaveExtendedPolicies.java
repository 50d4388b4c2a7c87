package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.ext.ServerPolicyTemplate;

import java.util.List;

/**
 * Saves (creates or updates) extended event modification policies.
 *
 * Parameters:
 * 1 : the policy IDs
 */
public class ScSaveExtendedPolicies extends ScSaveServerPolicies {

	public ScSaveExtendedPolicies(IServerAuth auth, List<? extends ServerPolicyTemplate> policies) {
		super(auth, "SAVE_SERVER_POLICIES_EXT", policies, null);
	}
}
