/*
 * Context-menu action that removes one link from the map: it disposes the drawn connection, drops
 * it from the graph's connection list, removes the matching model Connection from the cube, then
 * re-lays out and redraws the graph.
 */
package com.britevio.boom.gui.graph;

import com.britevio.shared.space.Connection;
import com.britevio.shared.space.GCube;

import org.eclipse.jface.action.Action;
import org.eclipse.zest.core.widgets.GraphConnection;

public class MapDeleteLinkAction extends Action 
{
	private GCube m_cube = null;
	GraphNode m_parentG = null;
	GraphConnection m_connection = null;
	Graph m_graph = null;
	
	public MapDeleteLinkAction(Graph graph, GCube cube, GraphConnection con)
    {
        super("deleteConnection");
        this.setText("Delete Link");
        this.setId("DeleteLink");
        this.m_cube = cube;
        m_graph = graph;
        m_connection = con;
    }

    public void run()
    {
    	if (isEnabled() == false)
    		return;
    	
    	// A connection that is already disposed is skipped, so running the action twice removes
    	// the link only once.
    	if (m_connection != null && m_connection.isDisposed() == false)
    	{
    		// The model Connection is read from the widget's data before the widget is disposed,
    		// because the cube removal needs it afterwards.
    		Connection con = (Connection)m_connection.getData();
    		m_connection.dispose();
    		m_graph.getConnections().remove(m_connection);
    		m_cube.removeConnection(con);
            m_graph.applyLayout();
            m_graph.redraw();
    	}
    }
}
