/*
 * Leaf node of the group tree: it refuses children, reports no elements and is not a group, and
 * may carry a link path that each setter passes through getCanonicalVersion, plus a separate
 * link-OK flag.
 */
package com.britevio.shared.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class GroupTreeObjectLast extends GroupTreeObject {
	protected String m_link = null;
	protected boolean m_isLinkOK = true;
	
	public GroupTreeObjectLast (String name, String type)
	{super (name, type);}
	
	/**
	 * Builds a childless leaf with empty element list and map; a null link leaves it no link, and
	 * a non-null icon is interned.
	 */
	public GroupTreeObjectLast (ITreeObject object, String link, String icon) {
		super (object);
		elements = new ArrayList<GroupTreeObject> (0);
		m_map = new HashMap<String, GroupTreeObject> (0, (float) 0.99);
		if (link != null) m_link = getCanonicalVersion (link);
		if (icon != null) m_icon = icon.intern (); 
	}
	
	public boolean isLinkOK ()
	{ return m_isLinkOK; }
	
	public void setLinkOK (boolean isOK)
	{ m_isLinkOK = isOK; }
	
	public boolean isItLink () {
		if (m_link != null) return true;
		else return false;
	}
	
	public String getLinkedPath ()
	{ return m_link; }
	
	public void setLinkedPath (String path)
	{ m_link = getCanonicalVersion (path); }
	
	@Override
	public void addElement (GroupTreeObject obj) 
	{throw new RuntimeException ("Can't add object to a GroupTreeObjectLast");}
	
	@Override
	public Boolean hasElements ()
	{ return false; }
	
	/**
	 * m_isLinkOK is not compared, and any Throwable raised while comparing yields false.
	 */
	@Override
	public boolean equals (Object arg0) {
		if (arg0 != null && super.equals (arg0)) {
			if (arg0 instanceof GroupTreeObjectLast) {
				try {
					GroupTreeObjectLast gtol = (GroupTreeObjectLast) arg0;
					if (!Objects.equals (m_obj, gtol.m_obj) ||
							!Objects.equals (m_link, gtol.m_link) ||
							!Objects.equals (m_icon, gtol.m_icon)) return false;
					else return true;
				}
				catch (Throwable e) {return false;}
			}
		}
		return false;
	}
	
	/**
	 * Builds a new leaf from a fresh TreeObject, then copies the link-OK flag and every attribute.
	 */
	@Override
	public GroupTreeObjectLast clone () throws CloneNotSupportedException {
		ITreeObject old = getTreeObject ();
		GroupTreeObjectLast gtol = new GroupTreeObjectLast (new TreeObject (old.getName (), old.getType (), old.getObject ()), m_link, m_icon);
		gtol.m_isLinkOK = m_isLinkOK;
		Map<String, String> attr = getAttributes ();
		if (attr != null)
			for (Map.Entry<String, String> en : attr.entrySet ()) gtol.setAttribute (en.getKey (), en.getValue ());
		return gtol;
	}

	/**
	 * Matches equals, since equal objects must already pass super.equals.
	 */
	@Override
	public int hashCode() {
		return super.hashCode ();
	}

	@Override
	public boolean isGroup() {
		return false;
	}

	@Override
	public boolean isUnsubmitted() {
		return false;
	}
}
