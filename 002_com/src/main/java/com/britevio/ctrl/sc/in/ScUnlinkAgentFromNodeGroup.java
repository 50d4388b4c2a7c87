package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.List;

/**
 * Unlinks agents from node groups, each given as the group path plus "/" and the agent ID. The
 * result is the server's answer: "T", or the error text (e.g. the paths not found).
 */
public class ScUnlinkAgentFromNodeGroup extends ServerClient {

	public ScUnlinkAgentFromNodeGroup(IServerAuth auth, List<String> paths) {
		super(auth);
		setCommand("NG_UNLINKAGENT", null, paths.toArray(new String[0]));
	}

	@Override
	public String getResultObject() {
		return (String) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeInt(m_parameters.length);
		for (int i = 0; i < m_parameters.length; i++) {
			os.writeUTF(m_parameters[i]);
		}
		m_result = is.readUTF();
		if (T.equals(m_result)) {
			isOKFinished = true;
		}
	}
}
