package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

import java.util.List;

/**
 * Deletes event modification policies.
 *
 * Parameters:
 * 1 (m_action) : who deletes them; null or "" lets the server name the logged in user
 * 2 : the policy IDs
 */
public class ScDeleteModifyServerPolicy extends ScDeleteServerPolicy {

	public ScDeleteModifyServerPolicy(IServerAuth auth, List<String> ids, String byWhom) {
		super(auth, "DELETE_SERVER_POLICIES_MOD", ids, byWhom);
	}
}
