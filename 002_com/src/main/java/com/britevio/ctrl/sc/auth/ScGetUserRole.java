package com.britevio.ctrl.sc.auth;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.UserRole;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Fetches the role of one user. The result is the UserRole, or the server's answer ("F") when the
 * user has no role.
 */
public class ScGetUserRole extends ServerClient {

	public ScGetUserRole(IServerAuth auth, String userName) {
		super(auth);
		setCommand("GET_USERROLE", null, new String[] {userName});
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_parameters[0]);
		String found = is.readUTF();
		if (T.equals(found)) {
			m_result = UserRole.createNewRole().read(is);
		}
		else {
			m_result = found;
		}
		if (T.equals(is.readUTF())) {
			isOKFinished = true;
		}
	}
}
