/*
 * Sends a request to switch forward policies on or off for one name and keeps the server's text
 * reply as the result. The command counts as successful only when that reply is "T".
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

public class ScActivateForwardPolicy extends ServerClient {
	
	public ScActivateForwardPolicy(IServerAuth auth, String name, boolean activate) {
		super(auth);
		setCommand("ACTIVATE_FORWARD_POLICIES", name, new String[]{""+activate});
	}
	
	@Override
	public String getResultObject() {
		return (String)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		// The flag is held as text in the parameter array, so it is parsed back and sent as one
		// boolean after the command and name.
		os.writeBoolean(Boolean.parseBoolean(m_parameters[0]));
		m_result= is.readUTF();
		if  ("T".equals(m_result)) {
			isOKFinished = true;
		}
		
	}
	

}
