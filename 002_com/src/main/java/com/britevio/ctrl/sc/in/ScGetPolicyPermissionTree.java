package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Fetches the policy tree with the logged-in user's power group permissions as node attributes.
 */
public class ScGetPolicyPermissionTree extends ScGetGTO {

	public ScGetPolicyPermissionTree(IServerAuth auth) {
		super(auth);
		setCommand("GET_POLICYTREEPERMISSIONS");
	}

	/**
	 * The reply is the tree alone, without a status: a tree read in full is a success.
	 */
	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		super.runCommand(is, os);
		isOKFinished = true;
	}
}
