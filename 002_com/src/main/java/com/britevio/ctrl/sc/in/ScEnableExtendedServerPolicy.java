package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

import java.util.List;

/**
 * Enables or disables extended event modification policies.
 *
 * Parameters:
 * 1 (m_action) : "true" to enable, "false" to disable
 * 2 : the policy IDs
 */
public class ScEnableExtendedServerPolicy extends ScEnableServerPolicy {

	public ScEnableExtendedServerPolicy(IServerAuth auth, List<String> ids, boolean enable, String byWhom, int overridePostAction) {
		super(auth, "ENABLE_SERVER_POLICIES_EXT", ids, enable, byWhom, overridePostAction);
	}
}
