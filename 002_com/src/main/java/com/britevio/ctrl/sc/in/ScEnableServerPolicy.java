package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.List;

/**
 * Enables or disables outage policies.
 *
 * Parameters:
 * 1 (m_action) : "true" to enable, "false" to disable
 * 2 : the policy IDs
 */
public class ScEnableServerPolicy extends ServerClient {

	/** "" lets the server name the logged in user. */
	protected String m_byWhom;

	/** Post action on disabling; 0 or less runs the policy's own. */
	protected int m_overridePostAction;

	public ScEnableServerPolicy(IServerAuth auth, List<String> ids, boolean enable, String byWhom) {
		this(auth, ids, enable, byWhom, 0);
	}

	public ScEnableServerPolicy(IServerAuth auth, List<String> ids, boolean enable, String byWhom, int overridePostAction) {
		this(auth, "ENABLE_SERVER_POLICIES", ids, enable, byWhom, overridePostAction);
	}

	protected ScEnableServerPolicy(IServerAuth auth, String command, List<String> ids, boolean enable, String byWhom, int overridePostAction) {
		super(auth);
		setCommand(command, "" + enable, ids.toArray(new String[0]));
		m_byWhom = byWhom == null ? "" : byWhom;
		m_overridePostAction = overridePostAction;
	}

	@Override
	public String getResultObject() {
		return (String)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeBoolean(Boolean.parseBoolean(m_action));
		os.writeUTF(m_byWhom);
		os.writeInt(m_overridePostAction);
		// each ID is announced by true, a false ends the list
		for (String id : m_parameters) {
			os.writeBoolean(true);
			os.writeUTF(id);
		}
		os.writeBoolean(false);
		// "T" or the server's error text
		m_result = is.readUTF();
		if (T.equals(m_result)) {
			isOKFinished = true;
		}
		else {
			m_lastException = new Exception((String)m_result);
		}
	}
}
