package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.ext.ServerPolicyTemplate;

import java.util.List;

/**
 * Saves (creates or updates) outage policies on a slave server, through the master.
 *
 * Parameters:
 * 1 (m_action) : the slave server
 * 2 : the policy IDs
 */
public class ScSaveServerPoliciesSlave extends ScSaveServerPolicies {

	public ScSaveServerPoliciesSlave(IServerAuth auth, List<? extends ServerPolicyTemplate> policies, String slaveServer) {
		super(auth, "SAVE_SERVER_POLICIES_SLAVE", policies, slaveServer);
	}
}
