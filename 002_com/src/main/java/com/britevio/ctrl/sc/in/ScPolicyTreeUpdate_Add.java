package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.sc.CMDS;

/**
 * Adds a folder to the policy tree: newElement is a folder name under the element, or a full path
 * whose missing folders are created.
 */
public class ScPolicyTreeUpdate_Add extends ScPolicyTreeUpdate {

	public ScPolicyTreeUpdate_Add(IServerAuth auth, String treePath, String newElement, String type) {
		super(auth, treePath, newElement, CMDS.ACTION_ADD, type);
	}
}
