package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.ISEventFwdFilter;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the active indications of the server. Only indications that pass every added filter are
 * kept; with no filter, all are kept.
 */
public class ScGetActiveIndications extends ServerClient {

	protected List<ISEventFwdFilter> m_filters = new ArrayList<ISEventFwdFilter>();

	public ScGetActiveIndications(IServerAuth auth, ICmdPostProcess eventProcessor) {
		this(auth, "GETACTIVEMESSAGES_EXT_ZIP", eventProcessor);
	}

	protected ScGetActiveIndications(IServerAuth auth, String command, ICmdPostProcess eventProcessor) {
		super(auth);
		setCommand(command);
		addCmdPostProcess(eventProcessor);
	}

	public void addFilters(List<ISEventFwdFilter> filters) {
		m_filters.addAll(filters);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<SEventFwd> getResultObject() {
		return (List<SEventFwd>)m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		List<SEventFwd> list = new ArrayList<SEventFwd>();
		// Blocks: an int length, then that many bytes of true-prefixed indications ended by
		// false. A length of zero ends the blocks; the status follows.
		int size;
		while ((size = is.readInt()) > 0) {
			byte[] block = new byte[size];
			is.readFully(block);
			SDataInputStream bis = new SDataInputStream(new ByteArrayInputStream(block));
			while (bis.readBoolean()) {
				SEventFwd e = new SEventFwd();
				e.readSv2(bis);
				if (matches(e)) {
					list.add(e);
				}
			}
		}
		m_result = list;
		isOKFinished = T.equals(is.readUTF());
	}

	private boolean matches(SEventFwd e) {
		for (ISEventFwdFilter f : m_filters) {
			if (!f.matches(e)) {
				return false;
			}
		}
		return true;
	}
}
