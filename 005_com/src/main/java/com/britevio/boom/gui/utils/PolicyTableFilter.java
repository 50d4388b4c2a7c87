/*
 * Filters table rows whose elements are String arrays, keeping a row when its second cell contains
 * the filter text, compared case-insensitively; a null or empty text keeps every row.
 */
package com.britevio.boom.gui.utils;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
* PolicyTableFilter
*/
public class PolicyTableFilter extends ViewerFilter {
    public String m_text    = null;

    public PolicyTableFilter(String text) {
        // An empty string is stored as null, so select treats it the same as having no filter.
        if ((text != null) && (text.length() > 0)) {
            m_text = text;
        }
    }

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        boolean doSelect = false;

        if (m_text == null) { // empty filter, show all table rows
            return true; // select ALL
        }

        if (!(element instanceof String[])) {
            return false;
        }

        String tableLine[]  = (String[])element;

        if ((tableLine == null) || (tableLine.length < 2)) {
            return false;
        }

        String polName = tableLine[1];

        if (polName.toLowerCase().contains(m_text.toLowerCase())) {
            doSelect = true;
        }

        return doSelect;
    }
}
