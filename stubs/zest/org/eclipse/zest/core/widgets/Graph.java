/*
 * Stand-in for Zest's org.eclipse.zest.core.widgets.Graph (Zest is not served by any package
 * registry): only what the console calls, drawn with draw2d. Nodes and connections are kept in
 * maps keyed by the item, as the console expects.
 */
package org.eclipse.zest.core.widgets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformViewport;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.SWTEventDispatcher;
import org.eclipse.draw2d.ScalableFreeformLayeredPane;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.zest.layouts.InvalidLayoutConfiguration;
import org.eclipse.zest.layouts.LayoutAlgorithm;
import org.eclipse.zest.layouts.LayoutEntity;
import org.eclipse.zest.layouts.LayoutRelationship;

/**
 * A canvas showing nodes and the connections between them. A click selects the item under the
 * mouse (Ctrl adds to the selection), dragging moves the selected nodes.
 */
public class Graph extends FigureCanvas implements IContainer
{
	/** Size the layout fills; a negative width or height means the visible size. */
	protected Dimension preferredSize = new Dimension(-1, -1);

	private Map<GraphNode, IFigure> m_nodes = new LinkedHashMap<GraphNode, IFigure>();
	private Map<GraphConnection, IFigure> m_connections = new LinkedHashMap<GraphConnection, IFigure>();
	private List<GraphItem> m_selection = new ArrayList<GraphItem>();
	private List<SelectionListener> m_selectionListeners = new ArrayList<SelectionListener>();
	private LayoutAlgorithm m_layoutAlgorithm = null;
	private boolean m_layoutPending = false;
	private int m_connectionStyle = ZestStyles.NONE;

	private ScalableFreeformLayeredPane m_rootLayer;
	private ConnectionLayer m_connectionLayer;
	private FreeformLayer m_nodeLayer;

	/** Last mouse position of a drag, in node coordinates; null when no drag runs. */
	private Point m_dragPoint = null;

	public Graph(Composite parent, int style)
	{
		this(parent, style, new LightweightSystem());
	}

	public Graph(Composite parent, int style, LightweightSystem lws)
	{
		super(parent, style, lws);
		// events reach the figures through a dispatcher bound to the root figure and this canvas
		lws.setEventDispatcher(new SWTEventDispatcher());
		setViewport(new FreeformViewport());
		m_rootLayer = new ScalableFreeformLayeredPane();
		m_connectionLayer = new ConnectionLayer();
		m_nodeLayer = new FreeformLayer();
		m_rootLayer.add(m_connectionLayer);
		m_rootLayer.add(m_nodeLayer);
		setContents(m_rootLayer);

		addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e)
			{
				if (m_layoutPending)
					applyLayout();
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e)
			{
				mousePressed(e);
			}

