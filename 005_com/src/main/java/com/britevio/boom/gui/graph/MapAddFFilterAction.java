/*
 * Edits the filter on one graph connection. The action is enabled only for a live connection whose
 * data is a Connection, and run opens AttributeFilterDialog filled with that connection's current
 * filter. On OK it builds a new ForwardFilter from the dialog's fields and stores it on the
 * Connection. Layout and redraw run whether or not the dialog was cancelled.
 */
package com.britevio.boom.gui.graph;

import com.britevio.boom.gui.dialogs.AttributeFilterDialog;
import com.britevio.shared.ext.ForwardFilter;
import com.britevio.shared.space.Connection;
import com.britevio.shared.space.GCube;

import java.util.Properties;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.zest.core.widgets.GraphConnection;

public class MapAddFFilterAction extends Action {
	
	private GCube m_cube = null; 
	
	GraphNode m_parentG = null;
	GraphConnection m_connection =  null;

	/**A reference to the {@link Graph}**/
	Graph m_graph = null;
	
	/**
	 * Constructor
	 * @param graph
	 * @param cube
	 * @param con
	 */
	public MapAddFFilterAction(Graph graph, GCube cube, GraphConnection con){
		super("EditFilterConnection");
		setText("Edit Filter");
		setId("EditFilterConnection");
		m_cube = cube;
		m_graph = graph;
		m_connection = con;
		// The cast does not change the test; it only checks that the connection carries data.
		if(m_connection == null || m_connection.isDisposed() || (Connection) m_connection.getData() == null )
			setEnabled(false);
	}

	@Override
	public void run()
	{
		if(! isEnabled())
			return;
		
		Connection con = (Connection) m_connection.getData();
		AttributeFilterDialog ffd =
	         new AttributeFilterDialog(Display.getDefault().getActiveShell(), con.getFilter());
		 ffd.setBlockOnOpen(true);
	     ffd.open();
	     if(ffd.getReturnCode() == Window.OK){
	    	 	// Properties rejects null values, so each dialog field read below must be non-null
	    	 	// or setProperty throws.
	    	 	Properties p = new Properties();
	    	 	p.setProperty("FILTER_NUMBER", "1");
	    	 	p.setProperty("NAME", ffd.m_name);
	    	 	p.setProperty("DESCRIPTION", ffd.m_description);
	    	 	p.setProperty("ATTRIBUTE", ffd.m_attribute);
	    	 	p.setProperty("PATTERN", ffd.m_pattern);
	    	 	ForwardFilter ff = ForwardFilter.getInstance(p);
	    	 	con.setFilter(ff);
	    	 	m_connection.setData(con);
		 }
	     
	     m_graph.applyLayout();
	     m_graph.redraw();
	}

}
