package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

/**
 * Undeploys elements from targets, given as for ScDeploy.
 */
public class ScUndeploy extends ScDeploy {

	public ScUndeploy(IServerAuth auth, String targets, NameType[] elements) {
		super(auth, "UNDEPLOY", targets, elements);
	}
}
