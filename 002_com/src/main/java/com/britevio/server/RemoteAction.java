/*
 * Runs a remote action on an agent through the base run(), which calls this class's processRemote
 * over the connected streams. It records the agent's output as an annotation on the message that
 * triggered it and flags that message. When the command asks for agent details, it also parses the
 * output into the agent's inventory card.
 */
package com.britevio.server;

import com.britevio.ctrl.sc.CMD;
import com.britevio.log.RTLogger;
import com.britevio.shared.AgentInventoryCard;
import com.britevio.shared.Annotation;
import com.britevio.shared.PolicyFactory;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.File;
import java.io.IOException;

public class RemoteAction extends RemoteCmdClient {

	/**
	 * ID of the message whose annotation receives this action's output.
	 */
	private String m_message_ID = null;

	public RemoteAction(AgentCard card, String cmd, String messageID, int secondsTimeout) {
		super('A', card, cmd, secondsTimeout);
		m_message_ID = messageID;
		RTLogger.print(5,
				"Remote action scheduled for message ID:" + messageID + " agentID:" + card.getAgentID() + " AgentHost:" + card.getAgentHost());
	}

	public void processRemote(SDataInputStream is, SDataOutputStream os, AgentCard ac) throws IOException {
		// The request is a type byte, the command and the timeout in seconds. The reply is an int
		// result code followed by the output text.
		os.write('A');
		os.writeUTF(m_cmd);
		os.writeInt(m_timeoutSeconds);
		er.resultCode = is.readInt();
		m_output = is.readUTF();
		// A result code of 0 gives "AAT" and records "Success"; any other code gives "AAF" and
		// records the output as an error.
		String resCode = "AAT";
		if (er.resultCode != 0) {
			er.m_errorMessages.add(m_output);
			resCode = "AAF";
		} else {
			er.m_outMessages.add("Success");
		}
		StringBuffer sb = new StringBuffer();
		// The annotation text is the host, the agent ID in braces, a newline, then the agent's
		// output.
		sb.append(m_card.getAgentHost()).append(" {").append(m_card.getAgentID()).append("}\n").append(m_output);
		Annotation ann = new Annotation(sb.toString(), System.currentTimeMillis(), resCode);
		ServerEngine.getInstance().getEventsRouter().markToSaveAnnotations(m_message_ID, ann);
		if (RTLogger.getCurrentLevel() >= 5) {
			RTLogger.print(5, "Remote action finished for message ID:" + m_message_ID + " " + resCode);
		}
		ServerEngine.getInstance().getEventsRouter().setAnnotationFlag(m_message_ID);
		// The test is a case-insensitive substring match, so a command with extra words around
		// that phrase still triggers inventory handling.
		if (m_cmd.toUpperCase().contains("BOOM_AGENT GET_DETAILS")) {
			handleInventory();
		}
	}

	public boolean equals(Object obj) {
		if (obj != null) {
			if (obj instanceof RemoteAction) {
				RemoteAction ria = (RemoteAction) obj;
				return (m_card.getAgentID().equals(ria.m_card.getAgentID()) && m_cmd.equals(ria.m_cmd) && m_char == ria.m_char);
			}
		}
		return false;
	}

	/**
	 * Equal actions always share the same command, so hashing only the command agrees with equals.
	 */
	public int hashCode() {
		return m_cmd.hashCode();
	}

	/**
	 * When parsing reports a change, saves the inventory under the next version and queues
	 * GET_AGENT_INVENTORY_CARD to all through the events router. On an unchanged first discovery
	 * it saves without a new version and queues the same command. Otherwise it does nothing.
	 */
	public void handleInventory() {
		AgentInventoryCard agentInventoryCard = m_card.getAgentInventoryCard();
		// Captured before parsing, so the first-discovery branch reflects the card's state prior
		// to this output.
		boolean isFirstDiscovery = !agentInventoryCard.isDiscovered();
		boolean changed = agentInventoryCard.parseGET_DETAILS(m_output);
		if (changed) {
			String nVersion = PolicyFactory.getNextVersion(agentInventoryCard.getAttribute(AgentInventoryCard.getPath("_VERSION")));
			agentInventoryCard.saveSDIS(new File("srv/inventory"), nVersion);
			RTLogger.print(4, "Inventory change detected for " + m_card.getAgentID());
			CMD cmd = new CMD("GET_AGENT_INVENTORY_CARD", m_card.getAgentID(), null);
			ServerEngine.getInstance().getEventsRouter().addPendingToALL(cmd);
		} else if (isFirstDiscovery) {
			agentInventoryCard.saveSDIS(new File("srv/inventory"));
			RTLogger.print(4, "Inventory saved for " + m_card.getAgentID());
			CMD cmd = new CMD("GET_AGENT_INVENTORY_CARD", m_card.getAgentID(), null);
			ServerEngine.getInstance().getEventsRouter().addPendingToALL(cmd);
		}
	}
}
