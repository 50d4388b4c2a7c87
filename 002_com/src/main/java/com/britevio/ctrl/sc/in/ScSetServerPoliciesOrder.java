package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.List;

/**
 * Sets the order of the outage policies.
 *
 * Parameters:
 * 1 (m_action) : null, or for the slave variants the slave server the policies belong to
 * 2 : the policy IDs in their new order
 */
public class ScSetServerPoliciesOrder extends ServerClient {

	public ScSetServerPoliciesOrder(IServerAuth auth, List<String> ids) {
		this(auth, "SET_SERVER_POLICIES_ORDER", ids, null);
	}

	protected ScSetServerPoliciesOrder(IServerAuth auth, String command, List<String> ids, String slaveServer) {
		super(auth);
		setCommand(command, slaveServer, ids.toArray(new String[0]));
	}

	@Override
	public String getResultObject() {
		return (String)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		if (m_action != null) {
			os.writeUTF(m_action);
		}
		os.writeInt(m_parameters.length);
		for (String id : m_parameters) {
			os.writeUTF(id);
		}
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
