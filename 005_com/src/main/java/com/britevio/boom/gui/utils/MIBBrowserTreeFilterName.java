/*
 * Filters a tree so that an element is kept when its label contains the search text, or when its
 * path contains the text turned into a slash path for digit-and-dot input. On the first select,
 * the whole tree under the element's root is scanned. That scan builds a weak-keyed set of visible
 * nodes: each match, all its descendants and all its ancestors. Later calls only look elements up
 * in that set, until cleanCache forces a rescan.
 */
package com.britevio.boom.gui.utils;

import com.britevio.boom.snmp.MibTreeObject;
import com.britevio.shared.utils.GroupTreeObject;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.Viewer;

public class MIBBrowserTreeFilterName extends MIBBrowserTreeFilterAbstract {

	WeakHashMap<GroupTreeObject, Object> m_cache = null;
	List<GroupTreeObject> m_elements = new LinkedList<GroupTreeObject>();
	String m_text = null;
	String m_path = null;
	
	// ////////////////////////////////////////////////////////////////////////////
	public MIBBrowserTreeFilterName(String text) {
		if (text == null || text.length() <= 0) {
			return;
		}
		// A single string was entered which contains numbers only e.g '1.3.6.1' 
		m_text = text.toLowerCase();
		if (Pattern.matches("[\\.0-9]+", m_text)) {
			m_path = m_text.trim();
			if (!m_path.startsWith(".")) {
				m_path = "."+m_path;
			}
			m_path = m_path.replace('.', '/');
		}
	}
	
	// ////////////////////////////////////////////////////////////////////////////
	public WeakHashMap<GroupTreeObject, Object> getCache(GroupTreeObject element) {
		// The root is stored first, so after a build the cache is empty only if weakly held keys
		// have been collected.
		if (m_cache == null || m_cache.size() == 0) {
			try {
				m_cache = new WeakHashMap<GroupTreeObject, Object>();
				m_elements.clear();
				GroupTreeObject root = element.getRoot();
				// Put the root
				m_cache.put(root, null);
				// Create the cache around the group
				Iterator<GroupTreeObject> it = root.getAllElements().iterator();
				while (it.hasNext()) {
					GroupTreeObject mto = it.next();
					String label2 = mto.getName().toLowerCase();
					if (mto instanceof MibTreeObject) {
						// MibTreeObject elements are matched on getLabel2 instead of their name.
						label2 = ((MibTreeObject)mto).getLabel2().toLowerCase();
					}
					// && binds tighter than ||, so this reads: label match, or (a path was set and
					// the path contains it).
					if (label2.contains(m_text) || 
						m_path != null && mto.getPath().contains(m_path))
					{
						addToCache(mto);
						m_elements.add(mto);
						// Add the children of the found element (when it is selected)
						Iterator<GroupTreeObject> it2 = mto.getAllElements().iterator();
						while (it2.hasNext()) {
							GroupTreeObject gto = it2.next();
							addToCache(gto);
						}
						// Add the parents to make the found element visible
						while (mto.getParent() != null) {	
							addToCache(mto.getParent());
							mto = mto.getParent();
						}
					}
				}
			} catch (Throwable e) { /**/ }
		}
		return m_cache;
	}

	// ////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// NOTE: considering the cache populated by the first element in the tree
		return getCache((GroupTreeObject)element).containsKey(element);
	}
	
	// ////////////////////////////////////////////////////////////////////////////
	public void addToCache(GroupTreeObject mto) {
		// Keeps an existing value, such as the root's null.
		if (!m_cache.containsKey(mto)) {
			m_cache.put(mto, "");
		}
	}
	
	// ////////////////////////////////////////////////////////////////////////////
	public List<GroupTreeObject> getFilteredElements() {
		// Holds only the direct matches from the latest build, in scan order; the list is cleared
		// when a rebuild starts.
		return m_elements;
	}
	
	// ////////////////////////////////////////////////////////////////////////////
	public void cleanCache() {
		m_cache = null;
	}
	
}
