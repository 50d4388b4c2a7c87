package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Deletes a forward (notification filter) policy on the server.
 *
 * Parameters:
 * 1 (m_action) : the policy name
 */
public class ScDeleteForwardPolicy extends ServerClient {

	public ScDeleteForwardPolicy(IServerAuth auth, String policyName) {
		super(auth);
		setCommand("DELETE_FORWARD_POLICIES", policyName);
	}

	@Override
	public String getResultObject() {
		return (String)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		// "T" or the server's error text, which stays the result
		m_result = is.readUTF();
		if (T.equals(m_result)) {
			isOKFinished = true;
		}
		else {
			m_lastException = new Exception((String)m_result);
		}
	}
}
