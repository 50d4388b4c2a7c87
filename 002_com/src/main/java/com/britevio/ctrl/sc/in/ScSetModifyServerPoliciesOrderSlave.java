package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

import java.util.List;

/**
 * Sets the order of the event modification policies (old format) of a slave server, through the master.
 *
 * Parameters:
 * 1 (m_action) : the slave server
 * 2 : the policy IDs in their new order
 */
public class ScSetModifyServerPoliciesOrderSlave extends ScSetServerPoliciesOrder {

	public ScSetModifyServerPoliciesOrderSlave(IServerAuth auth, List<String> ids, String slaveServer) {
		super(auth, "SET_SERVER_POLICIES_ORDER_MOD_SLAVE", ids, slaveServer);
	}
}
