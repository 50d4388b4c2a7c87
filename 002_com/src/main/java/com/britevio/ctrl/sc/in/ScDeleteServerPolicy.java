package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.List;

/**
 * Deletes outage policies.
 *
 * Parameters:
 * 1 (m_action) : who deletes them; null or "" lets the server name the logged in user
 * 2 : the policy IDs
 */
public class ScDeleteServerPolicy extends ServerClient {

	public ScDeleteServerPolicy(IServerAuth auth, List<String> ids, String byWhom) {
		this(auth, "DELETE_SERVER_POLICIES", ids, byWhom);
	}

	protected ScDeleteServerPolicy(IServerAuth auth, String command, List<String> ids, String byWhom) {
		super(auth);
		setCommand(command, byWhom == null ? "" : byWhom, ids.toArray(new String[0]));
	}

	@Override
	public String getResultObject() {
		return (String)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeInt(m_parameters.length);
		for (String id : m_parameters) {
			os.writeUTF(id);
		}
		os.writeUTF(m_action);
		// "T" or the server's error text
		m_result = is.readUTF();
		if (T.equals(m_result)) {
			isOKFinished = true;
		}
		else {
			m_lastException = new Exception((String)m_result);
		}
	}
}