			public void mouseUp(MouseEvent e)
			{
				m_dragPoint = null;
			}
		});
		addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent e)
			{
				mouseDragged(e);
			}
		});
	}

	public Graph getGraph()
	{
		return this;
	}

	public ScalableFreeformLayeredPane getRootLayer()
	{
		return m_rootLayer;
	}

	IFigure getNodeLayer()
	{
		return m_nodeLayer;
	}

	IFigure getConnectionLayer()
	{
		return m_connectionLayer;
	}

	/**
	 * The nodes (keys) with their figures; removing a key takes the node out of the layout.
	 */
	public Map getNodes()
	{
		return m_nodes;
	}

	/**
	 * The connections (keys) with their figures.
	 */
	public Map getConnections()
	{
		return m_connections;
	}

	void addNode(GraphNode node)
	{
		m_nodes.put(node, node.getNodeFigure());
		m_nodeLayer.add(node.getNodeFigure());
	}

	void removeNode(GraphNode node)
	{
		m_nodes.remove(node);
		m_selection.remove(node);
		if (node.getNodeFigure() != null && node.getNodeFigure().getParent() == m_nodeLayer)
			m_nodeLayer.remove(node.getNodeFigure());
	}

	void addConnection(GraphConnection connection)
	{
		m_connections.put(connection, connection.getConnectionFigure());
		m_connectionLayer.add(connection.getConnectionFigure());
	}

	void removeConnection(GraphConnection connection)
	{
		m_connections.remove(connection);
		m_selection.remove(connection);
		if (connection.getConnectionFigure().getParent() == m_connectionLayer)
			m_connectionLayer.remove(connection.getConnectionFigure());
	}

	int getConnectionStyle()
	{
		return m_connectionStyle;
	}

	/**
	 * Style of the connections made from now on (ZestStyles.CONNECTIONS_*).
	 */
	public void setConnectionStyle(int style)
	{
		m_connectionStyle = style;
	}

	/**
	 * Disposes every node and connection.
	 */
	public void clean()
	{
		m_selection.clear();
		for (GraphConnection c : new ArrayList<GraphConnection>(m_connections.keySet()))
			c.dispose();
		for (GraphNode n : new ArrayList<GraphNode>(m_nodes.keySet()))
			n.dispose();
		m_connections.clear();
		m_nodes.clear();
	}

	/**
	 * Shows what was added since the last call.
	 */
	public void commitAdded()
	{
		m_rootLayer.revalidate();
		m_rootLayer.repaint();
	}

	public void setPreferredSize(int width, int height)
	{
		preferredSize = new Dimension(width, height);
	}

	public void setLayoutAlgorithm(LayoutAlgorithm algorithm, boolean applyLayout)
	{
		m_layoutAlgorithm = algorithm;
		if (applyLayout)
			applyLayout();
	}

	public LayoutAlgorithm getLayoutAlgorithm()
	{
		return m_layoutAlgorithm;
	}

	/**
	 * Lays out the nodes in the visible area (or the preferred size); while the graph has no size
	 * yet, the layout waits for the first resize.
	 */
	public void applyLayout()
	{
		if (m_layoutAlgorithm == null)
			return;
		Dimension d = getViewport().getSize().getCopy();
		d.width -= 10;
		d.height -= 10;
		if (preferredSize.width >= 0)
			d.width = preferredSize.width;
		if (preferredSize.height >= 0)
			d.height = preferredSize.height;
		if (d.width <= 0 || d.height <= 0)
		{
			m_layoutPending = true;
			return;
		}
		m_layoutPending = false;

		List<LayoutEntity> entities = new ArrayList<LayoutEntity>();
		for (GraphNode n : m_nodes.keySet())
			entities.add(n.getLayoutEntity());
		List<LayoutRelationship> relationships = new ArrayList<LayoutRelationship>();
		for (GraphConnection c : m_connections.keySet())
		{
			if (m_nodes.containsKey(c.getSource()) && m_nodes.containsKey(c.getDestination()))
				relationships.add(c.getLayoutRelationship());
		}
		try
		{
			m_layoutAlgorithm.applyLayout(entities.toArray(new LayoutEntity[0]), relationships.toArray(new LayoutRelationship[0]), 0, 0, d.width, d.height, false, false);
		}
		catch (InvalidLayoutConfiguration e)
		{
			e.printStackTrace();
		}
		getLightweightSystem().getUpdateManager().performUpdate();
	}

	/**
	 * The selected nodes and connections.
	 */
	public List getSelection()
	{
		return new ArrayList<GraphItem>(m_selection);
	}

	public void setSelection(GraphItem[] items)
	{
		for (GraphItem item : m_selection)
		{
			if (!item.isDisposed())
				item.unhighlight();
		}
		m_selection.clear();
		if (items == null)
			return;
		for (GraphItem item : items)
		{
			if (item != null && !item.isDisposed() && !m_selection.contains(item))
			{
				m_selection.add(item);
				item.highlight();
			}
		}
	}

	/**
	 * Selects every node.
	 */
	public void selectAll()
	{
		setSelection(m_nodes.keySet().toArray(new GraphItem[0]));
	}

	/**
	 * The listeners are told when the user changes the selection with the mouse.
	 */
	public void addSelectionListener(SelectionListener listener)
	{
		m_selectionListeners.add(listener);
	}

	/**
	 * The node figure, else the connection figure, at a point in node coordinates, or null.
	 */
	public IFigure getFigureAt(int x, int y)
	{
		GraphItem item = getItemAt(x, y);
		if (item instanceof GraphNode)
			return ((GraphNode)item).getNodeFigure();
		if (item instanceof GraphConnection)
			return ((GraphConnection)item).getConnectionFigure();
		return null;
	}

	private GraphItem getItemAt(int x, int y)
	{
		List<GraphNode> nodes = new ArrayList<GraphNode>(m_nodes.keySet());
		// the last added node is drawn on top
		for (int i = nodes.size() - 1; i >= 0; i--)
		{
			IFigure f = nodes.get(i).getNodeFigure();
			if (f.isVisible() && f.containsPoint(x, y))
				return nodes.get(i);
		}
		for (GraphConnection c : m_connections.keySet())
		{
			IFigure f = c.getConnectionFigure();
			if (f.isVisible() && f.containsPoint(x, y))
				return c;
		}
		return null;
	}

	private Point toNodeCoordinates(MouseEvent e)
	{
		Point p = new Point(e.x, e.y);
		m_rootLayer.translateToRelative(p);
		return p;
	}

	private void mousePressed(MouseEvent e)
	{
		Point p = toNodeCoordinates(e);
		GraphItem item = getItemAt(p.x, p.y);
		List<GraphItem> before = new ArrayList<GraphItem>(m_selection);
		if (item == null)
		{
			if (e.button == 1 && (e.stateMask & SWT.MOD1) == 0)
				setSelection(new GraphItem[0]);
		}
		else if ((e.stateMask & SWT.MOD1) != 0)
		{
			List<GraphItem> sel = new ArrayList<GraphItem>(m_selection);
			if (!sel.remove(item))
				sel.add(item);
			setSelection(sel.toArray(new GraphItem[0]));
		}
		else if (!m_selection.contains(item))
		{
			setSelection(new GraphItem[] { item });
		}
		if (e.button == 1 && item instanceof GraphNode)
			m_dragPoint = p;
		if (!before.equals(m_selection))
			fireSelection(item);
	}

	private void mouseDragged(MouseEvent e)
	{
		if (m_dragPoint == null || (e.stateMask & SWT.BUTTON1) == 0)
			return;
		Point p = toNodeCoordinates(e);
		int dx = p.x - m_dragPoint.x;
		int dy = p.y - m_dragPoint.y;
		if (dx == 0 && dy == 0)
			return;
		m_dragPoint = p;
		for (GraphItem item : m_selection)
		{
			if (item instanceof GraphNode)
			{
				IFigure f = ((GraphNode)item).getNodeFigure();
				f.setLocation(f.getBounds().getLocation().translate(dx, dy));
			}
		}
	}

	private void fireSelection(GraphItem item)
	{
		Event event = new Event();
		event.widget = this;
		event.display = getDisplay();
		event.item = item;
		event.type = SWT.Selection;
		SelectionEvent se = new SelectionEvent(event);
		for (Iterator<SelectionListener> it = new ArrayList<SelectionListener>(m_selectionListeners).iterator(); it.hasNext();)
			it.next().widgetSelected(se);
	}
}
