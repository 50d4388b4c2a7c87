package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.sc.CMDS;

/**
 * Deletes a folder of the policy tree; its content moves up to the parent folder.
 */
public class ScPolicyTreeUpdate_Delete extends ScPolicyTreeUpdate {

	public ScPolicyTreeUpdate_Delete(IServerAuth auth, String treePath, String type) {
		super(auth, treePath, "nonrecursive", CMDS.ACTION_DEL, type);
	}
}
