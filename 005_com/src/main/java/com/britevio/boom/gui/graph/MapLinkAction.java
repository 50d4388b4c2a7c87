/*
 * Action that links two map nodes: it first adds the link to the cube model, then draws a matching
 * light-grey connection between the two widget nodes and refreshes the layout and the display.
 */
package com.britevio.boom.gui.graph;

import com.britevio.boom.engine.BMUI;
import com.britevio.shared.space.Connection;
import com.britevio.shared.space.GCube;
import com.britevio.shared.space.Node;

import org.eclipse.jface.action.Action;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.ZestStyles;

public class MapLinkAction extends Action 
{
	GCube m_gcube = null;
	Node m_one = null;
	Node m_two = null;
	Graph m_graph = null;
	GraphNode m_oneG = null;
	GraphNode m_twoG = null;
	
	public MapLinkAction(Graph graph, GCube gcube, GraphNode oneG, GraphNode twoG, Node one, Node two)
    {
        super("Link");
        this.setText("Link");
        this.setId("LinkTwoForCube");
        m_gcube = gcube;
        m_graph = graph;
        m_oneG = oneG;
        m_twoG = twoG;
        m_one = one;
        m_two = two;
    }

    public void run()
    {
    	if (isEnabled() == false)
    		return;
    	
    	Node parent = m_one;
    	Node child = m_two;
    	
    	GraphNode parentG = m_oneG;
    	GraphNode childG = m_twoG;
    	
    	// The node with the smaller y becomes the parent, e.g. one at y 3 and two at y 1 makes two
    	// the parent; equal y keeps the first node as parent.
    	if (m_one.gety() > m_two.gety())
    	{
    		parent = m_two;
    		child = m_one;
        	
        	parentG = m_twoG;
        	childG = m_oneG;
    	}    	
    	
    	Connection con = parent.addTargetYplus(m_gcube, child.getID(), "");
        GraphConnection gconn = new GraphConnection(m_graph, ZestStyles.NONE, parentG, childG);
        gconn.setLineColor(BMUI.color_lightGrey);
        gconn.setText("");
        // The model Connection may be null or have no subtype; then the label stays empty, but the
        // result is still stored as the widget's data.
        if (con != null && con.getSubType() != null) gconn.setText(con.getSubType());
        gconn.setData(con);
        m_graph.commitAdded();
        m_graph.applyLayout();
        m_graph.getLightweightSystem().getUpdateManager().performUpdate();
    }
}
