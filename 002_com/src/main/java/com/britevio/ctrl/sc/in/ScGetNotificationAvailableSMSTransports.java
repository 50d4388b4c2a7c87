/*
 * Requests the SMS transport names. After the command, the server sends a count, that many names,
 * and a status.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the SMS transports the server's notification interfaces can use.
 */
public class ScGetNotificationAvailableSMSTransports extends ServerClient {

	public ScGetNotificationAvailableSMSTransports(IServerAuth auth) {
		super(auth);
		setCommand("GET_SMS_TRANSPORTS");
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<String> getResultObject() {
		return (List<String>)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		// The count sizes the list up front; with zero, the loop is skipped and the status is read
		// next.
		int count = is.readInt();
		List<String> list = new ArrayList<String>(count);
		for (int i = 0; i < count; i++) {
			list.add(is.readUTF());
		}
		// The list is stored whatever the status says, so a call that ends with isOKFinished false
		// can still carry the names it read.
		m_result = list;
		isOKFinished = T.equals(is.readUTF());
	}
}
