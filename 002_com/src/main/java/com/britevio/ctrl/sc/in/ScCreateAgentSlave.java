package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Creates agents on a slave server: the create job goes out with the command option BOOM_SERVER
 * naming the slave, and the server passes it on.
 */
public class ScCreateAgentSlave extends ScJobCreateAgents {

	String m_serverName = null;

	public ScCreateAgentSlave(IServerAuth auth, String serverName, String[] agents) {
		super(auth, agents);
		m_serverName = serverName;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		// options: (true, name, value) pairs ended by false, then the command itself
		os.writeUTF("CMD_OPTIONS");
		os.writeBoolean(true);
		os.writeUTF("BOOM_SERVER");
		os.writeUTF(m_serverName);
		os.writeBoolean(false);
		super.runCommand(is, os);
	}
}
