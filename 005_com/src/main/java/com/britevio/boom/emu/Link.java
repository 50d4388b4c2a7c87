/*
 * A tree node for a link, holding its name, URL and a CheckResult. The type is set to TYPE_LINK at
 * construction but can be changed later. The name serves as the display string and the comparable
 * name, and the OID is kept separately.
 */
package com.britevio.boom.emu;

import com.britevio.shared.utils.ITreeObject;

public class Link implements ITreeObject {
	
	private String m_type									= null;
	private String m_url									= null;
	private String m_name									= null;
	
	private CheckResult m_result							= null;
	

	public static String TYPE_LINK							= "LINK";
	
	
	public Link(String name, String url, CheckResult result) {
		m_name = name;
		m_url = url;
		m_result = result;
		m_type = Link.TYPE_LINK;
	}
	
	
	public String getName() {
		return m_name;
	}
	
	public String getComparableName() {
		return getName();
	}
	
	/**
	 * The node stands for itself, so setObject ignores its argument.
	 */
	public Object getObject() {
		return this;
	}

	public String getUrl() {
		return m_url;
	}

	public CheckResult getResult() {
		return m_result;
	}
	
	
	public void setName(String name) {
		m_name = name;
	}

	public void setObject(Object object) {
		
	}

	public void setUrl(String url) {
		m_url = url;
	}

	public void setResult(CheckResult result) {
		m_result = result;
	}
	
	public String getType() {
		return m_type;
	}

	public void setType(String type) {
		m_type = type;
	}
	
	public String toString() {
		return getName();
	}


	private String oid = null;
	
	public String getOID() {
		return oid;
	}

	public void setOID(String oid) {
		this.oid = oid;
	}
}
