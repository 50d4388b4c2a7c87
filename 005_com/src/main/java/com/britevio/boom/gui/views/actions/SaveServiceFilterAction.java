/*
 * Exports filters to a file the user picks, with the same dialog, delete and write steps as the
 * plain save-filter action but its own id, text and icon. Whether the action is enabled depends on
 * the given filter group holding at least one filter. The filters actually written come from the
 * message table viewer's active filters, not from that group.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.EventFilter;
import com.britevio.boom.engine.EventFilterGroup;
import com.britevio.boom.gui.utils.FilterFactory;
import com.britevio.log.RTLogger;

import java.io.File;
import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class SaveServiceFilterAction extends Action {
	private FilterFactory 	m_filterFactory = null;
	private TableViewer	  	m_message_tv = null;
	/**
	 * The group is consulted only in the constructor to decide the enabled state.
	 */
	private EventFilterGroup  m_selectedEFG = null;
	
	public  SaveServiceFilterAction(TableViewer message_tv, EventFilterGroup selectedEFG) {
		super ("ExportServiceFilters");
		setText("Export Filters");
		setId("exportservicefilters");
		setImageDescriptor(BMUI.IMAGE_DESCR_EXPORT);
		m_message_tv = message_tv;
		m_selectedEFG = selectedEFG;
		// A null group or a group with 0 filters greys out the export; any group with 1 or more
		// filters leaves it enabled.
		if (m_selectedEFG == null || m_selectedEFG.getFilters().size() == 0)
			setEnabled(false);
	}

	@Override
    public void run() {
		m_filterFactory = new FilterFactory();
		Shell shell = new Shell(Display.getCurrent().getActiveShell());
		String path = null;
		boolean success = true;

		try {
			FileDialog fd = new FileDialog(shell, SWT.SAVE);
		    fd.setText("  Export Filter");
		    // A null path means the dialog was cancelled, and the method then only disposes the
		    // shell.
		    path = fd.open();
		    
		    if (path != null) {
		    	File file = new File(path);
		    	// An existing file must be removed first; if that delete fails, the write is
		    	// skipped and a log entry is made instead.
		    	if (file.exists())
		        	success = file.delete();
	    	
		    	if (success) {
		    		// The iterator is built from the message viewer, so the exported file reflects
		    		// its active filters at the moment of the click.
		    		Iterator<EventFilter> it = ViewFilterAction.getActiveFiltersIterator(m_message_tv);
	                m_filterFactory.storeFilter(file, it);
		    	} else {
		    		RTLogger.print(4, "File exists, error deleting file");
		    	}
		    }
		} catch (RuntimeException e) {
			RTLogger.print(5, "Error saving file" + path, e);
		} 
		// Runs after both success and a caught runtime exception, so the temporary shell is
		// released either way.
		shell.dispose();

		
	}
}
