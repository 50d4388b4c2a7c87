package com.britevio.ctrl.sc.auth;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.in.ScObjectListCommand;
import com.britevio.shared.UserRole;
import com.britevio.shared.sc.CMDS;

/**
 * Saves user roles, new or changed. The result is the server's answer: "T", or the error text.
 */
public class ScPutUserRole extends ScObjectListCommand {

	public ScPutUserRole(IServerAuth auth, UserRole[] roles) {
		super(auth, "GET_ProcessUSERROLE", CMDS.ACTION_UPDATE_OBJECT, roles);
	}
}
