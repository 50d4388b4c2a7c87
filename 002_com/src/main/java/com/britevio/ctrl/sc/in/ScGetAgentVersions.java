/*
 * Retrieves agent versions as one "|"-separated string, followed by a status. When the status is
 * "T", each token is split into an ID and a version and stored in a map. Any other status leaves
 * the result unset and success false.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class ScGetAgentVersions extends ServerClient{

	public ScGetAgentVersions(IServerAuth serverAuth) {
		super(serverAuth);
		setCommand("GET_AGENT_VERSIONS");
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, String> getResultObject() {
		return (Map<String, String>)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		// send our command to the server
		os.writeUTF(m_command);
		
		// conversation
		String versions = is.readUTF();
		// receive status back from the server regarding the methods completion
		if ("T".equals( is.readUTF() ) ) {
			StringTokenizer st = new StringTokenizer(versions, "|");
			Map<String, String> verMap = new HashMap<String, String>() ; 
			while (st.hasMoreTokens()) {
				String idplusver = st.nextToken();
				// Each token must have at least one character after the 36-character ID; shorter
				// tokens are dropped. For example, a 40-character token yields a 36-character ID
				// and a 4-character version.
				if (idplusver.length() < 37)
						continue; //invalid syntax
					
				String id = idplusver.substring(0, 36);
				// interning lets agents with the same version share one String instance.
				String ver = idplusver.substring(36).intern();
				verMap.put(id, ver);
			}
			
			m_result = verMap;
			isOKFinished = true;
		}
	}

}
