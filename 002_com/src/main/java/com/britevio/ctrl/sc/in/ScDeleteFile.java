package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Deletes a file on the server.
 *
 * Parameters:
 * 1 (m_action) : the server's path of the file
 */
public class ScDeleteFile extends ServerClient {

	public ScDeleteFile(IServerAuth auth, String serverPath) {
		super(auth);
		setCommand("DELETE_FILE", serverPath, new String[] {});
	}

	@Override
	public String getResultObject() {
		return (String)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		// "T" or the server's error text
		m_result = is.readUTF();
		if (T.equals(m_result)) {
			isOKFinished = true;
		}
		else {
			m_lastException = new Exception((String)m_result);
		}
	}
}
