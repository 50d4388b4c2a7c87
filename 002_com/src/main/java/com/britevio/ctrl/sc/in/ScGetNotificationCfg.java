/*
 * Fetches every notification interface configuration in one request. The reply is a count, that
 * many records each filled by NovelConfig.read, and a status.
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.notify.NovelConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the notification interface configurations of the server.
 */
public class ScGetNotificationCfg extends ServerClient {

	public ScGetNotificationCfg(IServerAuth auth) {
		super(auth);
		setCommand("GET_INOTIFY_LIST");
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<NovelConfig> getResultObject() {
		return (List<NovelConfig>)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		int count = is.readInt();
		List<NovelConfig> list = new ArrayList<NovelConfig>(count);
		for (int i = 0; i < count; i++) {
			// A fresh NovelConfig is needed per entry because read fills the object it is called
			// on. Reusing one would put the same object in the list count times.
			NovelConfig conf = new NovelConfig();
			conf.read(is);
			list.add(conf);
		}
		// Stored before the status check, so the list is kept even when the status is not T.
		m_result = list;
		isOKFinished = T.equals(is.readUTF());
	}
}
