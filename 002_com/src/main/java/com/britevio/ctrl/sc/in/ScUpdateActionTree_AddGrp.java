/*
 * Sends UPDATEACTIONTREE with a tree action and one group name through ScStringListCommand. Any
 * answer but "T" becomes m_lastException, which the base class leaves unset.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Creates an action group.
 *
 * Parameters:
 * 1 (m_action) : the tree update, "ADD_GRP"
 * 2 : the group name
 */
public class ScUpdateActionTree_AddGrp extends ScStringListCommand {

	public ScUpdateActionTree_AddGrp(IServerAuth auth, String groupName) {
		this(auth, "ADD_GRP", groupName);
	}

	/**
	 * Protected so ScUpdateActionTree_DelGrp sends the same request with "DELETE_GRP" in place of
	 * "ADD_GRP".
	 */
	protected ScUpdateActionTree_AddGrp(IServerAuth auth, String treeAction, String groupName) {
		super(auth, "UPDATEACTIONTREE", treeAction, new String[] { groupName });
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		// The base call sends the request and sets isOKFinished on "T".
		super.runCommand(is, os);
		if (!T.equals(m_result)) {
			m_lastException = new Exception((String)m_result);
		}
	}
}
