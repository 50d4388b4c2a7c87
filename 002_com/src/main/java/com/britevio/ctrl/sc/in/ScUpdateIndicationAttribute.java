/*
 * Sends UPDATE_INDI_ATTRIBUTE with the indication ID as the action, then the name and value as two
 * plain strings with no count before them, unlike ScStringListCommand.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Sets a custom attribute of an indication. The result is the server's answer: "T", or the error
 * text.
 */
public class ScUpdateIndicationAttribute extends ServerClient {

	public ScUpdateIndicationAttribute(IServerAuth auth, String indicationID, String name, String value) {
		super(auth);
		setCommand("UPDATE_INDI_ATTRIBUTE", indicationID, new String[] {name, value});
	}

	@Override
	public String getResultObject() {
		return (String) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		os.writeUTF(m_parameters[0]);
		os.writeUTF(m_parameters[1]);
		m_result = is.readUTF();
		// Any other answer stays in m_result as the error text; no m_lastException is set here, so
		// callers read the text from getResultObject.
		if (T.equals(m_result)) {
			isOKFinished = true;
		}
	}
}
