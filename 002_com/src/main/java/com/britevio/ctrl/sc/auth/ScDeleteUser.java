package com.britevio.ctrl.sc.auth;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.in.ScObjectListCommand;
import com.britevio.shared.User;
import com.britevio.shared.sc.CMDS;

/**
 * Deletes users. The result is the server's answer: "T", or the error text.
 */
public class ScDeleteUser extends ScObjectListCommand {

	public ScDeleteUser(IServerAuth auth, User[] users) {
		super(auth, "GET_ProcessUSER", CMDS.ACTION_DELETE_OBJECT, users);
	}
}
