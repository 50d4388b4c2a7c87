package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.sc.CMDS;

/**
 * Moves an element of the policy tree into the folder at path newElement.
 */
public class ScPolicyTreeUpdate_Move extends ScPolicyTreeUpdate {

	public ScPolicyTreeUpdate_Move(IServerAuth auth, String treePath, String newElement, String type) {
		super(auth, treePath, newElement, CMDS.ACTION_MOVE, type);
	}
}
