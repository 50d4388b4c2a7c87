/*
 * Fetches one policy by ID and is the base of the extended and old-format modify readers, which
 * pass their own command and override newPolicy. runCommand sends the command and ID, then reads a
 * flag; only on 1 does the policy get read into the object newPolicy returns, and otherwise an
 * exception is recorded.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.ext.OutagePolicy;
import com.britevio.shared.ext.ServerPolicyTemplate;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Reads one outage policy by its ID.
 *
 * Parameters:
 * 1 (m_action) : the policy ID
 */
public class ScGetServerPolicy extends ServerClient {

	public ScGetServerPolicy(IServerAuth auth, String id) {
		this(auth, "GET_SERVER_POLICY", id);
	}

	/**
	 * Protected so subclasses can change only the command; the ID travels as m_action.
	 */
	protected ScGetServerPolicy(IServerAuth auth, String command, String id) {
		super(auth);
		setCommand(command, id);
	}

	/**
	 * The empty policy the reply is read into.
	 */
	protected ServerPolicyTemplate newPolicy() {
		return new OutagePolicy("", "");
	}

	@Override
	public ServerPolicyTemplate getResultObject() {
		return (ServerPolicyTemplate)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		// 1: the policy follows, 0: not found, -1: not supported
		int found = is.readInt();
		if (found == 1) {
			ServerPolicyTemplate sp = newPolicy();
			sp.read(is);
			m_result = sp;
			isOKFinished = true;
		}
		else if (found == 0) {
			m_lastException = new RuntimeException("Server policy not found: " + m_action);
		}
		else {
			// Any flag other than 1 or 0 ends up here, not just -1.
			m_lastException = new RuntimeException("Server does not support this feature");
		}
	}
}
