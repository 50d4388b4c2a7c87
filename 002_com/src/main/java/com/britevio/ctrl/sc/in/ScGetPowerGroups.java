/*
 * Lists power groups together with the user role each belongs to, covering both the client request
 * and the server reply. The client writes the command and a role ID. It then reads records, each
 * flagged by true, until a false flag, and finally a status string. runCommandServer writes
 * exactly that sequence, and the record order of role ID, then group, must match on both sides.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.pg.IPowerGroupMgr;
import com.britevio.shared.pg.PowerGroup;
import com.britevio.shared.utils.ConcurrentHashMapMap;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Retrieve the list of existing policy groups.
 *
 *
 */
public class ScGetPowerGroups extends ServerClient {

    /** The user role ID. */
    String m_userRoleID = null;

    /**
     * Instantiates a new gets the power groups.
     *
     * @param auth
     *            the auth
     * @param userRoleID
     *            the user role ID
     */
    public ScGetPowerGroups(IServerAuth auth, String userRoleID) {
	super(auth);
	setCommand("GET_POWERGROUPS");
	// A null role ID is sent as an empty string, which the server side treats as a request for all
	// roles because its length is below 32.
	if (userRoleID == null)
	    m_userRoleID = "";
	else
	    m_userRoleID = userRoleID;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<PowerGroup, String> getResultObject() {
	return (Map<PowerGroup, String>) m_result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void runCommand(SDataInputStream is, SDataOutputStream os)
	    throws IOException, InterruptedException {
	os.writeUTF(m_command);
	os.writeUTF(m_userRoleID);

	// A LinkedHashMap keeps groups in arrival order; a group equal as a key to an earlier one
	// overwrites that entry's role ID.
	Map<PowerGroup, String> map = new LinkedHashMap<>();
	while (is.readBoolean()) {
	    PowerGroup pg = new PowerGroup(null, null);
	    String userRoleID = is.readUTF();
	    pg.read(is);
	    map.put(pg, userRoleID);
	}

	// The map is stored before the status is read, so after a failed status the groups read before
	// the error stay available alongside m_lastException.
	m_result = map;

	String r = is.readUTF();
	if ("T".equals(r)) {
	    isOKFinished = true;
	} else {
	    m_lastException = new Exception(r);
	}
    }

    /**
     * Run command server.
     *
     * @param is
     *            the is
     * @param os
     *            the os
     * @param pgm
     *            the pgm
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void runCommandServer(SDataInputStream is, SDataOutputStream os,
	    IPowerGroupMgr pgm) throws IOException {
	String userRoleID = is.readUTF();
	String r = "T";

	try {
	    // Role IDs shorter than 32 characters, the empty string included, select every group under
	    // every role; longer IDs select only that role's groups.
	    if (userRoleID.length() < 32) {
		ConcurrentHashMapMap<String, PowerGroup> cm = pgm
			.getAllPowerGroups2();
		for (Iterator<String> it = cm.keySet().iterator(); it.hasNext();) {
		    String userRoleID2 = it.next();
		    Map<PowerGroup, Object> m = cm.getHashMap(userRoleID2);
		    for (Iterator<PowerGroup> it1 = m.keySet().iterator(); it1
			    .hasNext();) {
			PowerGroup pg = it1.next();
			os.writeBoolean(true);
			os.writeUTF(userRoleID2);
			pg.send(os);
		    }
		}
	    } else {
		Map<PowerGroup, Object> m = pgm.getPowerGroups(userRoleID);
		for (Iterator<PowerGroup> it = m.keySet().iterator(); it
			.hasNext();) {
		    PowerGroup pg = it.next();
		    os.writeBoolean(true);
		    os.writeUTF(userRoleID);
		    pg.send(os);
		}
	    }
	} catch (Throwable e) {
	    // On an error the records already written stay on the stream. The message, or the
	    // exception text when there is no message, becomes the status. The false terminator is
	    // still written, so the client's loop ends.
	    r = e.getMessage() != null ? e.getMessage() : e.toString();
	}
	os.writeBoolean(false);
	os.writeUTF(r);
    }
}
