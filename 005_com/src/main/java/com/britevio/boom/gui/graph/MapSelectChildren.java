/*
 * Action that selects a node together with the links leaving it and the nodes those links point
 * to, only one level deep, replacing the graph's current selection.
 */
package com.britevio.boom.gui.graph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphItem;

public class MapSelectChildren extends Action 
{
	private Graph m_graph = null;
	private org.eclipse.zest.core.widgets.GraphNode m_node = null;
	
	public MapSelectChildren(Graph graph, org.eclipse.zest.core.widgets.GraphNode node)
    {
		m_graph = graph;
		m_node = node;
        this.setText("Select linked");
    }
	

    public void run()
    {
    	if (isEnabled() == false)
    		return;
    	if (m_node != null && m_graph != null && m_graph.isDisposed() == false && m_node.isDisposed() == false)
    	{
			Map<GraphConnection, Object> connections = m_node.getSourceConnections();
			Iterator<GraphConnection> it = connections.keySet().iterator();
			List<GraphItem> toSelect = new ArrayList<GraphItem>();
			toSelect.add(m_node);
			while (it.hasNext() == true)
			{
				GraphConnection con = it.next();
				// Hidden links and their destination nodes are made visible before they are
				// selected; a node with no outgoing links ends up with only itself selected.
				con.setVisible(true);
				toSelect.add(con);
				org.eclipse.zest.core.widgets.GraphNode destination = con.getDestination();
				destination.setVisible(true);
				toSelect.add(destination);
			}
			m_graph.setSelection(toSelect.toArray(new GraphItem[0]));
    	}
    }
}
