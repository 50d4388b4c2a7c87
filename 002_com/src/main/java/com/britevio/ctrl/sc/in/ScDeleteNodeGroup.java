package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

import java.util.List;

/**
 * Deletes node groups, given their full paths. The result is the server's answer: "T", or the
 * error text (e.g. the paths not found).
 */
public class ScDeleteNodeGroup extends ScStringListCommand {

	public ScDeleteNodeGroup(IServerAuth auth, List<String> paths) {
		super(auth, "NG_DEL", paths.toArray(new String[0]));
	}
}
