/*
 * Stand-in for Zest's org.eclipse.zest.layouts.algorithms.DirectedGraphLayoutAlgorithm (Zest is
 * not served by any package registry): only what the console calls.
 */
package org.eclipse.zest.layouts.algorithms;

import org.eclipse.draw2d.graph.DirectedGraph;
import org.eclipse.draw2d.graph.DirectedGraphLayout;
import org.eclipse.draw2d.graph.Edge;
import org.eclipse.draw2d.graph.Node;
import org.eclipse.zest.layouts.LayoutEntity;

/**
 * Layered layout of draw2d's DirectedGraphLayout: relationships point downwards where cycles
 * allow, with few crossings.
 */
public class DirectedGraphLayoutAlgorithm extends AbstractLayoutAlgorithm
{
	public DirectedGraphLayoutAlgorithm(int style)
	{
		super(style);
	}

	protected void computePositions(LayoutEntity[] entities, int[][] edges, double[] x, double[] y)
	{
		int n = entities.length;
		DirectedGraph graph = new DirectedGraph();
		Node[] nodes = new Node[n];
		for (int i = 0; i < n; i++)
		{
			nodes[i] = new Node(entities[i]);
			nodes[i].width = (int)entities[i].getWidthInLayout();
			nodes[i].height = (int)entities[i].getHeightInLayout();
			graph.nodes.add(nodes[i]);
		}
		for (int[] e : edges)
			graph.edges.add(new Edge(nodes[e[0]], nodes[e[1]]));
		new DirectedGraphLayout().visit(graph);
		for (int i = 0; i < n; i++)
		{
			x[i] = nodes[i].x + nodes[i].width / 2.0;
			y[i] = nodes[i].y + nodes[i].height / 2.0;
		}
	}
}
