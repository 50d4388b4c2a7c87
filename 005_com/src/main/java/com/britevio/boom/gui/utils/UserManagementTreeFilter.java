/*
 * Filters a JFace tree of groups and users by a case-insensitive substring match on each leaf's
 * comparable name, optionally keeping only users the repository reports online. Leaves that pass
 * are appended to a list, and folders with a passing descendant are kept in a weak-keyed map; both
 * can be read after filtering. Folders are tested by recursing through select.
 */
package com.britevio.boom.gui.utils;

import com.britevio.boom.authentication.UserTreeObject;
import com.britevio.boom.engine.Repository;
import com.britevio.shared.User;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.ITreeObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.WeakHashMap;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class UserManagementTreeFilter extends ViewerFilter {

    /**
     * Null disables filtering.
     */
    private String m_text = null;
    private boolean m_onlineOnly = false;
    
    /**
     * Never cleared, so a leaf tested twice is listed twice.
     */
    List<GroupTreeObjectLast> m_elements = null;
    
    /**
     * Used as a set of matched folders; the values are placeholders.
     */
    WeakHashMap<GroupTreeObject, Object> m_cache = new WeakHashMap<GroupTreeObject, Object>();
   
    public UserManagementTreeFilter(String text, boolean onlineOnly) {
        
        m_elements = new ArrayList<GroupTreeObjectLast>();
        
        if ( text != null )
            m_text = text.toLowerCase();
        m_onlineOnly = onlineOnly;
    }
    
    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        // Everything passes and nothing is recorded.
        if(m_text == null)
            return true;

        if(element instanceof GroupTreeObjectLast) {
            ITreeObject ito = ((GroupTreeObjectLast) element).getTreeObject();
            if ( ito != null) {
              
                if(ito.getComparableName().toLowerCase().contains(m_text)) {
                   
                    if(!m_onlineOnly){
                        m_elements.add(((GroupTreeObjectLast)element));                  
                        return true;
                    }
                        
                    else {
                        // Online mode assumes the leaf holds a UserTreeObject; a user named
                        // "Alice" with text "li" passes only if that user is online.
                        User user = ((UserTreeObject)ito.getObject())
                                .getUserObject();
                        boolean isUserOnline = Repository.getInstance().getUserManager().isUserOnline(user);
                        if (isUserOnline ) {
                            m_elements.add(((GroupTreeObjectLast)element));

                            return true;
                        }
                    }
                }
            }

            return false;
        }

        // At this point the element is a directory to be tested
        if(m_cache.containsKey(element))
            return true;

        // Any non-leaf element that is not cached is assumed to be a folder.
        GroupTreeObject gto = (GroupTreeObject) element;

        for (GroupTreeObject child : gto.getElements()) {
            boolean hasChildMatched = select(viewer, gto,child);
            // If the directory has children that match, stop looking immediately.

            if(hasChildMatched) {
               
                // Returning at the first match leaves later matching leaves of this folder
                // unrecorded on this pass.
                m_cache.put(gto, "");
                return true;
            }
        }

        // If getting to this point then nothing matched.
        return false;
    }


    public List<GroupTreeObjectLast> getFilteredElements() {
        return m_elements;
    }
    
    public Collection<GroupTreeObject> getFilteredFolders() {
        return m_cache.keySet();
    }
}
