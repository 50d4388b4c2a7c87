package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Sends the command, the action, then the parameters (if any) one by one, with no count. The
 * result is the server's answer: "T", or the error text.
 */
abstract class ScActionCommand extends ServerClient {

	protected ScActionCommand(IServerAuth auth, String command, String action) {
		super(auth);
		setCommand(command, action);
	}

	protected ScActionCommand(IServerAuth auth, String command, String action, String[] parameters) {
		super(auth);
		setCommand(command, action, parameters);
	}

	@Override
	public String getResultObject() {
		return (String) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		if (m_parameters != null) {
			for (int i = 0; i < m_parameters.length; i++) {
				os.writeUTF(m_parameters[i]);
			}
		}
		m_result = is.readUTF();
		if (T.equals(m_result)) {
			isOKFinished = true;
		}
	}
}
