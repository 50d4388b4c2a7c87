package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.ext.ModifyServerPolicy;
import com.britevio.shared.ext.ServerPolicyStatus;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Retrieve the list of modify server policies basing on the caller session.
 *
 *
 */
public class ScGetModifyServerPolicies extends ServerClient {

    /** The m_server policies. */
    protected List<ModifyServerPolicy> m_serverPolicies = new ArrayList<>();

    /** The m_statuses. */
    protected Map<String, ServerPolicyStatus> m_statuses = new HashMap<>();

    /**
     * Instantiates a new gets the modify server policies.
     *
     * @param auth
     *            the auth
     */
    public ScGetModifyServerPolicies(IServerAuth auth) {
	super(auth);
	setCommand("GET_SERVER_POLICIES_STATUS_MOD");
    }

    /**
     * Gets the server policies.
     *
     * @return the serverPolicies
     */
    public List<ModifyServerPolicy> getServerPolicies() {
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
	// A negative count means the server does not support this command. Zero yields an empty list
	// and still succeeds.
	int count = is.readInt();
	if (count >= 0) {
	    this.m_serverPolicies = new ArrayList<>(count);
	    for (int i = 0; i < count; i++) {
		// Each policy is followed by its status on the stream, so the two reads must stay paired
		// in this order.
		ModifyServerPolicy sp = new ModifyServerPolicy("", "");
		sp.read(is);
		this.m_serverPolicies.add(sp);
		ServerPolicyStatus sps = new ServerPolicyStatus();
		sps.read(is);
		// Statuses are keyed by uuid, and a repeated uuid replaces the earlier status. The list is
		// replaced on each run, but statuses are added to the existing map.
		this.m_statuses.put(sps.m_uuid, sps);
	    }
	    isOKFinished = true;
	} else
	    this.m_lastException = new RuntimeException(
		    "Server does not support this feature");
    }

}
