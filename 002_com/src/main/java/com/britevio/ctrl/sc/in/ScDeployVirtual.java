package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

/**
 * Marks elements as deployed on agents (comma separated IDs) without sending them, as for virtual agents.
 */
public class ScDeployVirtual extends ScDeploy {

	public ScDeployVirtual(IServerAuth auth, String targets, NameType[] elements) {
		super(auth, "DEPLOY_VIRTUAL", targets, elements);
	}
}
