/*
 * Clears the filter on one graph connection by setting the filter of its Connection data to null,
 * then lays out and redraws the graph. Like the edit action, it is enabled only for a live
 * connection that carries data.
 */
package com.britevio.boom.gui.graph;

import com.britevio.shared.space.Connection;
import com.britevio.shared.space.GCube;

import org.eclipse.jface.action.Action;
import org.eclipse.zest.core.widgets.GraphConnection;

public class MapDeleteFilterAction extends Action {
	
	private GCube m_cube = null; 
	
	GraphNode m_parentG = null;
	GraphConnection m_connection =  null;

	/**A reference to the {@link Graph}**/
	Graph m_graph = null;
	
	public MapDeleteFilterAction(Graph graph, GCube cube, GraphConnection con){
		super("DeleteFilter");
		setText("Delete Filter");
		setId("DeleteFilter");
		m_cube = cube;
		m_graph = graph;
		m_connection = con;
		if(m_connection == null || m_connection.isDisposed() || (Connection) m_connection.getData() == null )
			setEnabled(false);
	}

	@Override
	public void run()
	{
		if(! isEnabled())
			return;
		
		Connection con = (Connection) m_connection.getData();
		con.setFilter(null);
		m_connection.setData(con);
		
	     m_graph.applyLayout();
	     m_graph.redraw();
	}

}
