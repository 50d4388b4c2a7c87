package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.ext.OutagePolicy;
import com.britevio.shared.ext.ServerPolicyStatus;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Retrieve the list of existing outage/suspension policies basing on this user
 * role.
 *
 *
 */
public class ScGetServerPolicies extends ServerClient {

    /** The m_server policies. */
    protected List<OutagePolicy> m_serverPolicies = new ArrayList<>();

    /** The m_statuses. */
    protected Map<String, ServerPolicyStatus> m_statuses = new HashMap<>();

    /**
     * Instantiates a new gets the server policies.
     *
     * @param auth
     *            the auth
     */
    public ScGetServerPolicies(IServerAuth auth) {
	super(auth);
	setCommand("GET_SERVER_POLICIES_STATUS");
    }

    /**
     * Gets the server policies.
     *
     * @return the serverPolicies
     */
    public List<OutagePolicy> getServerPolicies() {
	return m_serverPolicies;
    }

    /**
     * Gets the statuses.
     *
     * @return the statuses
     */
    public Map<String, ServerPolicyStatus> getStatuses() {
	return m_statuses;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void runCommand(SDataInputStream is, SDataOutputStream os)
	    throws IOException, InterruptedException {
	os.writeUTF(m_command);
	int count = is.readInt();
	if (count >= 0) {
	    this.m_serverPolicies = new ArrayList<>(count);
	    for (int i = 0; i < count; i++) {
		OutagePolicy sp = new OutagePolicy("", "");
		sp.read(is);
		this.m_serverPolicies.add(sp);
		ServerPolicyStatus sps = new ServerPolicyStatus();
		sps.read(is);
		this.m_statuses.put(sps.m_uuid, sps);
	    }
	    isOKFinished = true;
	} else
	    this.m_lastException = new RuntimeException(
		    "Server does not support this feature");
    }

}
