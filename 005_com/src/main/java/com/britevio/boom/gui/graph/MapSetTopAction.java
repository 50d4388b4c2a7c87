/*
 * Rebuilds the graph around a single node when the action runs. run reads the node's ID from the
 * GraphNode's data and empties the graph. It then refills the graph through
 * GraphUtils.initGraphWithParents, with "Y+" as the only type and no subtypes. The cube that call
 * returns goes to the layout when it is a BTreeLayout2, and the graph is laid out again.
 */
package com.britevio.boom.gui.graph;

import com.britevio.shared.space.GCube;
import com.britevio.shared.space.Node;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.zest.layouts.LayoutAlgorithm;

public class MapSetTopAction extends org.eclipse.jface.action.Action
{
	private Graph			m_graph	 = null;

	private GraphNode		m_node	 = null;
	private int				m_mode	 = 0;
	private GCube			m_gcube	 = null;

	public MapSetTopAction(Graph graph, GraphNode node, GCube cube)
	{
		super("setTop");

		setText("Focus and Show");
		setId("setTop");

		m_graph = graph;
		m_gcube = cube;
		m_node = node;
		m_mode = 0;
	}

	public void run()
	{
		if (!isEnabled())
		{
			return;
		}

		// The GraphNode's data must be a Node, or this cast throws ClassCastException.
		Node node = (Node) m_node.getData();

		String id = node.getID();

		List<String> types = new ArrayList<String>();
		types.add("Y+");

		List<String> subtypes = new ArrayList<String>();

		m_graph.clean();
		
		GCube cube = GraphUtils.initGraphWithParents(m_graph, m_gcube, id, types, subtypes);

		LayoutAlgorithm la = m_graph.getLayoutAlgorithm();

		// The new cube is assigned before applyLayout, so the layout runs on it.
		if (la instanceof BTreeLayout2)
		{
			((BTreeLayout2) la).m_cube = cube;
		}

		m_graph.applyLayout();
	}

}
