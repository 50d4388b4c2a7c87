/*
 * Stand-in for Zest's org.eclipse.zest.core.widgets.GraphNode (Zest is not served by any package
 * registry): only what the console calls, drawn with a draw2d Label.
 */
package org.eclipse.zest.core.widgets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.zest.layouts.LayoutEntity;

/**
 * A node of a graph: a figure with text, image and tooltip, linked by connections.
 */
public class GraphNode extends GraphItem
{
	private static final Color HIGHLIGHT_COLOR = ColorConstants.yellow;
	private static final Color BACKGROUND_COLOR = new Color(216, 228, 248);

	protected IFigure nodeFigure;
	/** 1 while the node is highlighted, else 0. */
	protected int highlighted = 0;
	protected boolean isDisposed = false;

	private Graph m_graph;
	private IFigure m_tooltip = null;
	private Color m_backgroundColor = BACKGROUND_COLOR;
	private Map<GraphConnection, Object> m_sourceConnections = new LinkedHashMap<GraphConnection, Object>();
	private Map<GraphConnection, Object> m_targetConnections = new LinkedHashMap<GraphConnection, Object>();
	private LayoutEntity m_layoutEntity = new NodeLayoutEntity();

	public GraphNode(IContainer graphModel, int style)
	{
		this(graphModel, style, "", null, null);
	}

	public GraphNode(IContainer graphModel, int style, Object data)
	{
		this(graphModel, style, "", null, data);
	}

	public GraphNode(IContainer graphModel, int style, String text)
	{
		this(graphModel, style, text, null, null);
	}

	public GraphNode(IContainer graphModel, int style, String text, Object data)
	{
		this(graphModel, style, text, null, data);
	}

	public GraphNode(IContainer graphModel, int style, String text, Image image)
	{
		this(graphModel, style, text, image, null);
	}

	public GraphNode(IContainer graphModel, int style, String text, Image image, Object data)
	{
		super(graphModel.getGraph(), style);
		m_graph = graphModel.getGraph();
		super.setText(text == null ? "" : text);
		if (image != null)
			super.setImage(image);
		if (data != null)
			setData(data);
		nodeFigure = createFigureForModel();
		m_graph.addNode(this);
	}

	/**
	 * The default figure: a label with border, sized to its text and image.
	 */
	protected IFigure createFigureForModel()
	{
		Label label = new Label();
		label.setFont(m_graph.getFont());
		label.setOpaque(true);
		label.setBorder(new LineBorder(ColorConstants.lightGray));
		updateFigureForModel(label);
		return label;
	}

	/**
	 * Brings the figure up to date with text, image, colours and tooltip.
	 */
	protected void updateFigureForModel(IFigure currentFigure)
	{
		if (!(currentFigure instanceof Label))
			return;
		Label label = (Label)currentFigure;
		label.setText(getText());
		label.setIcon(getImage());
		label.setBackgroundColor(getBackgroundColor());
		label.setForegroundColor(getForegroundColor());
		label.setToolTip(getTooltip());
		Dimension d = label.getPreferredSize().getCopy().expand(6, 4);
		if (!label.getSize().equals(d))
			label.setSize(d);
	}

	private void refreshFigure()
	{
		if (nodeFigure == null || isDisposed)
			return;
		updateFigureForModel(nodeFigure);
		nodeFigure.repaint();
	}

	public IFigure getNodeFigure()
	{
		return nodeFigure;
	}

	public void setText(String string)
	{
		super.setText(string == null ? "" : string);
		refreshFigure();
	}

	public void setImage(Image image)
	{
		super.setImage(image);
		refreshFigure();
	}

	public IFigure getTooltip()
	{
		return m_tooltip;
	}

	public void setTooltip(IFigure tooltip)
	{
		m_tooltip = tooltip;
		refreshFigure();
	}

	public Color getBackgroundColor()
	{
		return highlighted == 1 ? HIGHLIGHT_COLOR : m_backgroundColor;
	}

	public Color getForegroundColor()
	{
		return ColorConstants.black;
	}

	public void setBackgroundColor(Color color)
	{
		m_backgroundColor = color;
		refreshFigure();
	}

	public void setSize(int width, int height)
	{
		nodeFigure.setSize(width, height);
	}

	public void setVisible(boolean visible)
	{
		nodeFigure.setVisible(visible);
	}

	public void highlight()
	{
		if (highlighted == 1 || isDisposed)
			return;
		highlighted = 1;
		refreshFigure();
	}

	public void unhighlight()
	{
		if (highlighted == 0 || isDisposed)
			return;
		highlighted = 0;
		refreshFigure();
	}

	/**
	 * The connections leaving this node (values: their destinations); a copy, so connections may
	 * be disposed while it is walked.
	 */
	public Map<GraphConnection, Object> getSourceConnections()
	{
		return new LinkedHashMap<GraphConnection, Object>(m_sourceConnections);
	}

	/**
	 * The connections ending at this node (values: their sources); a copy.
	 */
	public Map<GraphConnection, Object> getTargetConnections()
	{
		return new LinkedHashMap<GraphConnection, Object>(m_targetConnections);
	}

	void addSourceConnection(GraphConnection connection)
	{
		m_sourceConnections.put(connection, connection.getDestination());
	}

	void addTargetConnection(GraphConnection connection)
	{
		m_targetConnections.put(connection, connection.getSource());
	}

	void removeConnection(GraphConnection connection)
	{
		m_sourceConnections.remove(connection);
		m_targetConnections.remove(connection);
	}

	public LayoutEntity getLayoutEntity()
	{
		return m_layoutEntity;
	}

	/**
	 * Disposes the node with its connections and takes it off the graph.
	 */
	public void dispose()
	{
		if (isDisposed)
			return;
		isDisposed = true;
		ArrayList<GraphConnection> connections = new ArrayList<GraphConnection>(m_sourceConnections.keySet());
		connections.addAll(m_targetConnections.keySet());
		for (GraphConnection c : connections)
			c.dispose();
		m_graph.removeNode(this);
		super.dispose();
	}

	/**
	 * The node as seen by layout algorithms: the bounds of its figure.
	 */
	private class NodeLayoutEntity implements LayoutEntity
	{
		public Object getGraphData()
		{
			return GraphNode.this;
		}

		public double getXInLayout()
		{
			return nodeFigure.getBounds().x;
		}

		public double getYInLayout()
		{
			return nodeFigure.getBounds().y;
		}

		public double getWidthInLayout()
		{
			return nodeFigure.getBounds().width;
		}

		public double getHeightInLayout()
		{
			return nodeFigure.getBounds().height;
		}

		public void setLocationInLayout(double x, double y)
		{
			nodeFigure.setLocation(new Point((int)Math.round(x), (int)Math.round(y)));
		}

		public void setSizeInLayout(double width, double height)
		{
			nodeFigure.setSize((int)Math.round(width), (int)Math.round(height));
		}
	}
}
