package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

import java.util.List;

/**
 * Enables or disables event modification policies.
 *
 * Parameters:
 * 1 (m_action) : "true" to enable, "false" to disable
 * 2 : the policy IDs
 */
public class ScEnableModifyServerPolicy extends ScEnableServerPolicy {

	public ScEnableModifyServerPolicy(IServerAuth auth, List<String> ids, boolean enable, String byWhom) {
		super(auth, "ENABLE_SERVER_POLICIES_MOD", ids, enable, byWhom, 0);
	}
}
