package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Archives indications on the server (and its slaves).
 *
 * Parameters: the indication IDs
 */
public class ScArchiveIndications extends ServerClient {

	/** IDs sent per request, as one comma separated string. */
	protected static final int MAX_IDS = 10000;

	public ScArchiveIndications(IServerAuth auth, String[] ids) {
		this(auth, "ARCH_MSG", ids);
	}

	protected ScArchiveIndications(IServerAuth auth, String command, String[] ids) {
		super(auth);
		setCommand(command, null, ids);
	}

	@Override
	public String getResultObject() {
		return (String)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		// One request per MAX_IDS IDs; each answers a message and "T" or "F". The first failure
		// stops the rest.
		int i = 0;
		while (i < m_parameters.length) {
			StringBuilder sb = new StringBuilder();
			for (int j = 0; j < MAX_IDS && i < m_parameters.length; j++, i++) {
				if (j > 0) {
					sb.append(',');
				}
				sb.append(m_parameters[i]);
			}
			os.writeUTF(m_command);
			os.writeUTF(sb.toString());
			m_result = is.readUTF();
			String status = is.readUTF();
			isOKFinished = T.equals(status);
			if (!isOKFinished) {
				m_lastException = new Exception((String)m_result);
				break;
			}
		}
	}
}
