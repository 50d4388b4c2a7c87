/*
 * Sends an UNDEPLOY_ALL request carrying a list of agent IDs over the ServerClient connection and
 * keeps the server's one-string reply as the result. runCommand writes the command name, the
 * number of IDs and then each ID, then reads a single UTF string. A reply of "T" marks the command
 * as finished successfully.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.List;

public class ScUndeployAll extends ServerClient {

	private final List<String> agentIDs;

	public ScUndeployAll(IServerAuth auth, List<String> agentIDs) {
		super(auth);
		this.agentIDs = agentIDs;
		setCommand("UNDEPLOY_ALL");
	}

	@Override
	public String getResultObject() {
		return (String) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		// The count goes before the IDs so the receiver knows how many strings to read; e.g.
		// ["a","b"] is sent as 2, "a", "b".
		os.writeInt(agentIDs.size());
		for (int i = 0; i < agentIDs.size(); i++) {
			os.writeUTF(agentIDs.get(i));
		}
		m_result = is.readUTF();
		// Any reply other than "T" is still stored and returned by getResultObject, but
		// isOKFinished is left unchanged.
		if ("T".equals(m_result)) {
			isOKFinished = true;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Adds agentIDs to the superclass hash, matching equals, which compares the same list
		// after super.equals.
		result = prime * result + ((agentIDs == null) ? 0 : agentIDs.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ScUndeployAll other = (ScUndeployAll) obj;
		if (agentIDs == null) {
			if (other.agentIDs != null) {
				return false;
			}
		} else if (!agentIDs.equals(other.agentIDs)) {
			return false;
		}
		return true;
	}

}
