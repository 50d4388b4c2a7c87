package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Reads the status of the server jobs: one line per job, lines starting with '#' are remarks.
 */
public class ScSrvJobList extends ServerClient {

	public ScSrvJobList(IServerAuth auth) {
		super(auth);
		setCommand("SJOBS_LIST");
	}

	@Override
	public String getResultObject() {
		return (String)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		m_result = is.readUTF();
		isOKFinished = T.equals(is.readUTF());
	}
}
