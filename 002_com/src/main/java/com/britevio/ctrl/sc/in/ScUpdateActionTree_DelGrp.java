package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

/**
 * Deletes an action group.
 *
 * Parameters:
 * 1 (m_action) : the tree update, "DELETE_GRP"
 * 2 : the group name
 */
public class ScUpdateActionTree_DelGrp extends ScUpdateActionTree_AddGrp {

	public ScUpdateActionTree_DelGrp(IServerAuth auth, String groupName) {
		super(auth, "DELETE_GRP", groupName);
	}
}
