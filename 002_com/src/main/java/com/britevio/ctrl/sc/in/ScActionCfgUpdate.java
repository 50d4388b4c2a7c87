package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.Action;
import com.britevio.shared.IODataStream;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Creates or replaces one action in an action group.
 *
 * Parameters:
 * 1 (m_action) : the action group
 * 2 : the action
 */
public class ScActionCfgUpdate extends ServerClient {

	public ScActionCfgUpdate(IServerAuth auth, String actionGroup, Action action) {
		super(auth);
		setCommand("UPDATEACTION", actionGroup, new IODataStream[] { action });
	}

	@Override
	public String getResultObject() {
		return (String)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		m_object[0].send(os);
		// the server's message, then "T" or "F"
		m_result = is.readUTF();
		if (T.equals(is.readUTF())) {
			isOKFinished = true;
		}
		else {
			m_lastException = new Exception((String)m_result);
		}
	}
}
