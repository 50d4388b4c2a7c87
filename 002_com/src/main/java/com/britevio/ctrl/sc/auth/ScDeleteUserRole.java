package com.britevio.ctrl.sc.auth;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.in.ScObjectListCommand;
import com.britevio.shared.UserRole;
import com.britevio.shared.sc.CMDS;

/**
 * Deletes user roles. The result is the server's answer: "T", or the error text.
 */
public class ScDeleteUserRole extends ScObjectListCommand {

	public ScDeleteUserRole(IServerAuth auth, UserRole[] roles) {
		super(auth, "GET_ProcessUSERROLE", CMDS.ACTION_DELETE_OBJECT, roles);
	}
}
