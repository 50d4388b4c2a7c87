package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.ext.ModifyServerPolicy;
import com.britevio.shared.ext.ServerPolicyTemplate;

/**
 * Reads one event modification policy (old format) by its ID.
 *
 * Parameters:
 * 1 (m_action) : the policy ID
 */
public class ScGetModifyServerPolicy extends ScGetServerPolicy {

	public ScGetModifyServerPolicy(IServerAuth auth, String id) {
		super(auth, "GET_SERVER_POLICY_MOD", id);
	}

	@Override
	protected ServerPolicyTemplate newPolicy() {
		return new ModifyServerPolicy("", "");
	}
}
