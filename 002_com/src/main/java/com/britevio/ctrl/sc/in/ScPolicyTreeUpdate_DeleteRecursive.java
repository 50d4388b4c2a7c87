package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.sc.CMDS;

/**
 * Deletes an element of the policy tree with everything under it, and the assignment links to it.
 */
public class ScPolicyTreeUpdate_DeleteRecursive extends ScPolicyTreeUpdate {

	public ScPolicyTreeUpdate_DeleteRecursive(IServerAuth auth, String treePath, String type) {
		super(auth, treePath, "recursive", CMDS.ACTION_DEL, type);
	}
}
