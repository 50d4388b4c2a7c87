package com.britevio.boom.gui.utils;

import com.britevio.shared.space.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.eclipse.zest.core.widgets.Graph;
import org.eclipse.zest.core.widgets.GraphNode;
import org.eclipse.zest.layouts.InvalidLayoutConfiguration;
import org.eclipse.zest.layouts.LayoutEntity;
import org.eclipse.zest.layouts.LayoutRelationship;
import org.eclipse.zest.layouts.algorithms.AbstractLayoutAlgorithm;

/**
 * Lays the nodes of a cube graph out in rows: the row is the node's y, the position in the row its
 * x. Each row is spread evenly over the width, the rows over the height, with a gap between
 * neighbouring cells. Nodes that carry no cube node keep their place.
 */
public class BGridLayout extends AbstractLayoutAlgorithm {

	private Graph m_graph;
	private int m_gap;

	/**
	 * @param graph the graph laid out; nothing is done once it is disposed
	 * @param gap pixels kept free between neighbouring cells
	 */
	public BGridLayout(Graph graph, int gap) {
		super(0);
		m_graph = graph;
		m_gap = gap;
	}

	public void applyLayout(LayoutEntity[] entitiesToLayout, LayoutRelationship[] relationshipsToConsider, double x, double y, double width, double height, boolean asynchronous, boolean continuous) throws InvalidLayoutConfiguration {
		if (m_graph.isDisposed())
			return;
		// rows by y, each sorted by x
		TreeMap<Double, TreeMap<Double, List<LayoutEntity>>> rows = new TreeMap<Double, TreeMap<Double, List<LayoutEntity>>>();
		for (LayoutEntity entity : entitiesToLayout) {
			Object data = entity.getGraphData() instanceof GraphNode ? ((GraphNode) entity.getGraphData()).getData() : null;
			if (!(data instanceof Node))
				continue;
			double nodeX = ((Node) data).getx();
			double nodeY = ((Node) data).gety();
			TreeMap<Double, List<LayoutEntity>> row = rows.get(nodeY);
			if (row == null) {
				row = new TreeMap<Double, List<LayoutEntity>>();
				rows.put(nodeY, row);
			}
			if (!row.containsKey(nodeX))
				row.put(nodeX, new ArrayList<LayoutEntity>());
			row.get(nodeX).add(entity);
		}
		if (rows.isEmpty())
			return;
		double rowHeight = height / rows.size();
		int r = 0;
		for (TreeMap<Double, List<LayoutEntity>> row : rows.values()) {
			List<LayoutEntity> cells = new ArrayList<LayoutEntity>();
			for (List<LayoutEntity> list : row.values())
				cells.addAll(list);
			double cellWidth = width / cells.size();
			for (int c = 0; c < cells.size(); c++) {
				LayoutEntity e = cells.get(c);
				double ex = x + c * cellWidth + Math.max(m_gap, (cellWidth - e.getWidthInLayout()) / 2);
				double ey = y + r * rowHeight + Math.max(m_gap, (rowHeight - e.getHeightInLayout()) / 2);
				e.setLocationInLayout(ex, ey);
			}
			r++;
		}
	}

	/**
	 * Not used: applyLayout places the nodes by their cube coordinates.
	 */
	protected void computePositions(LayoutEntity[] entities, int[][] edges, double[] x, double[] y) {
	}
}
