/*
 * Supplies rows and cell text for a table of disk storage entries, one DSRow per element. Each
 * getElements call re-reads the rows from DiskEventStorage and recomputes the active and closed
 * totals, so getActiveCount and getClosedCount report the sums from the most recent getElements
 * call, and "0" before the first one.
 */
package com.britevio.boom.engine;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

/**
 * Provider for a diskstorage table.
 * 
 */
public class DiskEventStorageTableProvider implements IStructuredContentProvider, ITableLabelProvider {

	/**
	 * Running totals over all rows, rebuilt from zero by each getElements call.
	 */
	private long	m_activeCount	= 0;
	private long	m_closedCount	= 0;

	public Object[] getElements(Object inputElement) {
		Object[] m_elements = DiskEventStorage.getElements();
		// Reset before summing so repeated calls do not add the same rows twice; every element is
		// cast to DSRow, so any other element type throws ClassCastException here.
		m_activeCount = 0;
		m_closedCount = 0;
		for (int i = 0; i < m_elements.length; i++) {
			DSRow row = (DSRow) m_elements[i];
			m_activeCount += row.getActiveCount();
			m_closedCount += row.getClosedCount();
		}
		return m_elements;
	}

	public String getActiveCount() {
		return m_activeCount + "";
	}

	public String getClosedCount() {
		return m_closedCount + "";
	}

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	/**
	 * Columns 0–3 show host, source, active count and closed count; column 4, any other index and
	 * any non-DSRow element give an empty string.
	 */
	public String getColumnText(Object element, int columnIndex) {
		if (element instanceof DSRow) {
			DSRow row = (DSRow) element;
			switch (columnIndex) {
				case 0:
					return row.getHost();
				case 1:
					return row.getSource();
				case 2:
					return row.getActiveCount() + "";
				case 3:
					return row.getClosedCount() + "";
				case 4:
					return "";
			}
		}
		return "";
	}

	public void addListener(ILabelProviderListener listener) {
	}

	public boolean isLabelProperty(Object element, String property) {
		return true;
	}

	public void removeListener(ILabelProviderListener listener) {
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
