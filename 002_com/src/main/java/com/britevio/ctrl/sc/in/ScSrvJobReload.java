/*
 * Sends the SJOBS_RELOAD command and reads one string back: "T" marks success, and any other text
 * is the server's error.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Makes the server reload the server job configuration.
 */
public class ScSrvJobReload extends ServerClient {

	public ScSrvJobReload(IServerAuth auth) {
		super(auth);
		setCommand("SJOBS_RELOAD");
	}

	@Override
	public String getResultObject() {
		return (String)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		// "T" or the server's error text
		m_result = is.readUTF();
		// On failure m_result keeps the error text, and m_lastException carries the same text as
		// its message.
		if (T.equals(m_result)) {
			isOKFinished = true;
		}
		else {
			m_lastException = new Exception((String)m_result);
		}
	}
}
