/*
 * Triggers an inventory run for the given agent IDs, but first asks the server with a validation
 * request whether it supports the command at all, so the real command is never sent to a server
 * that rejects it.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

public class ScAgentInventoryTrigger extends ServerClient {

	public ScAgentInventoryTrigger(IServerAuth auth, String agentIDs) {
		super(auth);
		setCommand("TRIGGER_AGENT_INVENTORY_CARD", agentIDs);
	}
	
	@Override
	public String getResultObject() {
		return (String)m_result;
	}
	
	
	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		// VALIDATE COMMAND
		os.writeUTF("VALIDATE_CMD"); 
		os.writeUTF(m_command);
		// The server answers "F" when it does not know the command; any other reply lets the real
		// request follow on the same stream.
		String validation = is.readUTF();
		if (validation.equals("F")) {
			// not supported on server
			m_result = "Server does not support this action";
		} else {
	
	        // EXECUTE ACTION
			os.writeUTF(m_command);
			os.writeUTF(m_action);
	        m_result = is.readUTF();
			// Success is set whatever text the server returned; only the unsupported case leaves
			// it unset.
			isOKFinished = true;
		}
	}

}
