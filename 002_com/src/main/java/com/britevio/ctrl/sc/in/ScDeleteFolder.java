package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Deletes a folder on the server with all its content; deleting a package folder also removes its
 * assignments. The result is the server's answer: "T", or the error text.
 */
public class ScDeleteFolder extends ServerClient {

	public ScDeleteFolder(IServerAuth auth, String path) {
		super(auth);
		setCommand("DELETE_FOLDER", path);
	}

	@Override
	public String getResultObject() {
		return (String) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		m_result = is.readUTF();
		if (T.equals(m_result)) {
			isOKFinished = true;
		}
	}
}
