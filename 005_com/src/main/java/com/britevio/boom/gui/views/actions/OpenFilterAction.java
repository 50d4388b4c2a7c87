/*
 * Lets the user pick a filter file, loads it through FilterFactory for one table viewer, and
 * applies the result both to the viewer and to the tab's "Filtered By:" menu. The loaded set
 * replaces the static m_filters that all instances share.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.EventFilter;
import com.britevio.boom.gui.utils.FilterFactory;
import com.britevio.log.RTLogger;
import com.britevio.shared.utils.HashMapArray;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class OpenFilterAction extends Action {

/**
 * Open Filter
 */
	
	private FilterFactory m_filterFactory = null;
	public static HashMapArray m_filters = new HashMapArray();
	private TableViewer m_tv = null;
	private CTabItem m_cTab = null;

	public OpenFilterAction(CTabItem ctab, TableViewer tv) {
		super("OpenFilters");
		this.setText("Open Filters");
		this.setId("openfilters");
		m_cTab = ctab;
		m_tv = tv;
		
	}

	public void run() {
		m_filterFactory = new FilterFactory();
		// A temporary Shell under the active one is the file dialog's parent. It is disposed at
		// the end, including after a caught RuntimeException.
		Shell shell = new Shell(Display.getCurrent().getActiveShell());

		String fileName = null;
		try {
			FileDialog fd = new FileDialog(shell, SWT.OPEN);
			fd.setText("Select File");
			// open returns null when the user cancels, which leaves the current filters unchanged.
			fileName = fd.open();

			if (fileName != null) {
				// Get the selected File (check if exists)
				File file = new File(fileName);
				if (file.exists() && file.canRead()) {
					m_filters = m_filterFactory.loadFilter(file, m_tv);

					// Only the entry stored for this viewer is turned into the array applied
					// below.
					EventFilter[] filters = (EventFilter[]) m_filters.getArray(m_tv).toArray(new EventFilter[0]);

					// Set Filter to View
					m_tv.setFilters(filters);

					// Set Filters to "Filtered By:" menu & initial button
					ViewFilterAction.resetFilters(m_cTab, m_tv, m_filters);

				} else {					
					RTLogger.print(1, "Required file: " + file.getPath() + " not found. Exit.");
				}
			}
		} catch (RuntimeException rEx) {
			RTLogger.print(4,
					"Error uploading file " + fileName, rEx);
		}
		shell.dispose();
	}
}
