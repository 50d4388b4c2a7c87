package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Sends the command, the action (when given to the constructor), then the count and the strings.
 * The result is the server's answer: "T", or the error text.
 */
abstract class ScStringListCommand extends ServerClient {

	private final boolean m_sendAction;

	protected ScStringListCommand(IServerAuth auth, String command, String action, String[] parameters) {
		super(auth);
		setCommand(command, action, parameters);
		m_sendAction = true;
	}

	protected ScStringListCommand(IServerAuth auth, String command, String[] parameters) {
		super(auth);
		setCommand(command, null, parameters);
		m_sendAction = false;
	}

	@Override
	public String getResultObject() {
		return (String) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		if (m_sendAction) {
			os.writeUTF(m_action);
		}
		os.writeInt(m_parameters.length);
		for (int i = 0; i < m_parameters.length; i++) {
			os.writeUTF(m_parameters[i]);
		}
		m_result = is.readUTF();
		if (T.equals(m_result)) {
			isOKFinished = true;
		}
	}
}
