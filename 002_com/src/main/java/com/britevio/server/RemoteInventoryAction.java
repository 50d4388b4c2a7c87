/*
 * Runs an agent request through the base client, then parses its output text into the agent's
 * inventory card. On a change it saves the card under the next version, submits an internal
 * inventory-change message and queues GET_AGENT_INVENTORY_CARD to all. On an unchanged first
 * discovery it only saves the card and queues that command. Instances are equal per agent ID, so
 * collections treat two inventory requests for the same agent as one.
 */
package com.britevio.server;

import com.britevio.ctrl.sc.CMD;
import com.britevio.log.RTLogger;
import com.britevio.shared.AgentInventoryCard;
import com.britevio.shared.PolicyFactory;
import com.britevio.shared.SEventFwd;

import java.io.File;

public class RemoteInventoryAction extends RemoteCmdClient {


	public RemoteInventoryAction(char type, AgentCard card, String cmd, int timeoutSeconds) {
		super(type, card, cmd, timeoutSeconds);
	}

	
	public void run() {
		try {
			RTLogger.print(4, "Inventory started for " + m_card.getAgentID());
			// The base run() catches its own failures, so handleResult still runs afterwards.
			// m_output is left null unless the remote exchange got far enough to read it.
			super.run();
			RTLogger.print(4, "Inventory parsing... " + m_card.getAgentID());
			handleResult();
			RTLogger.print(4, "Inventory finished for " + m_card.getAgentID());
		} catch (Throwable e) {
			// Together with the catch in processInventoryTextBlock, this ensures run() never
			// throws.
			RTLogger.print(4, "Inventory run failed.", e);
		}
	}

	public void handleResult() {
		if (m_output != null) {
			processInventoryTextBlock(m_output);
		}
	}

	public void processInventoryTextBlock(String data) {
		try {
			AgentInventoryCard agentInventoryCard = m_card.getAgentInventoryCard();
			// Captured before parsing, so the first-discovery branch reflects the card's state
			// prior to this data.
			boolean isFirstDiscovery = !agentInventoryCard.isDiscovered();
			boolean changed = agentInventoryCard.parseGET_DETAILS(data);
			if (changed) {
				String nVersion = PolicyFactory.getNextVersion(agentInventoryCard.getAttribute(AgentInventoryCard.getPath("_VERSION")));
				agentInventoryCard.saveSDIS(new File("srv/inventory"),nVersion);
				RTLogger.print(4, "Inventory change detected for " + m_card.getAgentID());
				SEventFwd sm = SMessage.createMessage(
						2, 0, m_card.getAgentHost(), 
						"BOOM_SERVER", "BOOM_AGENT", "BOOM Server",
						"BOOM Agent Inventory change detected");
				// The agent ID is placed in T1 before the message is submitted internally.
				sm.setT1(m_card.getAgentID());
				ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal(sm);
				CMD cmd = new CMD("GET_AGENT_INVENTORY_CARD", m_card.getAgentID(), null);
				ServerEngine.getInstance().getEventsRouter().addPendingToALL(cmd);
			} else if (isFirstDiscovery) {
				agentInventoryCard.saveSDIS(new File("srv/inventory"));
				RTLogger.print(4, "Inventory saved for " + m_card.getAgentID());
				CMD cmd = new CMD("GET_AGENT_INVENTORY_CARD", m_card.getAgentID(), null);
				ServerEngine.getInstance().getEventsRouter().addPendingToALL(cmd);
			}
		} catch (Throwable e) {
			RTLogger.print(4, "Inventory processing failed.", e);
		}
	}


	public boolean equals(Object obj) {
		if (obj != null) {
			if (obj instanceof RemoteInventoryAction) {
				RemoteInventoryAction ria = (RemoteInventoryAction) obj;
				return (m_card.getAgentID().equals(ria.m_card.getAgentID()) );
			}
		}
		return false;
	}

	public int hashCode() {
		// The hash comes from the agent ID alone, matching equals, which ignores both the command
		// and the type.
		return m_card.getAgentID().hashCode();
	}
}
