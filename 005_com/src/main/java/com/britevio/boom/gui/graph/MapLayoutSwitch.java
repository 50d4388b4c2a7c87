/*
 * Menu action that switches the graph to one of five layouts picked by an integer code fixed at
 * construction: 0 a tree layout built from the cube, 1 spring, 2 radial, 3 horizontal tree and 4
 * directed graph.
 */
package com.britevio.boom.gui.graph;

import com.britevio.shared.space.GCube;

import org.eclipse.jface.action.Action;
import org.eclipse.zest.layouts.algorithms.DirectedGraphLayoutAlgorithm;
import org.eclipse.zest.layouts.algorithms.HorizontalTreeLayoutAlgorithm;
import org.eclipse.zest.layouts.algorithms.RadialLayoutAlgorithm;
import org.eclipse.zest.layouts.algorithms.SpringLayoutAlgorithm;

public class MapLayoutSwitch extends Action 
{
	private Graph m_graph = null;
	private GCube m_cube = null;
	int m_layout = 0;
	
	public MapLayoutSwitch(Graph graph, GCube cube, int layout)
    {
		m_graph = graph;
		m_cube = cube;
		m_layout = layout;
		
		// Each known code gets its menu label and an id of "L" plus the code, so 2 gives "L2"; an
		// unknown code leaves both text and id unset.
		switch (m_layout)
		{
		case 0:
			this.setText("Tree Layout");
			this.setId("L" + layout);
			break;
		case 1:
			this.setText("Spring Layout");
			this.setId("L" + layout);
			break;
		case 2:
			this.setText("Radial Layout");
			this.setId("L" + layout);
			break;
		case 3:
			this.setText("Horizontal Layout");
			this.setId("L" + layout);
			break;
		case 4:
			this.setText("DirectedGraph Layout");
			this.setId("L" + layout);
			break;
		default:
			break;
		}
		
    }

    public void run()
    {
    	if (isEnabled() == false)
    		return;
		// The Zest algorithms are created with NO_LAYOUT_NODE_RESIZING so the nodes keep their
		// sizes; an unknown code leaves the current layout in place.
		switch (m_layout)
		{
		case 0:
			m_graph.setLayoutAlgorithm(new BTreeLayout2(m_cube), true);
			break;
		case 1:
			m_graph.setLayoutAlgorithm(new SpringLayoutAlgorithm(org.eclipse.zest.layouts.LayoutStyles.NO_LAYOUT_NODE_RESIZING), true);
			break;
		case 2:
			m_graph.setLayoutAlgorithm(new RadialLayoutAlgorithm(org.eclipse.zest.layouts.LayoutStyles.NO_LAYOUT_NODE_RESIZING), true);
			break;
		case 3:
			m_graph.setLayoutAlgorithm(new HorizontalTreeLayoutAlgorithm(org.eclipse.zest.layouts.LayoutStyles.NO_LAYOUT_NODE_RESIZING), true);
			break;
		case 4:
			m_graph.setLayoutAlgorithm(new DirectedGraphLayoutAlgorithm(org.eclipse.zest.layouts.LayoutStyles.NO_LAYOUT_NODE_RESIZING), true);
			break;
		default:
			break;
		}
    }
}
