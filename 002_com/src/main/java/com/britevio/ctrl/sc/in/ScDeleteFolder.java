package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;

/**
 * Deletes a folder on the server with all its content; deleting a package folder also removes its
 * assignments. The result is the server's answer: "T", or the error text.
 */
public class ScDeleteFolder extends ScActionCommand {

	public ScDeleteFolder(IServerAuth auth, String path) {
		super(auth, "DELETE_FOLDER", path);
	}
}
