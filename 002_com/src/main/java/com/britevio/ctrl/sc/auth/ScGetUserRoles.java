/*
 * Sends GET_USERROLES and reads an int count, that many roles built with UserRole.createNewRole
 * and filled by read, then a status string. getResultObject returns the list that runCommand
 * leaves in m_result; isOKFinished is set only when the status equals T.
 */
package com.britevio.ctrl.sc.auth;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.UserRole;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user roles the logged-in user may see: a count, the roles, then the status.
 */
public class ScGetUserRoles extends ServerClient {

	public ScGetUserRoles(IServerAuth auth) {
		super(auth);
		setCommand("GET_USERROLES");
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<UserRole> getResultObject() {
		return (List<UserRole>) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		// The count both sizes the list and bounds the loop, so a count of zero gives an empty
		// list followed directly by the status.
		int size = is.readInt();
		List<UserRole> roles = new ArrayList<UserRole>(size);
		for (int i = 0; i < size; i++) {
			UserRole role = UserRole.createNewRole();
			role.read(is);
			roles.add(role);
		}
		m_result = roles;
		if (T.equals(is.readUTF())) {
			isOKFinished = true;
		}
	}
}
