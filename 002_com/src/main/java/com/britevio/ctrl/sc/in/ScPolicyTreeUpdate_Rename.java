package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.sc.CMDS;

/**
 * Renames an element of the policy tree to newElement.
 */
public class ScPolicyTreeUpdate_Rename extends ScPolicyTreeUpdate {

	public ScPolicyTreeUpdate_Rename(IServerAuth auth, String treePath, String newElement, String type) {
		super(auth, treePath, newElement, CMDS.ACTION_RNM, type);
	}
}
