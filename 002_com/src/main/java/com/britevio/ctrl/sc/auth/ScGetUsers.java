/*
 * Sends GET_USERS and reads an int count, that many User records, then a status string. runCommand
 * stores the list in m_result, read back through getResultObject, and sets isOKFinished only when
 * the status is T.
 */
package com.britevio.ctrl.sc.auth;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.User;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists all users: a count, the users, then the status.
 */
public class ScGetUsers extends ServerClient {

	public ScGetUsers(IServerAuth auth) {
		super(auth);
		setCommand("GET_USERS");
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<User> getResultObject() {
		return (List<User>) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		int size = is.readInt();
		List<User> users = new ArrayList<User>(size);
		for (int i = 0; i < size; i++) {
			User u = new User();
			u.read(is);
			users.add(u);
		}
		// The list is kept even when the trailing status is not T.
		m_result = users;
		if (T.equals(is.readUTF())) {
			isOKFinished = true;
		}
	}
}
