/*
 * Sends one NovelConfig after the command and reads back a single string that serves as both the
 * result and the status.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.notify.NovelConfig;

import java.io.IOException;

/**
 * Saves a notification interface configuration on the server.
 */
public class ScSaveNotificationCfg extends ServerClient {

	protected NovelConfig m_conf;

	public ScSaveNotificationCfg(IServerAuth auth, NovelConfig conf) {
		super(auth);
		setCommand("SAVE_NOTIFIER_CONF");
		// The reference is kept as given and serialized only in runCommand, so changes made to the
		// object before then are what gets sent.
		m_conf = conf;
	}

	@Override
	public String getResultObject() {
		return (String)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		m_conf.send(os);
		// "T" or the server's error text
		m_result = is.readUTF();
		if (T.equals(m_result)) {
			isOKFinished = true;
		}
		else {
			// The server's text becomes the exception message, so callers see the reason through
			// the error path as well as the result.
			m_lastException = new Exception((String)m_result);
		}
	}
}
