package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * One change of the policy tree: the element is found by its path and type. The result is the
 * server's message; the status that follows it sets success.
 */
abstract class ScPolicyTreeUpdate extends ServerClient {

	protected ScPolicyTreeUpdate(IServerAuth auth, String treePath, String newElement, String treeAction, String type) {
		super(auth);
		setCommand("POLICYTREEUPDATE2", null, new String[] {treePath, newElement, treeAction, type});
	}

	@Override
	public String getResultObject() {
		return (String) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		for (int i = 0; i < m_parameters.length; i++) {
			os.writeUTF(m_parameters[i]);
		}
		m_result = is.readUTF();
		if (T.equals(is.readUTF())) {
			isOKFinished = true;
		}
	}
}
