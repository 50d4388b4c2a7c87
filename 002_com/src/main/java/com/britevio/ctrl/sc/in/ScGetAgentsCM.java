/*
 * Implements both sides of a request for agents' CM cards, with an optional filter by agent ID.
 * The client sends the command and reads a status. Only after a "T" does it send the filter as a
 * count and IDs. It then reads agent records, each a true flag, an ID and flagged field/value
 * pairs, until a false flag. runCommandOnServer reads that filter and writes the records in the
 * same framing. A filter count of 0 asks for every agent.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.log.RTLogger;
import com.britevio.shared.AgentCardCM;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScGetAgentsCM extends ServerClient{

	/**
	 * Null means no filter, so every agent is requested.
	 */
	private List<String> m_agentIDs = null;
	
	public ScGetAgentsCM(IServerAuth serverAuth) {
		super(serverAuth);
		setCommand("GET_AGENTS_CM");
	}

	public ScGetAgentsCM(IServerAuth serverAuth, String agentID) {
		this(serverAuth);
		m_agentIDs = new ArrayList<String>(1);
		m_agentIDs.add(agentID);
	}

	public ScGetAgentsCM(IServerAuth serverAuth, List<String> agentIDs) {
		this(serverAuth);
		// The caller's list is copied, so later changes to it do not alter the filter sent.
		m_agentIDs = new ArrayList<String>(agentIDs);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, AgentCardCM> getResultObject() {
		return (Map<String,AgentCardCM>) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		m_result = new LinkedHashMap<String,AgentCardCM>();
		
		os.writeUTF(m_command);
		
		// here we handle data, that we received from the server
		String error = is.readUTF();
		// On a non-"T" status the filter is never sent and no records are read.
		if (!"T".equals(error)) {
			m_result = null;
			m_lastException = new RuntimeException(error);
			isOKFinished = false;
		}
		else {
			// we are sending filtered IDs to the server. Could be 0, then the server sends everything
			int filterIDSize = (m_agentIDs == null) ? 0 : m_agentIDs.size();
			os.writeInt(filterIDSize);
			if (m_agentIDs != null) {
				for (String id : m_agentIDs) {
					os.writeUTF(id);
				}
			}
			// retrieve data
			while (is.readBoolean()) {
				String id = is.readUTF();
				AgentCardCM acm = new AgentCardCM(id);
				while (is.readBoolean()) {
					String fieldName = is.readUTF();
					String value = is.readUTF();

					try {
						// AgentCardCM.getValue converts the string from the wire back into a field
						// value. A field that fails conversion is logged and left out, but the
						// rest of the card is still read.
						acm.add(fieldName, AgentCardCM.getValue(fieldName, value));
					}
					catch (Exception e) {
						RTLogger.print(3, "", e);
					}
				}
				
				((Map<String,AgentCardCM>) m_result).put(acm.getID(), acm);
			}	
			
			isOKFinished = true; //success
		}
	}
	
	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	//											S E R V E R		S I D E
	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	//------------------------------------------------------------------------

	
	public void runCommandOnServer(SDataInputStream is, SDataOutputStream os, Map<String, AgentCardCM> agentsCM) throws IOException {
		// read filter ids
		int filterIDSize = is.readInt();
		
		
		Map<String, AgentCardCM> filtered = null;
		// A count of 0 or less means no filter and sends the whole map. A positive count sends
		// only known IDs, so a filter where nothing matches sends no agents at all.
		if (filterIDSize > 0) {
			filtered = new LinkedHashMap<String, AgentCardCM>();
			
			for (int i = 0; i < filterIDSize; i++) {
				String id = is.readUTF();

				AgentCardCM acm = agentsCM.get(id);
				if (acm != null) {
					// Unknown IDs are skipped. A repeated ID keeps a single entry at its first
					// position.
					filtered.put(id, acm);
				}
			}
		}
		// write data
		
		Map<String, AgentCardCM> toSend = (filtered != null) ? filtered : agentsCM;
		Iterator<Map.Entry<String,AgentCardCM>> it = toSend.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String,AgentCardCM> en = it.next();
			os.writeBoolean(true);
			os.writeUTF(en.getKey());
			Iterator<Map.Entry<String,Object>> it2 = en.getValue().getAttributes().entrySet().iterator();
			while (it2.hasNext()) {
				Map.Entry<String,Object> attribute = it2.next();
				// Null attributes are omitted. Other values travel as their string form, which the
				// client turns back into values with AgentCardCM.getValue.
				if (attribute.getValue() != null) {
					os.writeBoolean(true);
					os.writeUTF(attribute.getKey());
					os.writeUTF(""+attribute.getValue());
				}
			}
			// Closes this agent's field list; the false written after the loop closes the list of
			// agents.
			os.writeBoolean(false);
		}
		os.writeBoolean(false);
	}
}
