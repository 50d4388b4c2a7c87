/*
 * Sets one attribute on an agent's card, with both sides of the exchange here. runCommand sends
 * agent ID, attribute name and value as three strings and reads one reply. runCommandOnServer
 * reads the same three strings in the same order and writes that reply, where "T" means success
 * and any other text is the error.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.AgentCardCM;
import com.britevio.shared.IAgentCMRepository;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.Map;

/**
 * Assigns the Attribute to the Agent.
 * 
 * Parameters:
 * 1 : Agent ID
 * 2 : Attribute name
 * 3 : Attribute value
 *
 */
public class ScSetAgentAttribute extends ServerClient
{
	String m_agentID = null;
	String m_attribute = null;
	String m_value = null;

	public ScSetAgentAttribute(IServerAuth auth, String agentID, String attribute, String value)
	{
		super(auth);

		setCommand("SET_AGENT_ATTRIBUTE");
		m_agentID = agentID;
		m_attribute = attribute;
		m_value = value;
	}
	
	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException
	{
		os.writeUTF(m_command);
		os.writeUTF(m_agentID);
		os.writeUTF(m_attribute);
		os.writeUTF(m_value);

		String res = is.readUTF();
		if ("T".equals(res))
		{
			isOKFinished = true;
		}
		else
		{
			m_result = res;
			// A failure is kept both as text in m_result and as an exception in m_lastException.
			m_lastException = new Exception(res);
		}
	}

	/**
	 * Assign values server side
	 */
	public boolean runCommandOnServer(SDataInputStream is, SDataOutputStream os, IAgentCMRepository rep, Map<String, String> labels) throws IOException, InterruptedException
	{
		String result = "";
		
		String agentID = is.readUTF();
		String attribute = is.readUTF();
		String value = is.readUTF();
		
		String attributeResolved = attribute;
		// A name that is not a known attribute is treated as a label and mapped through the labels
		// map. A label with no entry yields null, which produces the unknown-attribute reply.
		if (!AgentCardCM.isKnownAttribute(attributeResolved))
		{
			attributeResolved = labels.get(attributeResolved);
		}
		if (attributeResolved == null)
		{
			result = "Unknown attribute: " + attribute;
		}
		else
		{
			try
			{
				// The value string is converted before the card is loaded, so a conversion error
				// leaves the repository untouched, and an agent without a card gets a new one.
				Object valueObj = AgentCardCM.getValue(attributeResolved, value);
				
				AgentCardCM acm = rep.getAgentCardCM(agentID);
				if (acm == null)
				{
					acm = new AgentCardCM(agentID);
				}
				acm.add(attributeResolved, valueObj);
				rep.saveAgentCardCM(acm);
				result = "T";
			}
			catch (Throwable e)
			{
				result = "Error setting attribute " + attribute + ": for agentID=" + agentID + " " + e.getMessage();
			}
		}
		os.writeUTF(result);
		// The returned flag matches what the client sees: true exactly when "T" was written.
		return "T".equals(result);
	}

}
