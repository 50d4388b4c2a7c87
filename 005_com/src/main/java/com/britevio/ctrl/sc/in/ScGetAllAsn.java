/*
 * Fetches every assignment from the server in one request. Each record is preceded by a true flag,
 * the list ends with false, and a status string follows. The list becomes the result only when
 * that status is "T".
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

public class ScGetAllAsn extends ServerClient {

	public ScGetAllAsn(IServerAuth auth, ICmdPostProcess pp) {
		super(auth);
		setCommand("GET_ALL_ASSIGNMENTS");
		if (pp != null) {
			// The post-process hook is optional; a null hook simply registers nothing.
			addCmdPostProcess(pp);
		}
	}
	
	@Override
	public List<Assignment> getResultObject() {
		return (List<Assignment>)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		List<Assignment> result = new LinkedList<Assignment>();
        int c = 0;
		while (is.readBoolean()) {
			Assignment asn = new Assignment();
			asn.read(is);
			result.add(asn);
            c++;
		}
		String status = is.readUTF();
		// When the status is not "T" the collected list is dropped and m_result keeps whatever it
		// held before.
		if  ("T".equals(status)) {
			isOKFinished = true;
			m_result = result;
		    RTLogger.print(5, "Assignments count: "+ c);
		} 
	}

}
