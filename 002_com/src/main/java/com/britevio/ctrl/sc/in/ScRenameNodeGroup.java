package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

/**
 * Renames a node group, given its old and new full paths. The result is the server's answer: "T",
 * or the error text.
 */
public class ScRenameNodeGroup extends ScActionCommand {

	public ScRenameNodeGroup(IServerAuth auth, String oldPath, String newPath) {
		super(auth, "NG_RNM", oldPath, new String[] {newPath});
	}
}
