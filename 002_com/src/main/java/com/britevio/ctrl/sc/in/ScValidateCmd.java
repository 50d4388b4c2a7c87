package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Asks the server whether it knows a command. Succeeds when the server answers "T".
 *
 * Parameters:
 * 1 (m_action) : the command to validate
 */
public class ScValidateCmd extends ServerClient {

	public ScValidateCmd(IServerAuth auth, String command) {
		super(auth);
		setCommand("VALIDATE_CMD", command);
	}

	@Override
	public String getResultObject() {
		return (String)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		m_result = is.readUTF();
		isOKFinished = T.equals(m_result);
	}
}
