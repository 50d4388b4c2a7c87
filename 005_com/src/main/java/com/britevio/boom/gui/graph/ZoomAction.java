/*
 * Menu action that sets the graph's preferred size to the given width and height, stores both in
 * the ServiceTab's public m_width and m_height, and reapplies the layout; the type string only
 * forms the action's label and id.
 */
package com.britevio.boom.gui.graph;

import org.eclipse.jface.action.Action;

public class ZoomAction extends Action {
	private Graph m_graph = null;
	private String m_type = null;
	private int m_width = 400;
	private int m_height = 400;
	private ServiceTab m_view = null;
	
	public ZoomAction(Graph graph, String type, int width, int height, ServiceTab view) {
		super("ZOOM"+type);
		setText("Zoom " + type);
		setId("Zoom_" + type);
		m_graph = graph;
		m_type = type;
		m_width = width;
		m_height = height;
		m_view = view;
	}
	
	@Override
	public void run() {
		m_graph.setPreferredSize(m_width, m_height);
		m_view.m_height = m_height;
		m_view.m_width = m_width;
		m_graph.applyLayout();
	}
}
