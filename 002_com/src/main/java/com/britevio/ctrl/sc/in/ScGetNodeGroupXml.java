package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

/**
 * Fetches the node group tree the user may see, as nodeGroups.xml into localDir. The server builds
 * the file for the logged-in user.
 */
public class ScGetNodeGroupXml extends ScGetFile {

	public ScGetNodeGroupXml(IServerAuth auth, String localDir) {
		super(auth, "srv/groups/nodeGroups.xml", "file", localDir);
	}
}
