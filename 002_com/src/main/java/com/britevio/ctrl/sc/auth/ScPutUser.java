package com.britevio.ctrl.sc.auth;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.in.ScObjectListCommand;
import com.britevio.shared.User;
import com.britevio.shared.sc.CMDS;

/**
 * Saves users, new or changed. The result is the server's answer: "T", or the error text.
 */
public class ScPutUser extends ScObjectListCommand {

	public ScPutUser(IServerAuth auth, User[] users) {
		super(auth, "GET_ProcessUSER", CMDS.ACTION_UPDATE_OBJECT, users);
	}
}
