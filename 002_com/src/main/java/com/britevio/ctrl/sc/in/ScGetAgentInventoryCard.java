/*
 * Sends the command and an agent ID, then reads that agent's inventory card from the reply. The
 * card parses its own fields from the stream. A trailing reserved string is read and discarded so
 * the stream stays aligned. Success is set whenever no exception occurs, because no status is
 * checked.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.AgentInventoryCard;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

public class ScGetAgentInventoryCard extends ServerClient{

	public ScGetAgentInventoryCard(IServerAuth serverAuth, String agentID) {
		super(serverAuth);
		setCommand("GET_AGENT_INVENTORY_CARD", agentID);
	}

	@Override
	public AgentInventoryCard getResultObject() {
		return (AgentInventoryCard) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		// send our command to the server
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		
		// conversation
		AgentInventoryCard aci = new AgentInventoryCard(m_action);
		aci.read(is);
		// This read must happen even though the value is unused; otherwise the string would be
		// left unread in the stream.
		is.readUTF(); //RESERVED
		
		m_result = aci;
		isOKFinished = true;
	}

}
