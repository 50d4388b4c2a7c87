package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Deletes policies and undeploys them. A RenamePolicyRequest names the policy's new copy: the
 * agents that had the old one get the new one assigned instead. The result is the server's
 * message; the status that follows it sets success.
 */
public class ScDeletePolicy extends ServerClient {

	public static class DeletePolicyRequest {
		public final String m_name;
		public final String m_type;
		public final String m_newName;

		public DeletePolicyRequest(String name, String type) {
			this(name, type, "");
		}

		DeletePolicyRequest(String name, String type, String newName) {
			m_name = name;
			m_type = type;
			m_newName = newName;
		}
	}

	public static class RenamePolicyRequest extends DeletePolicyRequest {
		public RenamePolicyRequest(String name, String type, String newName) {
			super(name, type, newName);
		}
	}

	public ScDeletePolicy(IServerAuth auth, DeletePolicyRequest[] requests) {
		super(auth);
		// name, type and new name of each request
		String[] params = new String[requests.length * 3];
		for (int i = 0; i < requests.length; i++) {
			params[3 * i] = requests[i].m_name;
			params[3 * i + 1] = requests[i].m_type;
			params[3 * i + 2] = requests[i].m_newName;
		}
		setCommand("DELETEPOLICY", null, params);
	}

	@Override
	public String getResultObject() {
		return (String) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeInt(m_parameters.length / 3);
		for (int i = 0; i < m_parameters.length; i++) {
			os.writeUTF(m_parameters[i]);
		}
		m_result = is.readUTF();
		if (T.equals(is.readUTF())) {
			isOKFinished = true;
		}
	}
}
