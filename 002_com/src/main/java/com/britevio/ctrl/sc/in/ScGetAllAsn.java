/*
 * Downloads every assignment from the server as records, each preceded by a true flag, ending with
 * a false flag and a status string. The list is stored, and its size logged, only when the status
 * is "T". An optional post-process task given to the constructor is registered to run after the
 * command.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.log.RTLogger;
import com.britevio.shared.Assignment;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class ScGetAllAsn extends ServerClient{

	public ScGetAllAsn(IServerAuth serverAuth, ICmdPostProcess refreshTask) {
		super(serverAuth);
		setCommand("GET_ALL_ASSIGNMENTS");
		// A null task is simply not registered.
		if (refreshTask != null) addCmdPostProcess(refreshTask);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Assignment> getResultObject() {
		return (List<Assignment>) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {

		os.writeUTF(m_command);
		boolean hasMore = false;
		
		List<Assignment> result = new LinkedList<Assignment>();
		int c = 0;
		// Each true flag precedes one assignment that parses itself from the stream; a false flag
		// ends the list.
		while (hasMore = is.readBoolean()) {
			Assignment asn = new Assignment();
			asn.read(is);
			result.add(asn);
			c++;
		}		
		

		// status
		String status = is.readUTF();
		if ("T".equals(status)) {
			isOKFinished = true;
			m_result = result;
			RTLogger.print(5, "Assignments count: "+c);
		}		
		
	}	
}
