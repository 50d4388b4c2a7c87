/*
 * Requests the policies deployed on one agent. The reply carries an agent status, then flagged
 * policy records, then a final status. Only a "T" for both statuses stores the list and marks
 * success. Every failure path leaves the result unset and records an Exception carrying the server
 * text or the error message.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.PolicyDeployed;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class ScGetAgentPolicies extends ServerClient{

	public ScGetAgentPolicies(IServerAuth serverAuth, String agentID) {
		super(serverAuth);
		setCommand("GET_AGENT_POLICIES", agentID);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<PolicyDeployed> getResultObject() {
		return (List<PolicyDeployed>) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		// send our command to the server
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		
		// A status other than "T" means no policy records follow, so the reply ends here.
		String agentStatus = is.readUTF();
		if ("T".equals(agentStatus)) {
			try {
				List<PolicyDeployed> list = new LinkedList<PolicyDeployed>();
				// Each record is a true flag followed by name, type, agent version, server version
				// and a disabled flag, in that order.
				while (is.readBoolean()) {
					PolicyDeployed pd = new PolicyDeployed();
					pd.setPolicyName(is.readUTF());
					pd.setPolicyType(is.readUTF());
					pd.setPolicyVersionAgent(is.readUTF());
					pd.setPolicyVersionServer(is.readUTF());
					pd.setPolicyDisabled(is.readBoolean());
					list.add(pd);
				}
				
				String status = is.readUTF();
				// status
				if (status.equals("T")) {
					isOKFinished = true;
					m_result = list;
				} else {
					m_lastException = new Exception(status);
				}
			}
			catch (Throwable e) {
				// Only the message of the caught error is kept in the new Exception.
				m_lastException = new Exception(e.getMessage());
			}
		}
		else {
			m_lastException = new Exception(agentStatus);
		}		
	}	
}
