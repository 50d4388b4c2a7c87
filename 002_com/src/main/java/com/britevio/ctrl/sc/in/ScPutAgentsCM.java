/*
 * Uploads a list of agent cards, each an ID with named attributes, from the client and rebuilds
 * them on the server. runCommand sends the command, waits for a "T" reply, then streams the cards.
 * runCommandOnServer reads the same flagged stream back into new cards.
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
import java.util.List;
import java.util.Map;

public class ScPutAgentsCM extends ServerClient {

    List<AgentCardCM> m_agentsCM;

    public ScPutAgentsCM(IServerAuth auth, List<AgentCardCM> agentsCM) {
	super(auth);
	setCommand("PUT_AGENTS_CM");
	this.m_agentsCM = agentsCM;
    }

    @Override
    protected void runCommand(SDataInputStream is, SDataOutputStream os)
	    throws IOException, InterruptedException {
	// With a null list nothing at all is written, not even the command.
	if (m_agentsCM != null) {
	    os.writeUTF(m_command);
 	    String error = is.readUTF();
 	    if (!"T".equals(error)) {
 		m_result = null;
 		m_lastException = new RuntimeException(error);
 		isOKFinished = false;
 	    }
 	    else
 	    {
 		for (AgentCardCM cardCM : m_agentsCM) {
		    os.writeBoolean(true);
		    os.writeUTF(cardCM.getID());
		    for (Map.Entry<String, Object> attribute : cardCM.getAttributes().entrySet()) {
			// Null attribute values are skipped; the others are sent in string form, for example
			// an Integer 5 as "5".
			if (attribute.getValue() != null) {
			    os.writeBoolean(true);
			    os.writeUTF(attribute.getKey());
			    os.writeUTF(""+attribute.getValue());
			}
		    }
		    // A false ends this card's attributes, and the false after the loop ends the card
		    // list, matching the two nested loops of runCommandOnServer.
		    os.writeBoolean(false);
 		}
 		os.writeBoolean(false);
 		isOKFinished = true;
 	    }
	}
	
    }
    
    public List<AgentCardCM> runCommandOnServer(SDataInputStream is) throws IOException {
	List<AgentCardCM> acms = new ArrayList<>();

	while (is.readBoolean()) {
	    String id = is.readUTF();
	    AgentCardCM acm = new AgentCardCM(id);
	    while (is.readBoolean()) {
		String fieldName = is.readUTF();
		String value = is.readUTF();
		try {
		    // A value that AgentCardCM.getValue cannot convert is logged and dropped, while the
		    // card itself is still added with its other fields.
		    acm.add(fieldName, AgentCardCM.getValue(fieldName, value));
		} catch (Exception e) {
		    RTLogger.print(3, "", e);
		}
	    }
	    acms.add(acm);
	}
	return acms;
    }

}
