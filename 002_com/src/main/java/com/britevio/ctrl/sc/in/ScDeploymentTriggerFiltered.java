package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Triggers the delayed deployments of the listed assignments. The result is the server's answer.
 */
public class ScDeploymentTriggerFiltered extends ServerClient {

	public ScDeploymentTriggerFiltered(IServerAuth auth, String[] assignments) {
		super(auth);
		setCommand("DEPLOYMENT_TRIGGER_FILTERED", null, assignments);
	}

	@Override
	public String getResultObject() {
		return (String) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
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
