package com.britevio.boom.gui.utils;

import com.britevio.boom.engine.Repository;
import com.britevio.shared.ext.ForwardPolicy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Filters ForwardPolicy objects containing a specific role
 * @see ForwardPolicy
 */
public class UserRoleTableFilter extends ViewerFilter {
    /**
     * Used as a set of normalized role names; the values are always null.
     */
    private Map<String, String> m_userRoles = new HashMap<String, String>();

    /**
     * Constructor passing the user roles whose contain the Forward policy
     * @param filter The role or the roles split with ';' (i.e Administrator;AnalystUserA)
     */
    public UserRoleTableFilter(String filter) {
        // The filter must not be null. Both sides go through getCorrectRoleName, so names compare
        // in the same form, e.g. "Administrator; AnalystUserA" gives two keys.
        String[] uRoles = filter.split(";");
        for (int i = 0; i < uRoles.length; i++) {
            String ur = uRoles[i].trim();
            ur = Repository.getInstance().getUserManager().getCorrectRoleName(ur);
            m_userRoles.put(ur, null);
        }
    }

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        if (element == null)
            return false;

        boolean isVisible = false;
        // Determine if the filter contains at least one of the filtered items,
        // in the case of user roles
        if (m_userRoles != null && !m_userRoles.isEmpty()) {
            ForwardPolicy fp = (ForwardPolicy) element;
            // Only the first condition is read; it must be a ForwardCondition and the list must
            // not be empty.
            List<String> userRoles = fp.getConditions()
                    .getConditionList().get(0).getUsersAssociated();
            
            for (int i = 0; i < userRoles.size(); i++) {
                String ur = userRoles.get(i).trim();
                ur = Repository.getInstance().getUserManager().getCorrectRoleName(ur);
                if (m_userRoles.containsKey(ur)) {
                    isVisible = true;
                    break;
                }
            }
        }
      
        return isVisible;
    }

}
