package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

import java.util.List;

/**
 * Sets the order of the extended event modification policies.
 *
 * Parameters:
 * 1 : the policy IDs in their new order
 */
public class ScSetExtendedServerPoliciesOrder extends ScSetServerPoliciesOrder {

	public ScSetExtendedServerPoliciesOrder(IServerAuth auth, List<String> ids) {
		super(auth, "SET_SERVER_POLICIES_ORDER_EXT", ids, null);
	}
}
