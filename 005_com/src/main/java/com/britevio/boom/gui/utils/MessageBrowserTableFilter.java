/*
 * Filters table rows of SEvent objects by a case-insensitive substring search over the table's
 * visible, non-ignored columns. Each filter call resets the counters, rebuilds the column set from
 * the table, then keeps or hides each element using a weak-keyed memo of select results. The
 * public counters hold, after each call, how many elements were hidden overall and per severity.
 */
package com.britevio.boom.gui.utils;

import com.britevio.boom.engine.EventStorageUtils;
import com.britevio.boom.gui.views.BTableViewer;
import com.britevio.boom.gui.views.MessageBrowserTab;
import com.britevio.shared.SEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.TableColumn;

public class MessageBrowserTableFilter extends ViewerFilter {

	private String m_searchText_lowercase = null;
	private BTableViewer m_tableViewer = null;
	private Set<Integer> m_columns = new TreeSet<Integer>();
	/**
	 * Results persist across filter calls, so an element is not re-evaluated later even if the
	 * column set changes.
	 */
	private Map<Object, Boolean> m_cache = new WeakHashMap<Object, Boolean>();
	
	public int m_filtered = 0;
	public int m_inactiveUnknown = 0;
	public int m_inactiveNormal = 0;
	public int m_inactiveWarning = 0;
	public int m_inactiveMinor = 0;
	public int m_inactiveMajor = 0;
	public int m_inactiveCritical = 0;

	// ////////////////////////////////////////////////////////////////////////////
	public MessageBrowserTableFilter(MessageBrowserTab tab, String searchText) {
		// With no search text the viewer stays null, no columns are collected and select keeps
		// everything.
		if (searchText == null || searchText.length() <= 0) {
			return;
		}
		m_tableViewer = tab.getTableViewer();
		m_searchText_lowercase = searchText.toLowerCase();
	}
	
	// ////////////////////////////////////////////////////////////////////////////
	@Override
	public Object[] filter(Viewer viewer, Object parent, Object[] elements) {
		cleanCounters();
		m_columns.clear();
		// Without a search text there is no table viewer and every element is selected
		if (m_tableViewer != null) {
			for (TableColumn col : m_tableViewer.getTable().getColumns()) {
				if (isColumnVisible(col) && !ignoreColumn(col)) {
					// Headers are mapped to storage positions; the TreeSet removes duplicates and
					// orders them.
					m_columns.add(EventStorageUtils.getColumnPosition(col.getText()));
				}
			}
		}
		int size = elements.length;
		List<Object> out = new ArrayList<Object>(size);
		for (int i = 0; i < size; i++) {
			Object element = elements[i];
			Boolean isMatched = m_cache.get(element);
			if (isMatched == null) {
				isMatched = select(viewer, parent, element);
				m_cache.put(element, isMatched);
			}
			if (isMatched) {
				out.add(element);
			} else {
				// Every rejected element is assumed to be an SEvent.
				countInvisible(element);
			}
		}
		// Example: 10 elements with 7 kept gives 3.
		m_filtered = elements.length - out.size();
		return out.toArray();
	}

	// ////////////////////////////////////////////////////////////////////////////
	public Object[] filter(Viewer viewer, TreePath parentPath,
			Object[] elements) {
		// Delegates to the array variant, with the path's last segment as the parent.
		return filter(viewer, parentPath.getLastSegment(), elements);
	}

	// ////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (m_searchText_lowercase == null) {
			return true;
		}
		if (element instanceof SEvent) {
			SEvent se = (SEvent)element;
			return doMatch(se);
		}
		return false;
	}
	
	// ////////////////////////////////////////////////////////////////////////////
	private boolean doMatch(SEvent se) {
		// Returns true on the first searched column that contains the text.
		for (Integer colNum : m_columns) {
			String text = EventStorageUtils.getText(se, colNum);
			if (text.toLowerCase().contains(m_searchText_lowercase)) {
				return true;
			}
		}
		return false;
	}

	// ////////////////////////////////////////////////////////////////////////////
	private boolean isColumnVisible(TableColumn col) { 
		// Zero-width columns count as hidden and are not searched.
		if (col.getWidth() > 0) { 
			return true; 
		}
		return false;
	}
	
	// ////////////////////////////////////////////////////////////////////////////
	private boolean ignoreColumn(TableColumn col) {
		// Some columns should be ignored
		if (col.getText().equals("Severity") || 
			col.getText().equals("Duplicates") || 
			col.getText().equals("J") || 
			col.getText().equals("AA") || 
			col.getText().equals("!AV") ||
			col.getText().equals("^KPI") ||
			col.getText().equals("Owned") ||
			col.getText().equals("Notifications"))
		{
			return true;
		} 
		return false;
	}
	
	// ////////////////////////////////////////////////////////////////////////////
	private void countInvisible(Object element) {
		int sev = ((SEvent)element).getSeverityInt();
		// Negative severities are shifted by 6, so -1 becomes 5 (critical) and -6 becomes 0.
		// Values still outside 0 to 5 are not counted.
		if (sev < 0) sev += 6;
		switch (sev) {
		case 0: m_inactiveUnknown++; break; 
		case 1: m_inactiveNormal++; break; 
		case 2: m_inactiveWarning++; break; 
		case 3: m_inactiveMinor++; break; 
		case 4: m_inactiveMajor++; break; 
		case 5: m_inactiveCritical++; break; 
		}
	}
	
	// ////////////////////////////////////////////////////////////////////////////
	private void cleanCounters() {
		m_inactiveUnknown = 0;
		m_inactiveNormal = 0;
		m_inactiveWarning = 0;
		m_inactiveMinor = 0;
		m_inactiveMajor = 0;
		m_inactiveCritical = 0;
		m_filtered = 0;
	}
	
}
