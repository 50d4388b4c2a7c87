/*
 * Filters a tree of group objects by text. A leaf is kept when its tree object's comparable name,
 * lower-cased, contains the single filter text or any entry of the text list. A folder is kept
 * when its parent is the node named "root", or when select, called recursively on its children,
 * keeps one of them. Matched leaves are added to a list and kept folders to a weak-keyed cache,
 * both exposed by the getters; nothing here clears either, so they grow across calls.
 */
package com.britevio.boom.gui.utils;

import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.ITreeObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
* PolicyTreeFilter
*/
public class PolicyTreeFilter extends ViewerFilter {
    private String                  m_text      = null;
    private List<String>            m_textList  = null;
    List<GroupTreeObject>           m_elements  = null;
    WeakHashMap<GroupTreeObject, Object>   m_cache     = new WeakHashMap<GroupTreeObject, Object>();

    public PolicyTreeFilter(String text) {
        m_elements = new ArrayList<GroupTreeObject>();
        
        if ((text != null) && (text.length() > 0)) {
            // Lower-cased once here, so each leaf comparison only has to lower the name.
            m_text = text.toLowerCase();
        }
    }

    public PolicyTreeFilter(List<String> textList) {
        m_elements = new ArrayList<GroupTreeObject>();
        
        if (textList != null) {
            m_textList = textList;
        }
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        if ((m_text == null) && (m_textList == null)) { // empty filter, show all table rows
            return true; // select ALL
        }

        // leaf
        if (element instanceof GroupTreeObjectLast) {
            GroupTreeObjectLast gtol    = (GroupTreeObjectLast)element;
            ITreeObject ito             = gtol.getTreeObject();

            if (ito == null) {
                return false;
            }

            if (m_text != null) {
                if (ito.getComparableName().toLowerCase().contains(m_text)) {
                    m_elements.add(gtol);
                    // parent will be included!
                    return true;
                }
            } else if (m_textList != null) {
                // Entries are compared as given against the lower-cased name, so they are expected
                // in lower case; the first entry that matches decides.
                for (int i=0; i < m_textList.size(); i++) {
                    String agtName = m_textList.get(i);
                    if (ito.getComparableName().toLowerCase().contains(agtName)) {
                        m_elements.add(gtol);
                        return true;
                    }
                }
                return false;
            }
            return false;
        }

        // A folder already kept stays kept without its children being scanned again; keys are held
        // weakly, so an entry goes once the folder is no longer referenced elsewhere.
        if (m_cache.containsKey(element)) {
            return true;
        }

        GroupTreeObject gto = (GroupTreeObject)element;
        // root or folder
        if (gto.getParent() != null) {
            if (gto.getParent().getName().equals("root")) {
                m_cache.put(gto, "");
                return true;
            }
        }

        Iterator<GroupTreeObject> it = gto.getElements().iterator();
        while (it.hasNext()) {
            GroupTreeObject child = it.next();
            // The loop stops at the first kept child, so later matching leaves in this folder are
            // not added to m_elements during this call.
            boolean hasChildMatched = select(viewer, gto, child);
            if (hasChildMatched) {
                m_cache.put(gto, "");
                return true;
            }
        }
        return false;
    }

    public List<GroupTreeObject> getFilteredElements() {
        return m_elements;
    }

    public Collection<GroupTreeObject> getFilteredFolders() {
        return m_cache.keySet();
    }
}
