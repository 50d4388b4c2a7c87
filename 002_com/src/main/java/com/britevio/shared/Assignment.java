package com.britevio.shared;

import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.ITreeObject;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * One policy, package or policy group assigned to an agent or to a node group (OID of 32
 * characters). The lock tells the pending deployment step: 0 deployed, 1 new, 2 redeploy,
 * 3 undeploy, 4 delete; 100 is added while the step runs. Stored as a row of ASSIGNMENTS.
 */
public class Assignment implements ITreeObject, IID, IODataStream {

	public static final String ID = "ID";
	public static final String AGENT_ID = "AGENT_ID";
	public static final String ASSIGNMENT = "ASSIGNMENT";
	public static final String TYPE = "_TYPE";
	public static final String FTIME = "FTIME";
	public static final String UTIME = "UTIME";
	public static final String USER = "USER";
	public static final String LOCK = "_LOCK";

	private String m_id = null;
	private String m_agentID = null;
	private String m_name = null;
	private String m_type = null;
	private long m_ftime = 0;
	private long m_utime = 0;
	private String m_user = null;
	private int m_lock = 0;

	/**
	 * An empty assignment, to be filled by read.
	 */
	public Assignment() {
	}

	/**
	 * A new assignment with a new ID, created now.
	 */
	public static Assignment getInstance(String agentID, String name, String user, String type) {
		Assignment as = new Assignment();
		as.m_id = UUID.randomUUID().toString();
		as.m_agentID = agentID;
		as.m_name = name;
		as.m_user = user;
		as.m_type = type;
		as.m_ftime = System.currentTimeMillis();
		return as;
	}

	/**
	 * Builds an assignment from a row of ASSIGNMENTS; null when the row has no ID.
	 */
	public static Assignment getInstance(Map<String, Object> row) {
		Object id = row.get(ID);
		if (id == null) {
			return null;
		}
		Assignment as = new Assignment();
		as.m_id = id.toString();
		as.m_agentID = (String) row.get(AGENT_ID);
		as.m_name = (String) row.get(ASSIGNMENT);
		as.m_type = (String) row.get(TYPE);
		as.m_user = (String) row.get(USER);
		as.m_ftime = toLong(row.get(FTIME));
		as.m_utime = toLong(row.get(UTIME));
		as.m_lock = (int) toLong(row.get(LOCK));
		return as;
	}

	private static long toLong(Object o) {
		return o instanceof Number ? ((Number) o).longValue() : 0;
	}

	@Override
	public String getID() {
		return m_id;
	}

	public String getAgentID() {
		return m_agentID;
	}

	@Override
	public String getName() {
		return m_name;
	}

	@Override
	public void setName(String name) {
		m_name = name;
	}

	@Override
	public String getType() {
		return m_type;
	}

	@Override
	public void setType(String type) {
		m_type = type;
	}

	public long getFtime() {
		return m_ftime;
	}

	public long getUtime() {
		return m_utime;
	}

	public void setUtime(long utime) {
		m_utime = utime;
	}

	public String getUser() {
		return m_user;
	}

	public void setUser(String user) {
		m_user = user;
	}

	public int getLock() {
		return m_lock;
	}

	public void setLock(int lock) {
		m_lock = lock;
	}

	/**
	 * The OID is the agent or node group the assignment belongs to.
	 */
	@Override
	public String getOID() {
		return m_agentID;
	}

	@Override
	public void setOID(String oid) {
		m_agentID = oid;
	}

	@Override
	public Object getObject() {
		return this;
	}

	/**
	 * The assignment is its own object; nothing else can be set.
	 */
	@Override
	public void setObject(Object object) {
	}

	@Override
	public String getComparableName() {
		return m_name;
	}

	@Override
	public Object read(SDataInputStream dis) throws IOException {
		m_id = dis.readUTF();
		m_agentID = dis.readUTF();
		m_name = dis.readUTF();
		m_type = dis.readUTF();
		m_ftime = dis.readLong();
		m_utime = dis.readLong();
		m_user = dis.readUTF();
		m_lock = dis.readInt();
		return this;
	}

	@Override
	public void send(SDataOutputStream dos) throws IOException {
		dos.writeUTF(m_id);
		dos.writeUTF(nn(m_agentID));
		dos.writeUTF(nn(m_name));
		dos.writeUTF(nn(m_type));
		dos.writeLong(m_ftime);
		dos.writeLong(m_utime);
		dos.writeUTF(nn(m_user));
		dos.writeInt(m_lock);
	}

	private static String nn(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Equal when every field is, so a changed lock or time tells a new state of the same
	 * assignment. The hash uses the ID alone, which never changes.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Assignment)) {
			return false;
		}
		Assignment as = (Assignment) obj;
		return Objects.equals(m_id, as.m_id) && Objects.equals(m_agentID, as.m_agentID)
				&& Objects.equals(m_name, as.m_name) && Objects.equals(m_type, as.m_type)
				&& Objects.equals(m_user, as.m_user) && m_ftime == as.m_ftime
				&& m_utime == as.m_utime && m_lock == as.m_lock;
	}

	@Override
	public int hashCode() {
		return m_id == null ? 0 : m_id.hashCode();
	}

	@Override
	public String toString() {
		return m_name;
	}
}
