package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Creates an action group.
 *
 * Parameters:
 * 1 (m_action) : the tree update, "ADD_GRP"
 * 2 : the group name
 */
public class ScUpdateActionTree_AddGrp extends ServerClient {

	public ScUpdateActionTree_AddGrp(IServerAuth auth, String groupName) {
		this(auth, "ADD_GRP", groupName);
	}

	protected ScUpdateActionTree_AddGrp(IServerAuth auth, String treeAction, String groupName) {
		super(auth);
		setCommand("UPDATEACTIONTREE", treeAction, new String[] { groupName });
	}

	@Override
	public String getResultObject() {
		return (String)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		os.writeInt(m_parameters.length);
		for (String p : m_parameters) {
			os.writeUTF(p);
		}
		m_result = is.readUTF();
		if (T.equals(m_result)) {
			isOKFinished = true;
		}
		else {
			m_lastException = new Exception((String)m_result);
		}
	}
}
