/*
 * Reads the server's map from agent field names to display labels. The client sends the command
 * and reads a status string. If the status is "T", it reads field/label pairs, each preceded by a
 * true flag, until a false flag ends the list. runCommandOnServer writes that same pair framing
 * from a map.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ScGetAgentCMLabels extends ServerClient{

	public ScGetAgentCMLabels(IServerAuth serverAuth) {
		super(serverAuth);
		setCommand("GET_AGENT_CM_LABELS");
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String,String> getResultObject() {
		return (Map<String,String>) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		// The map starts empty so that pairs read below can be added in arrival order. On a
		// non-"T" status it is replaced by null.
		m_result = new LinkedHashMap<String,String>();
		
		os.writeUTF(m_command);
		
		// here we handle data, that we received from the server
		String error = is.readUTF();
		if (!"T".equals(error)) {
			m_result = null;
			m_lastException = new RuntimeException(error);
			isOKFinished = false;
		}
		else {
			while (is.readBoolean()) {
				String field = is.readUTF();
				String label = is.readUTF();
				
				((Map<String,String>) m_result).put(field, label);
			}
			
			isOKFinished = true; //success
		}
	}

	/**
	 * Writes only the flagged pairs and the closing false. The status string that the client reads
	 * first is not written here.
	 */
	public void runCommandOnServer(SDataOutputStream os, Map<String,String> labels) throws IOException {
		Iterator<Map.Entry<String,String>> it = labels.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String,String> en = it.next();
			os.writeBoolean(true);
			os.writeUTF(en.getKey());
			os.writeUTF(en.getValue());
		}
		os.writeBoolean(false);
	}

}
