package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Renames a node group, given its old and new full paths. The result is the server's answer: "T",
 * or the error text.
 */
public class ScRenameNodeGroup extends ServerClient {

	public ScRenameNodeGroup(IServerAuth auth, String oldPath, String newPath) {
		super(auth);
		setCommand("NG_RNM", oldPath, new String[] {newPath});
	}

	@Override
	public String getResultObject() {
		return (String) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		os.writeUTF(m_parameters[0]);
		m_result = is.readUTF();
		if (T.equals(m_result)) {
			isOKFinished = true;
		}
	}
}
