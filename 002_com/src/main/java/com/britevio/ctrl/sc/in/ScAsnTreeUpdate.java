package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.sc.CMDS;

import java.io.IOException;

/**
 * Applies a batch of changes to the assignment tree. The result is the server's message (empty on
 * success); the status that follows it sets success.
 */
public class ScAsnTreeUpdate extends ServerClient {

	/**
	 * Links the policy or package at sourcePath into the assignment folder at targetPath.
	 */
	public static class AsnUpdateActionAddLink {
		final String m_sourcePath;
		final String m_targetPath;
		final String m_type;

		public AsnUpdateActionAddLink(String sourcePath, String targetPath, String type) {
			m_sourcePath = sourcePath;
			m_targetPath = targetPath;
			m_type = type;
		}
	}

	public ScAsnTreeUpdate(IServerAuth auth, AsnUpdateActionAddLink[] actions) {
		super(auth);
		// four strings per change: path, new element or target, action, type
		String[] params = new String[actions.length * 4];
		for (int i = 0; i < actions.length; i++) {
			params[4 * i] = actions[i].m_sourcePath;
			params[4 * i + 1] = actions[i].m_targetPath;
			params[4 * i + 2] = CMDS.ACTION_ADDLINK;
			params[4 * i + 3] = actions[i].m_type;
		}
		setCommand("ASSIGNMENTTREEUPDATE2", null, params);
	}

	@Override
	public String getResultObject() {
		return (String) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeInt(m_parameters.length / 4);
		for (int i = 0; i < m_parameters.length; i++) {
			os.writeUTF(m_parameters[i]);
		}
		m_result = is.readUTF();
		if (T.equals(is.readUTF())) {
			isOKFinished = true;
		}
	}
}
