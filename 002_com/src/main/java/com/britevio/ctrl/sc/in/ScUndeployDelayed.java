package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

/**
 * Removes the assignments of elements from agents (comma separated IDs, or "REDEPLOY" for all agents they are assigned to); the undeployment itself waits for a deployment trigger.
 */
public class ScUndeployDelayed extends ScDeploy {

	public ScUndeployDelayed(IServerAuth auth, String targets, NameType[] elements) {
		super(auth, "UNDEPLOY_DELAYED", targets, elements);
	}
}
