package com.britevio.boom.gui.graph;

import com.britevio.boom.engine.BMUI;
import com.britevio.shared.space.Connection;
import com.britevio.shared.space.GCube;
import com.britevio.shared.space.Node;

import java.util.Iterator;
import java.util.UUID;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.ZestStyles;

/**
 * Adds a named child node one level below the parent; disabled when there is no parent or the
 * parent is on the last real slice.
 */
public class MapAddAction extends Action {
	/**A reference to the {@link GCube}**/
	private GCube m_cube = null; 
	
	GraphNode m_parentG = null;
	Node m_parent = null;

	/**A reference to the {@link Graph}**/
	Graph m_graph = null;
	
	/**
	 * type to use when putting elements on the tree 
	 */
	String m_type = null;
	
	
	public MapAddAction(Graph graph, GCube cube, GraphNode parentG, Node parent, String type, String title){
		super("addFolder"+title);
		setText(title);
		setId("AddNode"+title);
		m_cube = cube;
		m_graph = graph;
		m_parent = parent;
		m_parentG = parentG;
		m_type = type;
		//if parent is null or topLevel
		if( null == m_parent || (m_parent.gety() > 0 && m_parent.gety() >=  m_cube.getRealSlices()-1) )
			setEnabled(false);
	}

	@Override
	public void run(){
		if(! isEnabled())
			return;

		double y = m_parent.gety() + 1;
		// When the new level would be the last slice, that slice moves down first; with 5 real
		// slices and parent y 3, y is 4 and slice 4 moves to 5.
		if(y >= m_cube.getRealSlices() - 1){	
			m_cube.moveNodes(m_cube.getRealSlices()-1, m_cube.getRealSlices());
		}
		
		//Nodes on the level of the new node
		double x = m_cube.getSize((int) y);
		double z = 0;

		
		//get last node in the brach
		double x1 = -1;
		// x defaults to the node count of the new level; if the parent already has targets there,
		// the child goes right after the rightmost one.
		if(m_parent.getTargets().size() > 0){
			Iterator<Connection> it = m_parent.getTargets().iterator();
			while(it.hasNext()){
				Connection c = it.next();
				String targetid = c.getTagetID();
				Node target = m_cube.getNode(targetid);
				// y values are doubles, so the level is matched within a small tolerance.
				if(target != null)
					if(Math.abs(target.gety() - y) <  0.0000001){//on New Level
						x1 = Math.max(target.getx(), x1);
					}
			}
		}
		//alter if last node found
		if(x1 >= 0)
			x = x1 + 1;
		
		String id = UUID.randomUUID().toString();
		InputDialog idd  = new InputDialog(m_graph.getShell(), "Enter name", "Service name:", "", null);
		idd.setBlockOnOpen(true);
		idd.open();
		// Cancel leaves cube and graph untouched; an empty name is accepted.
		if( idd.getReturnCode() == Window.CANCEL)
			return;
		String name = idd.getValue();
		//add node to GCUBE
		Node child = new Node(m_cube, id, x, y, z, name, m_type);
		
		m_cube.insertNode(child);
	
		GraphNode childG = GraphUtils.createGraphNode(m_graph, child);

		//always add a connection
		Connection con = m_parent.addTargetYplus(m_cube, child.getID(), "");
		
		//paint the connection
		GraphConnection gconn = new GraphConnection(m_graph, ZestStyles.NONE, m_parentG, childG);
		gconn.setLineColor(BMUI.color_lightGrey);
		// The connection label is the subtype, or empty when there is none.
		if(con != null && con.getSubType() != null)
			gconn.setText(con.getSubType());
		else
			gconn.setText("");
		m_graph.commitAdded();
		m_graph.applyLayout();
		// Forces an immediate repaint after layout.
		m_graph.getLightweightSystem().getUpdateManager().performUpdate();
	}		

}
