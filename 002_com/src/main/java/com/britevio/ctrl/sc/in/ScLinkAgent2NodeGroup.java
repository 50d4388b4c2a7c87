package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

import java.util.List;

/**
 * Links agents to a node group. The result is the server's answer: "T", or the error text.
 */
public class ScLinkAgent2NodeGroup extends ScStringListCommand {

	public ScLinkAgent2NodeGroup(IServerAuth auth, String path, List<String> agentIDs) {
		super(auth, "NG_LINKAGENT", path, agentIDs.toArray(new String[0]));
	}
}
