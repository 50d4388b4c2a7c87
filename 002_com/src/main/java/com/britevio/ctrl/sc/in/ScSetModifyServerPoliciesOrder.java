package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

import java.util.List;

/**
 * Sets the order of the event modification policies (old format).
 *
 * Parameters:
 * 1 : the policy IDs in their new order
 */
public class ScSetModifyServerPoliciesOrder extends ScSetServerPoliciesOrder {

	public ScSetModifyServerPoliciesOrder(IServerAuth auth, List<String> ids) {
		super(auth, "SET_SERVER_POLICIES_ORDER_MOD", ids, null);
	}
}
