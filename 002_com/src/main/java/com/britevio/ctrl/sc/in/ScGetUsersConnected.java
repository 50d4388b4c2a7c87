package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Fetches the connected clients as text, one line per client (login, address, connection time).
 */
public class ScGetUsersConnected extends ServerClient {

	public ScGetUsersConnected(IServerAuth auth) {
		super(auth);
		setCommand("GETUSERS_CONNECTED");
	}

	@Override
	public String getResultObject() {
		return (String) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		m_result = is.readUTF();
		if (T.equals(is.readUTF())) {
			isOKFinished = true;
		}
	}

	/**
	 * Server side: sends the text prepared by the caller.
	 */
	public void runCommandOnServer(SDataInputStream is, SDataOutputStream os, String users) throws IOException {
		os.writeUTF(users);
		os.writeUTF(T);
	}
}
