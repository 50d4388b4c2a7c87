/*
 * Context-menu action that renames a model Node through a blocking input dialog, then repaints
 * that node's figure and re-lays out and redraws the graph so the new label fits.
 */
package com.britevio.boom.gui.graph;

import com.britevio.shared.space.GCube;
import com.britevio.shared.space.Node;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;

public class MapEditLabelAction extends Action 
{
	private GCube m_cube = null;
	GraphNode m_parentG = null;
	Node m_parent = null;
	Graph m_graph = null;
	
	public MapEditLabelAction(Graph graph, GCube cube, GraphNode parentG, Node parent)
    {
        super("editNode");
        this.setText("Edit Label");
        this.setId("EditLabel");
        this.m_cube = cube;
        m_graph = graph;
        m_parent = parent;
        m_parentG = parentG;
        
        // Editing is disabled for GSEP nodes and for nodes on the first or last slice; with
        // getRealSlices() of 5, only y values 1 to 3 stay editable.
        if ("GSEP".equals(m_parent.getType()) || m_parent.gety() == 0 || m_parent.gety() >= m_cube.getRealSlices() - 1)
        {
        	this.setEnabled(false);
        }
    }

    public void run()
    {
    	if (isEnabled() == false)
    		return;
    	String label = m_parent.getName();
    	InputDialog idd = new InputDialog(m_graph.getShell(), 
    			"Enter name", "Service name:", label, null);

    	idd.setBlockOnOpen(true);
    	idd.open();
    	// Cancel leaves the name untouched; OK accepts any text, including an empty one, since no
    	// validator is passed to the dialog.
    	if (idd.getReturnCode() == Window.CANCEL)
    		return;
    	label = idd.getValue();
    	m_parent.setName(label);
    	m_parentG.getNodeFigure().repaint();
    	m_graph.applyLayout();
    	m_graph.redraw();    	
    }
}
