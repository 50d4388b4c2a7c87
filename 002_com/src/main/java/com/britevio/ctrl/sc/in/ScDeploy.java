package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Deploys policies, packages or assignment groups to targets: the agent IDs, comma separated, or
 * "REDEPLOY" for every agent they are assigned to. The result is the server's message; the status
 * that follows it sets success.
 */
public class ScDeploy extends ServerClient {

	/**
	 * One element to deploy: its name and its type.
	 */
	public static class NameType {
		final String m_name;
		final String m_type;

		public NameType(String name, String type) {
			m_name = name;
			m_type = type;
		}
	}

	public ScDeploy(IServerAuth auth, String targets, NameType[] elements) {
		this(auth, "DEPLOY", targets, elements);
	}

	/**
	 * For the commands that share this wire form. Parameters hold type and name of each element.
	 */
	protected ScDeploy(IServerAuth auth, String command, String targets, NameType[] elements) {
		super(auth);
		String[] params = new String[elements.length * 2];
		for (int i = 0; i < elements.length; i++) {
			params[2 * i] = elements[i].m_type;
			params[2 * i + 1] = elements[i].m_name;
		}
		setCommand(command, targets, params);
	}

	@Override
	public String getResultObject() {
		return (String) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		os.writeInt(m_parameters.length / 2);
		for (int i = 0; i < m_parameters.length; i++) {
			os.writeUTF(m_parameters[i]);
		}
		m_result = is.readUTF();
		if (T.equals(is.readUTF())) {
			isOKFinished = true;
		}
	}
}
