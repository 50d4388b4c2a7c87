package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Reads the configuration (XML) of a server job.
 *
 * Parameters:
 * 1 (m_action) : the job name
 */
public class ScSrvJobGetConfig extends ServerClient {

	public ScSrvJobGetConfig(IServerAuth auth, String jobName) {
		super(auth);
		setCommand("SJOBS_GETCONFIG", jobName);
	}

	@Override
	public String getResultObject() {
		return (String)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		// the configuration, or the server's error text, then "T" or "F"
		String config = is.readUTF();
		if (T.equals(is.readUTF())) {
			m_result = config;
			isOKFinished = true;
		}
		else {
			m_lastException = new Exception(config);
		}
	}
}
