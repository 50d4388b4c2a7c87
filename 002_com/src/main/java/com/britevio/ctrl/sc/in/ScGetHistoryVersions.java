/*
 * Requests the stored versions of one policy. The name and type follow the command, and the server
 * answers with a count, that many version strings, then a status.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.VersionComparator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the stored versions of a policy ("mon" or "msg"), sorted. Success needs at least one
 * version.
 */
public class ScGetHistoryVersions extends ServerClient {

	public ScGetHistoryVersions(IServerAuth auth, String policyName, String policyType) {
		super(auth);
		setCommand("GET_VERSIONS", null, new String[] {policyName, policyType});
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<String> getResultObject() {
		return (List<String>) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_parameters[0]);
		os.writeUTF(m_parameters[1]);
		int size = is.readInt();
		List<String> versions = new ArrayList<String>(size);
		for (int i = 0; i < size; i++) {
			versions.add(is.readUTF());
		}
		// The order comes from VersionComparator, not from the order the server sent, and sorting
		// happens before the status is checked.
		Collections.sort(versions, new VersionComparator());
		if (T.equals(is.readUTF())) {
			// A T status with a count of zero still fails. When the status is not T, m_result is
			// not assigned here even though the whole list was read.
			isOKFinished = size > 0;
			m_result = versions;
		}
	}
}
