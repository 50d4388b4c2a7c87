/*
 * Fetches the server's queue of pending commands. Each entry is sent as a command string, an
 * action and a counted list of parameters, and a status string follows the last entry. The list is
 * stored as the result even when the status is not "T"; only the success flag depends on the
 * status.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.CMD;
import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class ScGetPending extends ServerClient {

	
	public ScGetPending(IServerAuth auth) {
		super(auth);
		setCommand("GETPENDING");
	}
	
	@Override
	public List<CMD> getResultObject() {
		return (List<CMD>)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {

	    List<CMD> result = new LinkedList<CMD>();
	    os.writeUTF(m_command);
	    int size = is.readInt();
	    for (int i=0; i<size; i++) {
	    	String commandToProcess =  is.readUTF();
	    	String actionToProcess =  is.readUTF();
	    	// An empty action arrives as "" on the wire and is turned into null.
	    	if (actionToProcess.length()==0) actionToProcess = null;

	    	String[] arr =  null;
	    	int paramSize = is.readInt();
	    	// A parameter count of zero or less yields a null array rather than an empty one.
	    	if (paramSize > 0) {
	    		arr = new String[paramSize];
	    		for (int j=0; j<paramSize; j++) {
	    			arr[j] = is.readUTF();
	    		}
	    	}
	    	result.add(new CMD(commandToProcess, actionToProcess, arr));
	    }
	    String res   = is.readUTF();
	    m_result = result;
	    if  (res.equals("T")) {
	    	isOKFinished = true;
	    }
	}

}
