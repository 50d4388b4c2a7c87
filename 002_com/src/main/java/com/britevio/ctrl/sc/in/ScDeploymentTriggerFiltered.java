package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

/**
 * Triggers the delayed deployments of the listed assignments. The result is the server's answer.
 */
public class ScDeploymentTriggerFiltered extends ScStringListCommand {

	public ScDeploymentTriggerFiltered(IServerAuth auth, String[] assignments) {
		super(auth, "DEPLOYMENT_TRIGGER_FILTERED", assignments);
	}
}
