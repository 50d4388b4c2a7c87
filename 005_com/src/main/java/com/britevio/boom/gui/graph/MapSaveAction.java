/*
 * Menu action that asks for a file name in a save dialog and writes the cube to that file as XML.
 */
package com.britevio.boom.gui.graph;

import com.britevio.shared.space.GCube;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

public class MapSaveAction extends Action 
{
	GCube m_gcube = null;
	/**
	 * Static, so the last chosen path is shared by every instance and reused as the dialog's
	 * starting path.
	 */
	private static String m_lastFileSelected = null;
	
	public MapSaveAction(GCube gcube)
    {
        super("saveGCUBE");
        this.setText("Save Graph As XML");
        this.setId("saveGCUBE");
        m_gcube = gcube;
    }
	
    public void run()
    {
    	if (isEnabled() == false)
    		return;
    	
		FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell(), SWT.SAVE);
		fd.setText("Select directory");
		if (m_lastFileSelected != null)
			fd.setFilterPath(m_lastFileSelected);
		String filename = fd.open();
		// A null result means the dialog was cancelled, so nothing is written and the remembered
		// path is kept.
		if (filename == null)
			return;
		m_lastFileSelected = filename;
		m_gcube.storeXML(filename);
    }
}
