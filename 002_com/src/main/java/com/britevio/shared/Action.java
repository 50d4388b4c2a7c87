package com.britevio.shared;

import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

/**
 * A predefined command run on agents or, as a server action, on the server. Actions are stored as
 * property sets in the action group files (*.act.xml) and sent over the data streams field by
 * field.
 */
public class Action implements IODataStream {

	public static final String ID = "ID";
	public static final String LABEL = "LABEL";
	public static final String CALL = "CALL";
	public static final String CALLTYPE = "CALLTYPE";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String HELP = "HELP";
	public static final String OPTIONAL = "OPTIONAL";
	public static final String OPTIONAL_PARAMETERS = "OPTIONAL_PARAMETERS";
	public static final String SERVER_ACTION = "SERVER_ACTION";
	public static final String TIMEOUT = "TIMEOUT";

	public static final int DEFAULT_TIMEOUT_SECONDS = 120;

	public String m_ID = null;
	public String m_label = "";
	public String m_call = "";
	public String m_calltype = "";
	public String m_description = "";
	public String m_help = "";
	public boolean m_optional = false;
	public String m_optional_parameters = "";
	public boolean m_serverAction = false;
	public int m_timeoutSeconds = DEFAULT_TIMEOUT_SECONDS;

	private Action() {
	}

	/**
	 * Missing keys keep the defaults; an action without ID gets a new one. A timeout that is not a
	 * number keeps the default.
	 */
	public Action(Properties p) {
		m_ID = p.getProperty(ID);
		if (m_ID == null || m_ID.length() == 0) {
			m_ID = UUID.randomUUID().toString();
		}
		m_label = p.getProperty(LABEL, m_label);
		m_call = p.getProperty(CALL, m_call);
		m_calltype = p.getProperty(CALLTYPE, m_calltype);
		m_description = p.getProperty(DESCRIPTION, m_description);
		m_help = p.getProperty(HELP, m_help);
		m_optional = Boolean.parseBoolean(p.getProperty(OPTIONAL));
		m_optional_parameters = p.getProperty(OPTIONAL_PARAMETERS, m_optional_parameters);
		m_serverAction = Boolean.parseBoolean(p.getProperty(SERVER_ACTION));
		try {
			m_timeoutSeconds = Integer.parseInt(p.getProperty(TIMEOUT, "" + DEFAULT_TIMEOUT_SECONDS).trim());
		} catch (NumberFormatException e) {
		}
	}

	/**
	 * A new action with a new ID, to be filled by the editor or by read.
	 */
	public static Action getNew() {
		Action a = new Action();
		a.m_ID = UUID.randomUUID().toString();
		a.m_label = "New Action";
		return a;
	}

	public Properties getProperties() {
		Properties p = new Properties();
		p.setProperty(ID, m_ID);
		p.setProperty(LABEL, nn(m_label));
		p.setProperty(CALL, nn(m_call));
		p.setProperty(CALLTYPE, nn(m_calltype));
		p.setProperty(DESCRIPTION, nn(m_description));
		p.setProperty(HELP, nn(m_help));
		p.setProperty(OPTIONAL, "" + m_optional);
		p.setProperty(OPTIONAL_PARAMETERS, nn(m_optional_parameters));
		p.setProperty(SERVER_ACTION, "" + m_serverAction);
		p.setProperty(TIMEOUT, "" + m_timeoutSeconds);
		return p;
	}

	private static String nn(String s) {
		return s == null ? "" : s;
	}

	/**
	 * A copy with the same settings and a new ID, to be saved as another action.
	 */
	@Override
	public Action clone() {
		Action a = new Action(getProperties());
		a.m_ID = UUID.randomUUID().toString();
		return a;
	}

	@Override
	public Object read(SDataInputStream dis) throws IOException {
		m_ID = dis.readUTF();
		m_label = dis.readUTF();
		m_call = dis.readUTF();
		m_calltype = dis.readUTF();
		m_description = dis.readUTF();
		m_help = dis.readUTF();
		m_optional = dis.readBoolean();
		m_optional_parameters = dis.readUTF();
		m_serverAction = dis.readBoolean();
		m_timeoutSeconds = dis.readInt();
		return this;
	}

	@Override
	public void send(SDataOutputStream dos) throws IOException {
		dos.writeUTF(m_ID);
		dos.writeUTF(nn(m_label));
		dos.writeUTF(nn(m_call));
		dos.writeUTF(nn(m_calltype));
		dos.writeUTF(nn(m_description));
		dos.writeUTF(nn(m_help));
		dos.writeBoolean(m_optional);
		dos.writeUTF(nn(m_optional_parameters));
		dos.writeBoolean(m_serverAction);
		dos.writeInt(m_timeoutSeconds);
	}

	@Override
	public String toString() {
		return m_label;
	}
}
