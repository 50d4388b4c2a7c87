package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.ext.ServerPolicyTemplate;

import java.util.List;

/**
 * Saves (creates or updates) event modification policies (old format).
 *
 * Parameters:
 * 1 : the policy IDs
 */
public class ScSaveModifyServerPolicies extends ScSaveServerPolicies {

	public ScSaveModifyServerPolicies(IServerAuth auth, List<? extends ServerPolicyTemplate> policies) {
		super(auth, "SAVE_SERVER_POLICIES_MOD", policies, null);
	}
}
