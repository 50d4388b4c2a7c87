/*
 * Wraps a User as a tree node whose name has the form "last first (login)"; for example, last "L",
 * first "F" and login "u" give "L F (u)". That display name alone drives equality and hashing.
 */
package com.britevio.boom.authentication;

import com.britevio.boom.engine.BMUI;
import com.britevio.shared.utils.ITreeObject;

public class UserTreeObject implements ITreeObject {
	public com.britevio.shared.User m_user = null;
	public String m_displayName = null;
	
	public UserTreeObject(com.britevio.shared.User user){
		m_user = user;
		// A null last name throws in the StringBuilder constructor, while a null first name or
		// login is appended as the text null.
		StringBuilder sb = new StringBuilder(user.m_lastName);
		sb.append(' ').append(user.m_firstName).append(" (").append(user.m_loginName).append(')');
		m_displayName = sb.toString();
	}
	
	public String getName() {
		return m_displayName;
	}
	
	public Object getObject() {
		// Returns this wrapper, not the user; getUserObject gives the user.
		return this;
	}
	
	public com.britevio.shared.User getUserObject() {
		return m_user;
	}
	
	public String getType() {
		return BMUI.type_user;
	}
	
	/**
	 * Renaming changes equals and hashCode, so an instance renamed while held in a hash-based
	 * collection can no longer be found there.
	 */
	public void setName(String name) {
		m_displayName = name;
	}
	
	/**
	 * Both setters ignore their argument.
	 */
	public void setType(String type) {}
	public void setObject(Object obj) {}

	public String getComparableName() {
		return this.getName();
	}
    
    /**
     * The OID is only stored and plays no part in equality.
     */
    private String oid = null;
    public String getOID(){
    	return oid;
    }
    public void setOID(String oid){
    	this.oid = oid;
    }

    @Override
	public boolean equals(Object obj){
    	if (obj == null || !(obj instanceof UserTreeObject)) return false;
    	UserTreeObject uto = (UserTreeObject)obj;
    	// Two wrappers with the same last name, first name and login compare equal even if they
    	// hold different User objects.
    	return m_displayName == null ? uto.m_displayName == null : m_displayName.equals(uto.m_displayName);
    }
    
    public int hashCode(){
    	return m_displayName == null ? 0 : m_displayName.hashCode();
    }
	
}
