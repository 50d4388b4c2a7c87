package com.britevio.boom.gui.graph;

import org.eclipse.jface.action.Action;

/**
 * 
 * Multiplies or divides the zoom scale of the graph by the zoom factor,
 * dividing when the type starts with '-' and multiplying otherwise.
 *
 */
public class ZoomAction2 extends Action {
	private Graph m_graph = null;
	private String m_type = null;
	private double m_scale = 0;
	
	public ZoomAction2(Graph graph, String type, double scale) {
		super("ZOOM"+type);
		setText("Zoom " + type);
		setId("Zoom_" + type);
		m_graph = graph;
		m_type = type;
		m_scale = scale;
	}
	
	@Override
	public void run() {
		double scale = m_graph.getRootLayer().getScale();
		// m_type must be non-empty, or charAt(0) throws. Example: scale 1.0 with factor 1.25 gives
		// 0.8 for "-" and 1.25 otherwise.
		if (m_type.charAt(0) == '-'){
			scale = scale / m_scale;
		}else{
			scale = scale * m_scale;
		}
		m_graph.getRootLayer().setScale(scale);
	}
}
