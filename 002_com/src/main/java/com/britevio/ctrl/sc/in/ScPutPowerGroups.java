package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.pg.IPowerGroupMgr;
import com.britevio.shared.pg.PowerGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves power groups of one user role, new or changed. The wire form matches ScGetPowerGroups:
 * each group is announced by true, a false ends the list, and the status follows.
 */
public class ScPutPowerGroups extends ServerClient {

	String m_userRoleID = null;
	List<PowerGroup> m_powerGroups = null;

	public ScPutPowerGroups(IServerAuth auth, String userRoleID, List<PowerGroup> powerGroups) {
		super(auth);
		setCommand("PUT_POWERGROUPS");
		m_userRoleID = userRoleID;
		m_powerGroups = powerGroups;
	}

	@Override
	public String getResultObject() {
		return (String) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_userRoleID);
		for (PowerGroup pg : m_powerGroups) {
			os.writeBoolean(true);
			pg.send(os);
		}
		os.writeBoolean(false);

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
	 * Server side: the whole request is read before any group is saved, so a failure still leaves
	 * the stream in step. The error text, or "T", is the reply.
	 */
	public void runCommandServer(SDataInputStream is, SDataOutputStream os, IPowerGroupMgr pgm) throws IOException {
		String userRoleID = is.readUTF();
		List<PowerGroup> list = new ArrayList<>();
		while (is.readBoolean()) {
			PowerGroup pg = new PowerGroup(null, null);
			pg.read(is);
			list.add(pg);
		}
		String r = T;
		try {
			for (PowerGroup pg : list) {
				pgm.addPowerGroup(userRoleID, pg);
			}
		}
		catch (Throwable e) {
			r = "" + e.getMessage();
		}
		os.writeUTF(r);
	}
}
