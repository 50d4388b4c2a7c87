package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Fetches the server's binary package tree with each package's digest in its "MD5" attribute.
 */
public class ScGetBinaryTreeMD5 extends ScGetGTO {

	public ScGetBinaryTreeMD5(IServerAuth auth) {
		super(auth);
		setCommand("GET_BINARYTREE_MD5");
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
