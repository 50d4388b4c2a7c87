/*
 * Adds a name and a description to ServerPolicyTemplate. equals requires both to match plus the
 * superclass equality, while hashCode uses the name alone, which stays consistent because equal
 * objects share a name. read and send put name then description after the superclass fields.
 */
package com.britevio.shared.ext;

import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

public class OutagePolicy extends ServerPolicyTemplate {
	
	protected String m_name;
	protected String m_description = "";

	public OutagePolicy(String uuid, String name) {
		super();
		this.m_UUID = uuid;
		this.m_name = name;
	}
	
	public String getName() {
		return m_name;
	}
	
	public void setName(String name) {
		m_name = name;
	}
	
	public String getDescription() {
		return m_description;
	}
	
	public void setDescription(String description) {
		m_description = description;
	}
	
	@Override
	public int hashCode() {
		return m_name == null ? 0 : m_name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		boolean ie = false;
		if(obj instanceof OutagePolicy) {
			OutagePolicy sp = (OutagePolicy)obj;
			if ((m_name == sp.m_name || ((m_name != null) && m_name.equals(sp.m_name)))
				&& (m_description == sp.m_description || ((m_description != null) && m_description.equals(sp.m_description))))
				ie = super.equals(sp);
		}
		return ie;
	}

	@Override
	public String toString() {
		return getName();
	}
	
	/**
	 * Only the fields listed are copied; UUID, enabled/active state, owner and listeners stay as
	 * they were. The filter list is emptied and refilled with the same filter objects as sp's.
	 */
	public void updateFrom(OutagePolicy sp) {
		m_name = sp.m_name;
		m_description = sp.m_description;
		m_action = sp.m_action;
		m_expectedDuration = sp.m_expectedDuration;
		m_filters.clear();
		m_filters.addAll(sp.m_filters);
		m_postAction = sp.m_postAction;
		m_timeInterval = sp.m_timeInterval;
	}
	
	@Override
	public Object read(SDataInputStream is) throws IOException {
		super.read(is);
		m_name = is.readUTF();
		m_description = is.readUTF();
		return this;
	}

	@Override
	public void send(SDataOutputStream os) throws IOException {
		super.send(os);
		os.writeUTF(m_name);
		os.writeUTF(m_description);
	}
}
