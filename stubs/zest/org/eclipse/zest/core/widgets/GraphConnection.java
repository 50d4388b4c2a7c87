/*
 * Stand-in for Zest's org.eclipse.zest.core.widgets.GraphConnection (Zest is not served by any
 * package registry): only what the console calls, drawn as a draw2d PolylineConnection.
 */
package org.eclipse.zest.core.widgets;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MidpointLocator;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.zest.layouts.LayoutEntity;
import org.eclipse.zest.layouts.LayoutRelationship;

/**
 * A line from a source node to a destination node, with an optional text in its middle.
 */
public class GraphConnection extends GraphItem
{
	private static final Color HIGHLIGHT_COLOR = ColorConstants.blue;

	private Graph m_graph;
	private GraphNode m_source;
	private GraphNode m_destination;
	private PolylineConnection m_figure;
	private Label m_label = null;
	private Color m_lineColor = ColorConstants.darkGray;
	private boolean m_highlighted = false;

	public GraphConnection(Graph graphModel, int style, GraphNode source, GraphNode destination)
	{
		super(graphModel, style);
		m_graph = graphModel;
		m_source = source;
		m_destination = destination;

		m_figure = new PolylineConnection();
		m_figure.setSourceAnchor(new ChopboxAnchor(source.getNodeFigure()));
		m_figure.setTargetAnchor(new ChopboxAnchor(destination.getNodeFigure()));
		// Only the graph's connection style decides the arrow head and dashes in this stub; the
		// style argument given here plays no part in them, unlike Zest, which also applies the
		// connection's own style bits.
		int connectionStyle = graphModel.getConnectionStyle();
		if ((connectionStyle & ZestStyles.CONNECTIONS_DIRECTED) != 0)
			m_figure.setTargetDecoration(new PolygonDecoration());
		if ((connectionStyle & ZestStyles.CONNECTIONS_DASH) != 0)
			m_figure.setLineStyle(SWT.LINE_DASH);
		m_figure.setForegroundColor(m_lineColor);

		source.addSourceConnection(this);
		destination.addTargetConnection(this);
		graphModel.addConnection(this);
	}

	PolylineConnection getConnectionFigure()
	{
		return m_figure;
	}

	public GraphNode getSource()
	{
		return m_source;
	}

	public GraphNode getDestination()
	{
		return m_destination;
	}

	public void setLineColor(Color color)
	{
		m_lineColor = color;
		if (!m_highlighted)
			m_figure.setForegroundColor(color);
	}

	/**
	 * The text is shown in the middle of the line; an empty text shows nothing.
	 */
	public void setText(String string)
	{
		super.setText(string == null ? "" : string);
		if (m_label == null && getText().length() > 0)
		{
			m_label = new Label();
			m_label.setOpaque(true);
			m_label.setBackgroundColor(ColorConstants.white);
			m_figure.add(m_label, new MidpointLocator(m_figure, 0));
		}
		if (m_label != null)
		{
			m_label.setText(getText());
			m_label.setVisible(getText().length() > 0);
		}
	}

	public void setVisible(boolean visible)
	{
		m_figure.setVisible(visible);
	}

	public void highlight()
	{
		if (m_highlighted || isDisposed())
			return;
		m_highlighted = true;
		m_figure.setForegroundColor(HIGHLIGHT_COLOR);
		m_figure.setLineWidth(2);
	}

	public void unhighlight()
	{
		if (!m_highlighted || isDisposed())
			return;
		m_highlighted = false;
		m_figure.setForegroundColor(m_lineColor);
		m_figure.setLineWidth(1);
	}

	LayoutRelationship getLayoutRelationship()
	{
		return new LayoutRelationship() {
			public LayoutEntity getSourceInLayout()
			{
				return m_source.getLayoutEntity();
			}

			public LayoutEntity getDestinationInLayout()
			{
				return m_destination.getLayoutEntity();
			}
		};
	}

	/**
	 * Takes the connection off its nodes and the graph.
	 */
	public void dispose()
	{
		if (isDisposed())
			return;
		m_source.removeConnection(this);
		m_destination.removeConnection(this);
		m_graph.removeConnection(this);
		super.dispose();
	}
}
