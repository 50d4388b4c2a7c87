package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.List;

/**
 * Links agents to a node group. The result is the server's answer: "T", or the error text.
 */
public class ScLinkAgent2NodeGroup extends ServerClient {

	public ScLinkAgent2NodeGroup(IServerAuth auth, String path, List<String> agentIDs) {
		super(auth);
		setCommand("NG_LINKAGENT", path, agentIDs.toArray(new String[0]));
	}

	@Override
	public String getResultObject() {
		return (String) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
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
