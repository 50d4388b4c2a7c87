/*
 * Tree-node object for an image on a page. It holds the image's name, its URL and the CheckResult
 * that Check.checkURLs stores after fetching it. The type starts as TYPE_IMAGE, which
 * AddTransactionAction compares against when collecting checked items. toString shows only the
 * name.
 */
package com.britevio.boom.emu;

import com.britevio.shared.utils.ITreeObject;

public class Image implements ITreeObject {
	
	private String m_type = null;
	private String m_url = null;
	private String m_name = null; 
	private CheckResult m_result = null;
	
	public static String TYPE_IMAGE = "IMAGE";
	public Image(String name, String url, CheckResult result) {
		this.m_name = name;
		this.m_url = url;
		this.m_result = result;
		this.m_type = TYPE_IMAGE;
	}
	
	
	public String getName() {
		return m_name;
	}
	public String getComparableName() {
		return getName();
	}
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
	/**
	 * Calls to setObject are ignored because getObject returns the image itself.
	 */
	public void setObject(Object obj) {}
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
