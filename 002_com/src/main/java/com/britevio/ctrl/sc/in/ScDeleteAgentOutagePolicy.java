package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

import java.util.List;

/**
 * Deletes agent outage policies.
 *
 * Parameters:
 * 1 (m_action) : who deletes them; null or "" lets the server name the logged in user
 * 2 : the policy IDs
 */
public class ScDeleteAgentOutagePolicy extends ScDeleteServerPolicy {

	public ScDeleteAgentOutagePolicy(IServerAuth auth, List<String> ids, String byWhom) {
		super(auth, "DELETE_SERVER_POLICIES_AOP", ids, byWhom);
	}
}
