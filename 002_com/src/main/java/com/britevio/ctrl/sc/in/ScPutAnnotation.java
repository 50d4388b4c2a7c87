package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Adds an annotation to an indication. The result is the server's answer: "T" or "F".
 */
public class ScPutAnnotation extends ServerClient {

	public ScPutAnnotation(IServerAuth auth, String indicationID, String text) {
		super(auth);
		setCommand("PUT_ANNOT", indicationID, new String[] {text});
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
		m_result = is.readUTF();
		if (T.equals(m_result)) {
			isOKFinished = true;
		}
	}
}
