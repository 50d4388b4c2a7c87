/*
 * Carries one user's view of a server policy: access level, the active and enabled flags, who
 * enabled or disabled it, and free key/value options. The template constructor copies the first
 * fields; options are added afterwards with setOption. send and read use the same order: uuid,
 * access, the two flags, enabledBy, disabledBy, then the option count and its key/value pairs. A
 * change to one of them must be made to the other as well.
 */
package com.britevio.shared.ext;

import com.britevio.shared.IODataStream;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * State of a server policy as one user sees it, sent to the console beside the policy. The access
 * levels rise from ACCESS_INVISIBLE to ACCESS_EDIT_DELETE, each allowing what the lower ones do.
 */
public class ServerPolicyStatus implements IODataStream {

	public static final int ACCESS_INVISIBLE = 0;
	public static final int ACCESS_READONLY = 1;
	public static final int ACCESS_ENABLE_DISABLE = 2;
	public static final int ACCESS_EDIT_DELETE = 3;

	public String m_uuid = null;
	public int m_access = ACCESS_INVISIBLE;
	public boolean m_active = false;
	public boolean m_enabled = false;
	public String m_enabledBy = "";
	public String m_disabledBy = "";
	/**
	 * A LinkedHashMap keeps the options in the order they were set, and that is the order send
	 * writes them.
	 */
	protected Map<String,String> m_options = new LinkedHashMap<String,String>();

	public ServerPolicyStatus() {
	}

	public ServerPolicyStatus(ServerPolicyTemplate sp, int access) {
		m_uuid = sp.getID();
		m_access = access;
		m_active = sp.isActive();
		m_enabled = sp.isEnabled();
		m_enabledBy = sp.getEnabledBy();
		m_disabledBy = sp.getDisabledBy();
	}

	public String getID() {
		return m_uuid;
	}

	public void setOption(String key, String value) {
		m_options.put(key, value);
	}

	public String getOption(String key) {
		return m_options.get(key);
	}

	@Override
	public Object read(SDataInputStream is) throws IOException {
		m_uuid = is.readUTF();
		m_access = is.readInt();
		m_active = is.readBoolean();
		m_enabled = is.readBoolean();
		m_enabledBy = is.readUTF();
		m_disabledBy = is.readUTF();
		// Clearing first means a reused object holds only the options just read.
		m_options.clear();
		int count = is.readInt();
		for (int i = 0; i < count; i++) {
			String key = is.readUTF();
			m_options.put(key, is.readUTF());
		}
		return this;
	}

	@Override
	public void send(SDataOutputStream os) throws IOException {
		os.writeUTF(m_uuid);
		os.writeInt(m_access);
		os.writeBoolean(m_active);
		os.writeBoolean(m_enabled);
		// A null name is written as "", so after a read the field holds "" and not null.
		os.writeUTF(m_enabledBy == null ? "" : m_enabledBy);
		os.writeUTF(m_disabledBy == null ? "" : m_disabledBy);
		// The count goes before the pairs so that read knows how many pairs to take.
		os.writeInt(m_options.size());
		for (Map.Entry<String,String> en : m_options.entrySet()) {
			os.writeUTF(en.getKey());
			// A null option value is written as "" and comes back as "".
			os.writeUTF(en.getValue() == null ? "" : en.getValue());
		}
	}
}
