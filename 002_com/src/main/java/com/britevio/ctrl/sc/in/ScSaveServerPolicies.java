/*
 * Saves a batch of policies and is the base of the modify, extended, agent outage and slave
 * variants, which differ only in the command and an optional slave server name. The constructor
 * copies the list and derives the ID parameters from it. runCommand sends the command, the
 * optional slave name, the count and each policy, then reads one answer string.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.ext.ServerPolicyTemplate;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves (creates or updates) outage policies.
 *
 * Parameters:
 * 1 (m_action) : null, or for the slave variants the slave server the policies belong to
 * 2 : the policy IDs
 */
public class ScSaveServerPolicies extends ServerClient {

	protected List<ServerPolicyTemplate> m_policies;

	public ScSaveServerPolicies(IServerAuth auth, List<? extends ServerPolicyTemplate> policies) {
		this(auth, "SAVE_SERVER_POLICIES", policies, null);
	}

	protected ScSaveServerPolicies(IServerAuth auth, String command, List<? extends ServerPolicyTemplate> policies, String slaveServer) {
		super(auth);
		// The copy widens the wildcard type and keeps later changes to the caller's list out of
		// the request. The policy objects themselves are shared.
		m_policies = new ArrayList<ServerPolicyTemplate>(policies);
		String[] ids = new String[m_policies.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = m_policies.get(i).getID();
		}
		setCommand(command, slaveServer, ids);
	}

	@Override
	public String getResultObject() {
		return (String)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		// The slave name is written only when given; with null, the count follows the command
		// directly.
		if (m_action != null) {
			os.writeUTF(m_action);
		}
		os.writeInt(m_policies.size());
		for (ServerPolicyTemplate sp : m_policies) {
			sp.send(os);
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
