package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Deletes a forward (notification filter) policy on the server.
 *
 * Parameters:
 * 1 (m_action) : the policy name
 */
public class ScDeleteForwardPolicy extends ScActionCommand {

	public ScDeleteForwardPolicy(IServerAuth auth, String policyName) {
		super(auth, "DELETE_FORWARD_POLICIES", policyName);
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		super.runCommand(is, os);
		// the server's error text stays the result
		if (!T.equals(m_result)) {
			m_lastException = new Exception((String)m_result);
		}
	}
}
