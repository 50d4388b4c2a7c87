/*
 * Marks a leaf as not yet submitted. clone builds a new instance by hand and copies the link flag
 * and every attribute. The copy gets a new TreeObject with the same name, type and object
 * reference, so the OID is left unset.
 */
package com.britevio.shared.utils;

import java.util.Map;

/**
 * A leaf made on the console that has not been submitted to the server yet.
 */
public class GroupTreeObjectUnsubmitted extends GroupTreeObjectLast {

	public GroupTreeObjectUnsubmitted (ITreeObject object, String link, String icon)
	{super (object, link, icon);}

	@Override
	public boolean isUnsubmitted ()
	{ return true; }

	@Override
	public GroupTreeObjectUnsubmitted clone () throws CloneNotSupportedException {
		ITreeObject old = getTreeObject ();
		// The wrapped object is passed by reference, so the clone and the original point to the
		// same payload. Only the TreeObject around it is new.
		GroupTreeObjectUnsubmitted gtou = new GroupTreeObjectUnsubmitted (new TreeObject (old.getName (), old.getType (), old.getObject ()), m_link, m_icon);
		gtou.m_isLinkOK = m_isLinkOK;
		Map<String, String> attr = getAttributes ();
		// A leaf with no attributes map gets none set on the copy.
		if (attr != null)
			for (Map.Entry<String, String> en : attr.entrySet ()) gtou.setAttribute (en.getKey (), en.getValue ());
		return gtou;
	}
}
