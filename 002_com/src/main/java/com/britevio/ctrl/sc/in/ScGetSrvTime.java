/*
 * Reads the server's clock as a ready-formatted string: the command goes out and exactly one
 * string comes back, with no status after it.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Reads the server's clock, formatted "yyyy-MM-dd HH:mm:ss z(Z)" (English locale).
 */
public class ScGetSrvTime extends ServerClient {

	public ScGetSrvTime(IServerAuth auth) {
		super(auth);
		setCommand("GET_SRV_TIME");
	}

	@Override
	public String getResultObject() {
		return (String)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		m_result = is.readUTF();
		// With no status to check, success only means the string arrived; a failed read throws
		// before this line.
		isOKFinished = true;
	}
}
