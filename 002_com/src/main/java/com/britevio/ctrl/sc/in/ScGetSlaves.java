package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.BM;
import com.britevio.shared.ext.SSCLite;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the slave servers of the server, in the server's order. The port is not sent, so each
 * entry carries the default client port.
 */
public class ScGetSlaves extends ServerClient {

	public ScGetSlaves(IServerAuth auth) {
		super(auth);
		setCommand("GET_SLAVES");
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<SSCLite> getResultObject() {
		return (List<SSCLite>)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		// Each entry is announced by true: host name, user, scenario. A false ends the list.
		List<SSCLite> list = new ArrayList<SSCLite>();
		while (is.readBoolean()) {
			String hostname = is.readUTF();
			String user = is.readUTF();
			int scenario = is.readInt();
			list.add(new SSCLite(hostname, BM.CLIENT_PORT, user, scenario));
		}
		m_result = list;
		isOKFinished = true;
	}
}
