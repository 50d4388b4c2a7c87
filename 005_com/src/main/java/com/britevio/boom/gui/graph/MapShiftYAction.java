/*
 * Moves a node up or down in the cube by m_inc and rebuilds the whole graph from the changed cube.
 * The constructor sets the label and arrow accelerator from the sign of inc. It disables the
 * action for row 0 and for rows at or past getRealSlices()-1. run moves the node, refills and lays
 * out the graph, then selects the node again.
 */
package com.britevio.boom.gui.graph;

import com.britevio.shared.space.GCube;
import com.britevio.shared.space.Node;

import org.eclipse.swt.SWT;
import org.eclipse.zest.core.widgets.GraphItem;

public class MapShiftYAction extends org.eclipse.jface.action.Action
{
	private GCube	m_cube		= null;
	GraphNode m_parentG = null;
	Node		m_parent	= null;

	Graph			m_graph		= null;
	int				m_inc		= 0;

	public MapShiftYAction(Graph graph, GCube cube, GraphNode parentG, Node parent, int inc)
	{
		super("shift" + inc);

		if (inc < 0)
		{
			setText("Shift up");
			setAccelerator(SWT.ARROW_UP);
		}
		else
		{
			setText("Shift down");
			setAccelerator(SWT.ARROW_DOWN);
		}
		setId("Shift upORdown " + inc);

		m_cube = cube;
		m_graph = graph;
		m_parent = parent;
		m_parentG = parentG;
		m_inc = inc;

		if (m_parent.gety() == 0 || m_parent.gety() >= m_cube.getRealSlices() - 1)
		{
			setEnabled(false);
		}
	}

	public void run()
	{
		m_cube.moveNode(m_parent, m_inc);
		m_graph.clean();
		GraphUtils.initGraph(m_graph, m_cube);
		m_graph.applyLayout();

		// The graph was cleaned and refilled, so the node's current GraphNode is looked up instead
		// of using m_parentG, which was made before the rebuild.
		GraphNode gn = m_graph.find(m_parent);

		m_graph.setSelection(new GraphItem[] { gn });
		m_graph.redraw();
	}
}
