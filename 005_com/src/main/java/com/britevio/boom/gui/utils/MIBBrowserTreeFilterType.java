/*
 * Keeps the tree elements that root.findElementsByType returns for the upper-cased type, plus
 * every ancestor of those elements, so the matches stay reachable. The cache is keyed by path
 * strings, not by objects. It is built on the first select and reused until cleanCache drops it.
 */
package com.britevio.boom.gui.utils;

import com.britevio.shared.utils.GroupTreeObject;

import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

import org.eclipse.jface.viewers.Viewer;

public class MIBBrowserTreeFilterType extends MIBBrowserTreeFilterAbstract {

	private WeakHashMap<String, Object> m_cache = null;
	private String m_type = null;
	
	// ////////////////////////////////////////////////////////////////////////////
	public MIBBrowserTreeFilterType(String type) {
		if (type == null || type.length() <= 0) {
			return;
		}
		m_type = type.toUpperCase();
	}

	// ////////////////////////////////////////////////////////////////////////////
	public WeakHashMap<String, Object> getCache(GroupTreeObject element) {
		if (m_cache == null || m_cache.size() == 0) {
			try {
				GroupTreeObject root = element.getRoot();
				List<GroupTreeObject> allElements = root.findElementsByType(m_type);
				// Sizes the table for about three entries per match before it has to grow.
				m_cache = new WeakHashMap<String, Object>(allElements.size()*3, .9f);
				// Put the root
				m_cache.put(root.getPath(), null);
				// Create the cache around the group for each element that has the specified type
				Iterator<GroupTreeObject> it = allElements.iterator();
				while (it.hasNext()) {
					GroupTreeObject mto = it.next();
					// Add the found element
					addToCache(mto.getPath());
					// Add the parents to make the found element visible
					GroupTreeObject mtoParent = mto.getParent();
					// Stops climbing at the first ancestor that is already cached, because its own
					// ancestors were added along with it. Example: a second sibling stops at the
					// parent the first sibling already added.
					while (mtoParent != null && !m_cache.containsKey(mtoParent.getPath())) {	
						addToCache(mtoParent.getPath());
						mtoParent = mtoParent.getParent();
					}
				}
			} catch (Throwable e) { /**/ }
		}
		return m_cache;
	}

	// ////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		GroupTreeObject gto = (GroupTreeObject)element;
		// Lookup is by path, so any element whose path is cached is kept.
		return getCache(gto).containsKey(gto.getPath());
	}

	// ////////////////////////////////////////////////////////////////////////////
	public void addToCache(String mtoPath) {
		// Only the key's presence matters; the value is always null.
		m_cache.put(mtoPath, null);
	}
	
	// ////////////////////////////////////////////////////////////////////////////
	public void cleanCache() {
		m_cache = null;
	}
	
}
