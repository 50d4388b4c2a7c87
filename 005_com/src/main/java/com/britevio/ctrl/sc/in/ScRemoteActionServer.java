package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

/**
 * Runs an action on the server itself (node BOOM_SERVER), e.g. "LDAP LIST" or a server script.
 * The result is the action's output.
 */
public class ScRemoteActionServer extends ScRemoteAction {

	public ScRemoteActionServer(IServerAuth auth, String uuid, String action, int timeoutSeconds) {
		super(auth, uuid, action, "BOOM_SERVER", timeoutSeconds);
	}
}
