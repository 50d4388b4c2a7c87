/*
 * Highlights how an availability status on one node spreads through the map. run seeds the
 * selection with the chosen node and, if that node has a status, processChildren walks every
 * connection that ends at a node back to its source node, recursing with the root's availability
 * value held fixed at every level. The gathered connections and nodes then replace the graph's
 * whole selection.
 */
package com.britevio.boom.gui.graph;

import com.britevio.shared.space.Node;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphItem;

public class MapImpactAV extends Action 
{
	private Graph m_graph = null;
	private org.eclipse.zest.core.widgets.GraphNode m_node = null;
	
	public MapImpactAV(Graph graph, org.eclipse.zest.core.widgets.GraphNode node)
    {
		m_graph = graph;
		m_node = node;
        this.setText("Show impact (Availability)");
    }
	

    public void run()
    {
    	if (isEnabled() == false)
    		return;
    	if (m_node != null && m_graph != null && m_graph.isDisposed() == false && m_node.isDisposed() == false)
    	{
    		org.eclipse.zest.core.widgets.GraphNode root = m_node;
    		List<GraphItem> toSelect = new ArrayList<GraphItem>();
    		// we include the root node as well
    		toSelect.add(root);
    		Node node = (Node)m_node.getData();
    		int status = node.getAvailability();
    		if (node.isStatusAvailable() == true)
    			processChildren(root, toSelect, status);
    		m_graph.setSelection(toSelect.toArray(new GraphItem[0]));
    	}
    }

	private void processChildren (org.eclipse.zest.core.widgets.GraphNode root, List<GraphItem> toSelect, int status)
	{
		Map<GraphConnection, Object> connections = root.getTargetConnections();
		Iterator<GraphConnection> it = connections.keySet().iterator();
		while (it.hasNext() == true)
		{
			GraphConnection con = it.next();
			org.eclipse.zest.core.widgets.GraphNode destination = con.getSource();
			Node destnode = (Node)destination.getData();
			// Sources without a status are skipped; otherwise the link is selected, and the source
			// is selected and explored only when its availability equals the root's: with a root
			// at 2, a source at 2 is followed, while a source at 3 adds just its link.
			if (destnode.isStatusAvailable() ==false)
				continue;
			toSelect.add(con);
			if (destnode.getAvailability() == status)
			{
				toSelect.add(destination);
				processChildren (destination, toSelect, status);
			}
		}
	}
}
