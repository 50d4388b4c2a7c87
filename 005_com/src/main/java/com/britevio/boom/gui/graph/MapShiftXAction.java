/*
 * Moves a node sideways in the cube by m_inc and updates the graph. The constructor picks the
 * label and arrow-key accelerator from the sign of inc. It also disables the action for nodes in
 * row 0 or in rows at or past getRealSlices()-1. run asks the cube to move the node, adds any
 * Separator the move returns as a graph node, and then lays out and redraws.
 */
package com.britevio.boom.gui.graph;

import com.britevio.shared.space.GCube;
import com.britevio.shared.space.Node;
import com.britevio.shared.space.Separator;

import org.eclipse.swt.SWT;

public class MapShiftXAction extends org.eclipse.jface.action.Action
{
	private GCube	m_cube		= null;
	GraphNode m_parentG = null;
	Node		m_parent	= null;

	Graph			m_graph		= null;
	int				m_inc		= 0;

	public MapShiftXAction(Graph graph, GCube cube, GraphNode parentG, Node parent, int inc)
	{
		super("shift" + inc);

		if (inc < 0)
		{
			setText("Shift left");
			setAccelerator(SWT.ARROW_LEFT);
		}
		else
		{
			setText("Shift right");
			setAccelerator(SWT.ARROW_RIGHT);
		}
		setId("Shift right " + inc);

		m_cube = cube;
		m_graph = graph;
		m_parent = parent;
		m_parentG = parentG;
		m_inc = inc;

		// With 5 real slices only rows 1 to 3 stay enabled, since 5 - 1 = 4.
		if (m_parent.gety() == 0 || m_parent.gety() >= m_cube.getRealSlices() - 1)
		{
			setEnabled(false);
		}
	}

	public void run()
	{
		if (!isEnabled())
		{
			return;
		}
		
		Separator sep = m_cube.moveHorizontal(m_parent, m_inc);
		// moveHorizontal may return null, in which case no node is added and only the layout is
		// redone.
		if(sep!=null)
		{
			GraphUtils.createGraphNode(m_graph, sep);
			m_graph.commitAdded();
		}
		m_graph.applyLayout();
		m_graph.redraw();
		
	}

	
}
