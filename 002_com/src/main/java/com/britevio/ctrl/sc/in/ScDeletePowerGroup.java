/*
 * Sends a role ID, a count and the power group IDs, then reads one reply that is "T" on success or
 * error text, which also becomes the failure exception. runCommandServer reads this layout in the
 * same order and writes that reply, so both sides must change together.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.pg.IPowerGroupMgr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes power groups of one user role, given their IDs.
 */
public class ScDeletePowerGroup extends ServerClient {

	String m_userRoleID = null;
	List<String> m_powerGroupIDs = null;

	public ScDeletePowerGroup(IServerAuth auth, String userRoleID, List<String> powerGroupIDs) {
		super(auth);
		setCommand("DELETE_POWERGROUPS");
		m_userRoleID = userRoleID;
		m_powerGroupIDs = powerGroupIDs;
	}

	@Override
	public String getResultObject() {
		return (String) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_userRoleID);
		// The count comes before the IDs, so the server knows how many to read; an empty list
		// sends 0.
		os.writeInt(m_powerGroupIDs.size());
		for (String id : m_powerGroupIDs) {
			os.writeUTF(id);
		}

		String r = is.readUTF();
		m_result = r;
		if (T.equals(r)) {
			isOKFinished = true;
		}
		else {
			m_lastException = new Exception(r);
		}
	}

	/**
	 * Server side: reads the role ID and the group IDs, removes the groups and replies "T" or the
	 * error text.
	 */
	public void runCommandServer(SDataInputStream is, SDataOutputStream os, IPowerGroupMgr pgm) throws IOException {
		String userRoleID = is.readUTF();
		int size = is.readInt();
		List<String> ids = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			ids.add(is.readUTF());
		}
		String r = T;
		try {
			pgm.removePowerGroup(userRoleID, ids);
		}
		catch (Throwable e) {
			// Any Throwable becomes the reply; a null message is sent as the text "null".
			r = "" + e.getMessage();
		}
		os.writeUTF(r);
	}
}
