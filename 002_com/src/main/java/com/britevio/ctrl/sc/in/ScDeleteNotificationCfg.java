package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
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
public class ScDeleteNotificationCfg extends ScActionCommand {

	public ScDeleteNotificationCfg(IServerAuth auth, String name, String type) {
		super(auth, "DELETE_NOTIFIER_CONF", name, new String[] { type });
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		super.runCommand(is, os);
		// "F" when the server could not delete it
		if (!T.equals(m_result)) {
			m_lastException = new Exception("Server failed to delete configuration " + m_action);
		}
	}
}
