/*
 * Traces the likely root cause of a node's "other" status down the map. run fetches the events
 * behind the root's getStatusOther() and, when the root has a status and an event list,
 * processChildren walks outgoing connections to destination nodes. A child is followed only if it
 * shares one of the root's events and its value is not below a floor. Each followed link and node
 * joins the selection, which replaces the graph's current one.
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

public class MapRootCostOther extends Action 
{
	private Graph m_graph = null;
	private org.eclipse.zest.core.widgets.GraphNode m_node = null;
	
	public MapRootCostOther(Graph graph, org.eclipse.zest.core.widgets.GraphNode node)
    {
		m_graph = graph;
		m_node = node;
        this.setText("Show root cause (Other)");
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
    			if (rootEvents != null)
    			{
    				Collection<SEventFwd> eventsOnTop = rootEvents.getEventsOther(iss.getStatusOther());
    				processChildren(root, toSelect, iss, eventsOnTop);
    			}
    		}
    		m_graph.setSelection(toSelect.toArray(new GraphItem[0]));
    	}
    }

	private void processChildren (org.eclipse.zest.core.widgets.GraphNode root, List<GraphItem> toSelect, IServiceStatus iss, Collection<SEventFwd> eventsOnTop)
	{
		Map<GraphConnection, Object> connections = root.getSourceConnections();
		Iterator<GraphConnection> it = connections.keySet().iterator();
		while (it.hasNext() == true)
		{
			GraphConnection con = it.next();
			org.eclipse.zest.core.widgets.GraphNode destination = con.getDestination();
			Node destnode = (Node)destination.getData();
			// The floor is taken from the status object of the node being expanded, not from the
			// root, so it can change with depth: a parent with getStatusOther() of 1 admits
			// children at 1 or above, and those children then set the floor for their own
			// children.
			if (destnode.isStatusAvailable() == false || destnode.getOther() < iss.getStatusOther())
				continue;
			IServiceStatus issChild = (IServiceStatus)destnode.getObject();
			EventsAndStatus events = issChild.getEvents();
			// Only the event set stays the root's throughout; a child without events, or sharing
			// none of them, is dropped along with everything below it.
			if (events == null || events.containsOneOf(eventsOnTop) == false)
				continue;
			toSelect.add(con);
			toSelect.add(destination);
			processChildren (destination, toSelect, issChild, eventsOnTop);
		}
	}	
}
