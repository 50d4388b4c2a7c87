/*
 * Asks the server to run an action on the given nodes under a correlation UUID and a timeout in
 * seconds. The server's first reply becomes the result text, and a second reply of "T" marks
 * success.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.UUID;

public class ScRemoteAction extends ServerClient {

	String m_uuid = null;
	String m_nodes = null;
	int m_timeoutSec = 300;
	

    public ScRemoteAction(IServerAuth auth, String uuid, String action, String nodes, int timeoutSeconds) {
        super(auth);
        setCommand("ACTION");
        // A null or malformed UUID is replaced by a freshly generated random one, so the server
        // always receives a parseable UUID.
        m_uuid = uuid==null?"":uuid;
		try {
			// check if uuid is valid
			UUID.fromString(m_uuid);
		} catch (IllegalArgumentException e) {
			// generate valid uuid
			m_uuid = UUID.randomUUID().toString();
		}
        m_action = action;
        m_nodes = nodes;
        m_timeoutSec = timeoutSeconds;
        // The value passed to setTimeout is 1500 times the seconds value, e.g. 300 gives 450000.
        setTimeout(m_timeoutSec*1500);
    }
	
    
    @Override
	public String getResultObject() {
		return (String)m_result;
	}

    
    @Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
        os.writeUTF(m_command);
        os.writeUTF(m_uuid);
        os.writeUTF(m_action);
        os.writeUTF(m_nodes);
        // Only the seconds value goes over the wire; the factor of 1500 is applied only locally.
        os.writeInt(m_timeoutSec);
        
        m_result = is.readUTF();

        String confirmation = is.readUTF();
		if  ("T".equals(confirmation)) {
			isOKFinished = true;
		} 
	}
	
}
