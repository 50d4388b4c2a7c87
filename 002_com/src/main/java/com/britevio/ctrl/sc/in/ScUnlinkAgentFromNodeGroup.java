package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

import java.util.List;

/**
 * Unlinks agents from node groups, each given as the group path plus "/" and the agent ID. The
 * result is the server's answer: "T", or the error text (e.g. the paths not found).
 */
public class ScUnlinkAgentFromNodeGroup extends ScStringListCommand {

	public ScUnlinkAgentFromNodeGroup(IServerAuth auth, List<String> paths) {
		super(auth, "NG_UNLINKAGENT", paths.toArray(new String[0]));
	}
}
