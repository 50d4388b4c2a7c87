/*
 * Exports the filters that are active in the given table viewer to a file the user picks. Run
 * opens a save dialog and removes any existing file at that path. A new FilterFactory then writes
 * the filters taken from ViewFilterAction's active-filter iterator.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.EventFilter;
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

public class SaveFilterAction extends Action {
	private FilterFactory 	m_filterFactory = null;
	/**
	 * Viewer whose active filters are written; it is only read in run.
	 */
	private TableViewer	  	m_tv = null;
	
	public  SaveFilterAction(TableViewer tv) {
		super ("SaveFilters");
		setText("Save Filters");
		setId("savefilters");
		m_tv = tv;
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
		    // FileDialog.open returns null when the user cancels, and then nothing is written.
		    path = fd.open();
		    
		    if (path != null) {
		    	File file = new File(path);
		    	// An existing file is deleted before writing; if the delete fails, nothing is
		    	// written and only a log entry is made.
		    	if (file.exists())
		        	success = file.delete();
	    	
		    	if (success) {
		    		Iterator<EventFilter> it = ViewFilterAction.getActiveFiltersIterator(m_tv);
	                m_filterFactory.storeFilter(file, it);
		    	} else {
		    		RTLogger.print(4, "File exists, error deleting file");
		    	}
		    }
		} catch (RuntimeException e) {
			// Only runtime exceptions are caught here, so after such a failure the temporary shell
			// below is still disposed.
			RTLogger.print(5, "Error saving file" + path, e);
		} 
		shell.dispose();
	}

}
