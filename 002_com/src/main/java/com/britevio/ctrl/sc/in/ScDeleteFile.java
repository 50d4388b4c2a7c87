package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Deletes a file on the server.
 *
 * Parameters:
 * 1 (m_action) : the server's path of the file
 */
public class ScDeleteFile extends ScActionCommand {

	public ScDeleteFile(IServerAuth auth, String serverPath) {
		super(auth, "DELETE_FILE", serverPath, new String[] {});
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		super.runCommand(is, os);
		if (!T.equals(m_result)) {
			m_lastException = new Exception((String)m_result);
		}
	}
}
