package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.IODataStream;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Sends the command, the action, then the count and the objects. The result is the server's
 * answer: "T", or the error text.
 */
public abstract class ScObjectListCommand extends ServerClient {

	protected ScObjectListCommand(IServerAuth auth, String command, String action, IODataStream[] objects) {
		super(auth);
		setCommand(command, action, objects);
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
