package com.britevio.boom.gui.utils;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class DashBoardTableFilter extends ViewerFilter {

	public String m_text = null;

	public DashBoardTableFilter(final String text) {
		// Null or empty text leaves m_text null, which makes select() pass every element.
		if (text != null && text.length() > 0) {
			m_text = text;
		}
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// if there is no filter text defined, all elements are
		// returned
		if (m_text == null) {
			return true;
		}

		// otherwise, pass String elements (node names) containing
		// the filter text to the tableViewer
		if (element instanceof String) {
			// The match is a case-insensitive substring test. While a filter is set, non-String
			// elements are always removed.
			String hostName = (String) element;
			if (hostName != null && hostName.toLowerCase().contains(m_text.toLowerCase())) {
				return true;
			}
		}

		// no matches, remove
		return false;
	}
}
