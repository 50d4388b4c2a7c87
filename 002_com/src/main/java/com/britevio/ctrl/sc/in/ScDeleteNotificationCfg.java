package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Deletes a notification interface configuration on the server.
 *
 * Parameters:
 * 1 (m_action) : the configuration name
 * 2 : its type
 */
public class ScDeleteNotificationCfg extends ServerClient {

	public ScDeleteNotificationCfg(IServerAuth auth, String name, String type) {
		super(auth);
		setCommand("DELETE_NOTIFIER_CONF", name, new String[] { type });
	}

	@Override
	public String getResultObject() {
		return (String)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		os.writeUTF(m_parameters[0]);
		// "T", or "F" when the server could not delete it
		m_result = is.readUTF();
		if (T.equals(m_result)) {
			isOKFinished = true;
		}
		else {
			m_lastException = new Exception("Server failed to delete configuration " + m_action);
		}
	}
}
