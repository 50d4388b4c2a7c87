/*
 * Removes one node from both the GCube and the graph, together with every graph connection that
 * starts or ends at it. If the node's level becomes empty, each higher level moves down by one and
 * the last level is cleaned.
 */
package com.britevio.boom.gui.graph;

import com.britevio.shared.space.GCube;
import com.britevio.shared.space.Node;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.zest.core.widgets.GraphConnection;

public class MapDeleteAction extends Action {

	private GCube m_cube = null; 
	
	GraphNode m_parentG = null;
	Node m_parent = null;

	/**A reference to the {@link Graph}**/
	Graph m_graph = null;
	
	public MapDeleteAction(Graph graph, GCube cube, GraphNode parentG, Node parent){
		super("deleteElement");
		setText("Delete Element");
		setId("DeleteElement");
		m_cube = cube;
		m_graph = graph;
		m_parent = parent;
		m_parentG = parentG;
		// Nodes on level 0 and on the last real slice cannot be deleted; with 5 real slices only
		// levels 1 to 3 qualify.
		if( null == m_parent || null == m_cube || 
				m_parent.gety() == 0 || m_parent.gety() >= m_cube.getRealSlices()-1 )
			setEnabled(false);
	}
	
	@Override
	public void run(){

		if(! isEnabled())
			return;
		
		// Read before removal so the emptiness check below still knows which level the node was
		// on.
		int level = (int) m_parent.gety();

		m_cube.removeNode(m_parent, false);
		m_graph.getNodes().remove(m_parentG);
		Set connections = m_parentG.getSourceConnections().keySet();
		Iterator it = connections.iterator();
		while(it.hasNext()){
			Object next = it.next();
			if(next instanceof GraphConnection)
				((GraphConnection)next).dispose();
			m_graph.getConnections().remove(next);
		}
		connections = m_parentG.getTargetConnections().keySet();
		it = connections.iterator();
		while(it.hasNext()){
			Object next = it.next();
			if(next instanceof GraphConnection)
				((GraphConnection)next).dispose();
			m_graph.getConnections().remove(next);
		}
		
		m_parentG.dispose();
		//check if empty and remove level, if empty and was not last one, make this last one
		if(m_cube.getSize(level) == 0){
			for(int i = level + 1; i < m_cube.getRealSlices(); i++){
				m_cube.moveNodes(i, i-1);
			}
			m_cube.cleanLastLevel();
		}

		m_graph.applyLayout();
		m_graph.redraw();
	}
}
