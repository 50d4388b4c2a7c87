/*
 * Supplies table rows of per-host counts for one agent. Each refresh rebuilds the row list from
 * the events summary's host map and keeps only keys that end with the agent suffix. Each row is a
 * map keyed by the column names given at construction: the host name goes under the first column
 * and the count list under the following ones. Both getElements and inputChanged rebuild the rows,
 * so the table reads current summary data each time.
 */
package com.britevio.boom.engine;

import com.britevio.shared.utils.HashMapArray;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class HostsTableProvider implements IStructuredContentProvider, ITableLabelProvider {

	private ArrayList<Map<String,Object>> m_hosts = new ArrayList<Map<String,Object>>();
	private ArrayList<String> m_columnNames = new ArrayList<String>();
	private String m_agentHostName = null;
	
	public HostsTableProvider(String agentHostName, String[] columns) {
		m_agentHostName = agentHostName;
		for ( int i = 0 ; i < columns.length ; i++ ) {
			m_columnNames.add(columns[i]);
		}
	}

	public void refresh() {

		m_hosts.clear();
		
		HashMapArray<String,Integer> hosts = Repository.getEventsSummary().getHosts();
		
		// Host names are ordered case-insensitively, and names that differ only in case compare
		// equal, so only one of them is kept as a row.
		SortedSet<String> hostNames = new TreeSet<String>(new Comparator<String>() {
			public int compare(String o1, String o2) {
				return o1 == null ? 0 : o1.compareToIgnoreCase(o2);
			}});
		
		hostNames.addAll(hosts.keySet());
		
		for(String key:hostNames) {
			// Only hosts reported by this agent ("host\u25baagent")
			if (key.endsWith('\u25ba'+m_agentHostName)) {
				TreeMap<String,Object> m = new TreeMap<String,Object>();
				m.put(m_columnNames.get(0), key.replace('\u25ba'+m_agentHostName, ""));
				List<Integer> sevs = hosts.getArray(key);
				// The i-th count goes into column i+1, so there must be at least one more column
				// name than there are counts for the key.
				for(int i=0;i<sevs.size();i++) {
					m.put(m_columnNames.get(i+1), sevs.get(i));
				}
				m_hosts.add(m);
			}
		}

	}

	public Object[] getElements(Object inputElement) {
			refresh();
			return m_hosts.toArray();
	}

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		Map<String,Object> assignment = (Map<String,Object>) element;
		// Appending "" makes a missing column value show as the text "null" instead of throwing.
		return assignment.get(m_columnNames.get(columnIndex)) + "";
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		refresh();
	}

	public void addListener(ILabelProviderListener listener) {
	}
	
	public boolean isLabelProperty(Object element, String property) {
		return true;
	}

	public void removeListener(ILabelProviderListener listener) {
	}
}
