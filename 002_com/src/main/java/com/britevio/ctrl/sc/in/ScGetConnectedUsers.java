/*
 * Asks the server which logins have a session. The command goes out, and one joined string and a
 * status come back; the string becomes the result list and the status decides success.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the logins that have a session on the server. The server joins them with '\u25ba'.
 */
public class ScGetConnectedUsers extends ServerClient {

	public ScGetConnectedUsers(IServerAuth auth) {
		super(auth);
		setCommand("GET_CONNECTED_USERS");
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<String> getResultObject() {
		return (List<String>) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		String users = is.readUTF();
		// Quoting the separator with \Q..\E makes split match it literally. An empty reply yields
		// a list holding one empty string, and copying into an ArrayList gives callers a resizable
		// list.
		m_result = new ArrayList<String>(Arrays.asList(users.split("\\Q\u25ba\\E")));
		if (T.equals(is.readUTF())) {
			isOKFinished = true;
		}
	}
}
