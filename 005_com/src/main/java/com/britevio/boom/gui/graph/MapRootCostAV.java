/*
 * Traces the likely root cause of a node's availability status down the map. run takes the events
 * behind the root's current availability status and, when the root has both a status and an event
 * list, processChildren follows outgoing connections to their destination nodes. It recurses
 * through each child that shares at least one of those events and whose availability is not below
 * the root's. The nodes and links it collects replace the graph's selection.
 */
package com.britevio.boom.gui.graph;

import com.britevio.shared.SEventFwd;
import com.britevio.shared.ext.EventsAndStatus;
import com.britevio.shared.ext.IServiceStatus;
import com.britevio.shared.space.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphItem;

public class MapRootCostAV extends Action 
{
	private Graph m_graph = null;
	private org.eclipse.zest.core.widgets.GraphNode m_node = null;
	
	public MapRootCostAV(Graph graph, org.eclipse.zest.core.widgets.GraphNode node)
    {
		m_graph = graph;
		m_node = node;
        this.setText("Show root cause (Availability)");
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
    		if (node.isStatusAvailable() == true)
    		{
    			IServiceStatus iss = (IServiceStatus)node.getObject();
    			EventsAndStatus rootEvents = iss.getEvents();
    			// Without an event list at the root, only the root itself is selected.
    			if (rootEvents != null)
    			{
    				Collection<SEventFwd> eventsOnTop = rootEvents.getEventsAV(iss.getStatusAV());
    				processChildren(root, toSelect, iss, eventsOnTop, node.getAvailability());
    			}
    		}
    		m_graph.setSelection(toSelect.toArray(new GraphItem[0]));
    	}
    }

	private void processChildren (org.eclipse.zest.core.widgets.GraphNode root, List<GraphItem> toSelect, IServiceStatus iss, Collection<SEventFwd> eventsOnTop, int severityOnTop)
	{
		Map<GraphConnection, Object> connections = root.getSourceConnections();
		Iterator<GraphConnection> it = connections.keySet().iterator();
		while (it.hasNext() == true)
		{
			GraphConnection con = it.next();
			org.eclipse.zest.core.widgets.GraphNode destination = con.getDestination();
			Node destnode = (Node)destination.getData();
			// The event set and the availability floor both come from the root and stay fixed at
			// every depth: with a root availability of 3, a child at 2 is skipped, while a child
			// at 3 or 4 goes on to the shared-event test.
			if (destnode.isStatusAvailable() == false || destnode.getAvailability() < severityOnTop)
				continue;
			IServiceStatus issChild = (IServiceStatus)destnode.getObject();
			EventsAndStatus events = issChild.getEvents();
			if (events != null && events.containsOneOf(eventsOnTop) == true)
			{
				toSelect.add(con);
				toSelect.add(destination);
				processChildren (destination, toSelect, issChild, eventsOnTop, severityOnTop);
			}
		}
	}	
}
