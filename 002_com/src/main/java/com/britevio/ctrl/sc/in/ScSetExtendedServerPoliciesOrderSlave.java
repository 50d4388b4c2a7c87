package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

import java.util.List;

/**
 * Sets the order of the extended event modification policies of a slave server, through the master.
 *
 * Parameters:
 * 1 (m_action) : the slave server
 * 2 : the policy IDs in their new order
 */
public class ScSetExtendedServerPoliciesOrderSlave extends ScSetServerPoliciesOrder {

	public ScSetExtendedServerPoliciesOrderSlave(IServerAuth auth, List<String> ids, String slaveServer) {
		super(auth, "SET_SERVER_POLICIES_ORDER_EXT_SLAVE", ids, slaveServer);
	}
}
