package com.britevio.ctrl.sc.auth;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.User;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.sc.CMDS;

import java.io.IOException;

/**
 * Saves users, new or changed. The result is the server's answer: "T", or the error text.
 */
public class ScPutUser extends ServerClient {

	public ScPutUser(IServerAuth auth, User[] users) {
		super(auth);
		setCommand("GET_ProcessUSER", CMDS.ACTION_UPDATE_OBJECT, users);
	}

	@Override
	public String getResultObject() {
		return (String) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		os.writeInt(m_object.length);
		for (int i = 0; i < m_object.length; i++) {
			m_object[i].send(os);
		}
		m_result = is.readUTF();
		if (T.equals(m_result)) {
			isOKFinished = true;
		}
	}
}
