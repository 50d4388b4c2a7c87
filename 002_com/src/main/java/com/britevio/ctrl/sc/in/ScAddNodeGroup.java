package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

/**
 * Adds a node group; missing groups along the path are created too. The result is the server's
 * answer: "T", or the error text.
 */
public class ScAddNodeGroup extends ScActionCommand {

	public ScAddNodeGroup(IServerAuth auth, String path) {
		super(auth, "NG_ADD", path);
	}
}
