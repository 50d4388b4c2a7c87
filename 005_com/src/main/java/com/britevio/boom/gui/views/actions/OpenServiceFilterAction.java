/*
 * Imports event filters from a file the user picks and attaches them to a chosen event filter
 * group and a message table. run shows a file-open dialog and loads the file through FilterFactory
 * into the shared static m_filters. It then adds every filter not on the Severity, SrvTime or Time
 * columns, locked, to the group and to the table through ViewFilterAction. Last, it expands the
 * given tree node. The action is disabled when no group is supplied.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.EventFilter;
import com.britevio.boom.engine.EventFilterGroup;
import com.britevio.boom.gui.utils.FilterFactory;
import com.britevio.log.RTLogger;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.HashMapArray;

import java.io.File;
import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class OpenServiceFilterAction extends Action {
	
	private FilterFactory m_filterFactory = null;
	/**
	 * Public and static, so all instances share it and each import replaces the previous set.
	 */
	public static HashMapArray m_filters = new HashMapArray();

	private TreeViewer m_treeViewer = null;
	private GroupTreeObject m_gto = null;
	private TableViewer m_message_tv = null;
	private EventFilterGroup m_selectedEFG = null;

	public OpenServiceFilterAction(TreeViewer treeViewer, GroupTreeObject gto, TableViewer message_tv, EventFilterGroup selectedEFG) {
		super("ImportServiceFilters");
		setText("Import Filters");
		setId("importservicefilters");
		setImageDescriptor(BMUI.IMAGE_DESCR_IMPORT);
		m_treeViewer = treeViewer;
		m_gto = gto;
		m_message_tv = message_tv;
		m_selectedEFG = selectedEFG;
		// Without a target group there is nothing to add imported filters to.
		if(m_selectedEFG == null) setEnabled(false);
	}
	
	public void run() {
		
		m_filterFactory = new FilterFactory();
		
		// A child shell of the active shell parents the file dialog and is disposed once run ends.
		Shell shell = new Shell(Display.getCurrent().getActiveShell());
		
		String fileName = null;
		
		try {
	        int style = SWT.OPEN;
	        FileDialog fd = new FileDialog(shell, style);
	        fd.setText("Select File");
	            
	        // Returns null when the user cancels, in which case nothing is loaded.
	        fileName = fd.open();
	        if(fileName != null) {
	            File file = new File(fileName);
	            if (file.exists() && file.canRead()) {
	            	m_filters = m_filterFactory.loadFilter(file, m_message_tv);
				
					Iterator it = m_filters.iterator(m_message_tv);
                    while(it.hasNext()) {
                        EventFilter ef = (EventFilter)it.next();
                        // Filters on the Severity, SrvTime and Time columns are skipped entirely,
                        // not added unlocked.
                        if(!ef.m_column.equals("Severity") &&
                            !ef.m_column.equals("SrvTime") &&
                            	!ef.m_column.equals("Time")) {
                        	ef.m_isLocked = true;
                        	m_selectedEFG.addFilter(ef);
                        	ViewFilterAction.addFilter(null, m_message_tv, ef);
                        }
                    }

	                // Expanding the node lets the newly added filters show under it.
	                m_treeViewer.setExpandedState(m_gto, true);
	            }
	            else
	            {
                	RTLogger.print(1, "Required file: " + file.getPath() + " not found. Exit.");
	            }
	        }
	    } catch (RuntimeException e) {
	       	// Runtime failures are logged at level 4 with the file name; the shell is still
	       	// disposed afterwards.
	       	RTLogger.print(4, "Error uploading file "+fileName, e);
	    }
	    shell.dispose();

	}
	
}
