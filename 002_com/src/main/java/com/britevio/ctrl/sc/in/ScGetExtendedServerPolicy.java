package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.ext.ExtendedServerPolicy;
import com.britevio.shared.ext.ServerPolicyTemplate;

/**
 * Reads one extended event modification policy by its ID.
 *
 * Parameters:
 * 1 (m_action) : the policy ID
 */
public class ScGetExtendedServerPolicy extends ScGetServerPolicy {

	public ScGetExtendedServerPolicy(IServerAuth auth, String id) {
		super(auth, "GET_SERVER_POLICY_EXT", id);
	}

	@Override
	protected ServerPolicyTemplate newPolicy() {
		return new ExtendedServerPolicy("", "");
	}
}
