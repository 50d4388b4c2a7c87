/*
 * Fetches every agent outage policy together with its status from the server. The reply is a count
 * followed by that many policy/status pairs. The policies go into a list in order, and the
 * statuses go into a map keyed by their UUID. A negative count means the server lacks the feature
 * and is reported through m_lastException.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.ext.AgentOutagePolicy;
import com.britevio.shared.ext.ServerPolicyStatus;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScGetAgentServerPolicies extends ServerClient{

	/**
	 * Both fields start empty, so the getters below return an empty collection rather than null
	 * before a run or after a failure.
	 */
	protected List<AgentOutagePolicy> m_serverPolicies = new ArrayList<AgentOutagePolicy>();
	protected Map<String, ServerPolicyStatus> m_statuses = new HashMap<String, ServerPolicyStatus>();
	
	public ScGetAgentServerPolicies(IServerAuth serverAuth) {
		super(serverAuth);
		setCommand("GET_SERVER_POLICIES_STATUS_AOP");
	}

	/**
	 * @return never null (could be empty list)
	 */
	public List<AgentOutagePolicy> getServerPolicies() {
		return m_serverPolicies;
	}

	/**
	 * @return never null (could be empty map)
	 */
	public Map<String, ServerPolicyStatus> getStatuses() {
		return m_statuses;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		int count = is.readInt();
		// For example, a count of -1 skips all reading and leaves both collections as they were.
		if (count >= 0) { //to avoid -1
			m_serverPolicies = new ArrayList<AgentOutagePolicy>(count);
			for (int i=0; i < count; i++) {
				AgentOutagePolicy sp = new AgentOutagePolicy();
				sp.read(is);
				m_serverPolicies.add(sp);
				ServerPolicyStatus sps = new ServerPolicyStatus();
				sps.read(is);
				// Statuses with the same UUID overwrite each other, so the map can hold fewer
				// entries than the list.
				m_statuses.put(sps.m_uuid, sps);
			}
			isOKFinished = true;
		}
		else {
			m_lastException = new RuntimeException("Server does not support this feature");
		}
	}	
}
