package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

/**
 * Reloads the node group tree: fetches nodeGroups.xml into localDir, as ScGetNodeGroupXml does.
 */
public class ScRefreshNodes extends ScGetNodeGroupXml {

	public ScRefreshNodes(IServerAuth auth, String localDir) {
		super(auth, localDir);
	}
}
