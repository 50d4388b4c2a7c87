/*
 * Stand-in for Zest's org.eclipse.zest.layouts.algorithms.AbstractLayoutAlgorithm (Zest is not
 * served by any package registry): the common part of the stand-in layouts.
 */
package org.eclipse.zest.layouts.algorithms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphNode;
import org.eclipse.zest.layouts.Filter;
import org.eclipse.zest.layouts.InvalidLayoutConfiguration;
import org.eclipse.zest.layouts.LayoutAlgorithm;
import org.eclipse.zest.layouts.LayoutEntity;
import org.eclipse.zest.layouts.LayoutRelationship;
import org.eclipse.zest.layouts.progress.ProgressListener;

/**
 * A synchronous layout: a subclass computes node centres in any unit, which are then scaled into
 * the rectangle given to applyLayout. Entities and relationships come with each applyLayout call;
 * where the relationships are null they are taken from the connections of the graph nodes.
 */
public abstract class AbstractLayoutAlgorithm implements LayoutAlgorithm
{
	private int m_style;
	private double m_entityAspectRatio = 0;
	private Comparator m_comparator = null;
	private Filter m_filter = null;
	private List<ProgressListener> m_progressListeners = new ArrayList<ProgressListener>();
	private boolean m_running = false;
	private boolean m_stopped = false;

	public AbstractLayoutAlgorithm(int style)
	{
		m_style = style;
	}

	/**
	 * Computes the centres of the entities 0..n-1 (x[i], y[i]); edges holds {source, destination}
	 * index pairs.
	 */
	protected abstract void computePositions(LayoutEntity[] entities, int[][] edges, double[] x, double[] y);

	protected boolean isStopped()
	{
		return m_stopped;
	}

	public void applyLayout(LayoutEntity[] entitiesToLayout, LayoutRelationship[] relationshipsToConsider, double x, double y, double width, double height, boolean asynchronous, boolean continuous) throws InvalidLayoutConfiguration
	{
		if (asynchronous || continuous)
			throw new InvalidLayoutConfiguration("Only synchronous, non-continuous layouts are supported");
		List<LayoutEntity> list = new ArrayList<LayoutEntity>();
		for (LayoutEntity e : entitiesToLayout)
		{
			if (m_filter == null || !m_filter.isObjectFiltered(e))
				list.add(e);
		}
		if (list.isEmpty())
			return;
		LayoutEntity[] entities = list.toArray(new LayoutEntity[0]);
		if (m_comparator != null)
			Arrays.sort(entities, m_comparator);

		m_running = true;
		m_stopped = false;
		for (ProgressListener l : new ArrayList<ProgressListener>(m_progressListeners))
			l.progressStarted();
		try
		{
			int n = entities.length;
			double[] cx = new double[n];
			double[] cy = new double[n];
			computePositions(entities, getEdges(entities, relationshipsToConsider), cx, cy);
			fit(entities, cx, cy, x, y, width, height);
		}
		finally
		{
			m_running = false;
			for (ProgressListener l : new ArrayList<ProgressListener>(m_progressListeners))
				l.progressEnded();
		}
	}

	/**
	 * The relationships between the given entities as index pairs.
	 */
	private int[][] getEdges(LayoutEntity[] entities, LayoutRelationship[] relationships)
	{
		Map<LayoutEntity, Integer> index = new HashMap<LayoutEntity, Integer>();
		for (int i = 0; i < entities.length; i++)
			index.put(entities[i], i);
		List<int[]> edges = new ArrayList<int[]>();
		if (relationships != null)
		{
			for (LayoutRelationship r : relationships)
				addEdge(edges, index.get(r.getSourceInLayout()), index.get(r.getDestinationInLayout()));
		}
		else
		{
			for (LayoutEntity e : entities)
			{
				if (!(e.getGraphData() instanceof GraphNode))
					continue;
				for (GraphConnection c : ((GraphNode)e.getGraphData()).getSourceConnections().keySet())
					addEdge(edges, index.get(e), index.get(c.getDestination().getLayoutEntity()));
			}
		}
		return edges.toArray(new int[0][]);
	}

	private static void addEdge(List<int[]> edges, Integer source, Integer destination)
	{
		if (source != null && destination != null && !source.equals(destination))
			edges.add(new int[] { source, destination });
	}

	/**
	 * Scales the centres into the rectangle so that every entity lies inside it.
	 */
	private void fit(LayoutEntity[] entities, double[] cx, double[] cy, double x, double y, double width, double height)
	{
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		double maxW = 0, maxH = 0;
		for (int i = 0; i < entities.length; i++)
		{
			minX = Math.min(minX, cx[i]);
			maxX = Math.max(maxX, cx[i]);
			minY = Math.min(minY, cy[i]);
			maxY = Math.max(maxY, cy[i]);
			maxW = Math.max(maxW, entities[i].getWidthInLayout());
			maxH = Math.max(maxH, entities[i].getHeightInLayout());
		}
		double availW = Math.max(0, width - maxW);
		double availH = Math.max(0, height - maxH);
		for (int i = 0; i < entities.length; i++)
		{
			double px = maxX > minX ? (cx[i] - minX) / (maxX - minX) * availW : availW / 2;
			double py = maxY > minY ? (cy[i] - minY) / (maxY - minY) * availH : availH / 2;
			// centre of the entity at the computed point
			px += x + (maxW - entities[i].getWidthInLayout()) / 2;
			py += y + (maxH - entities[i].getHeightInLayout()) / 2;
			entities[i].setLocationInLayout(px, py);
		}
	}

	/**
	 * For each entity, the entities its relationships lead to.
	 */
	protected static List<List<Integer>> children(int n, int[][] edges)
	{
		List<List<Integer>> children = new ArrayList<List<Integer>>();
		for (int i = 0; i < n; i++)
			children.add(new ArrayList<Integer>());
		for (int[] e : edges)
			children.get(e[0]).add(e[1]);
		return children;
	}

	/**
	 * A spanning forest walked breadth first from the entities no relationship leads to (then from
	 * any entity not reached yet): parent[i] (-1 for a root) and depth[i]; returns the visit order.
	 */
	protected static int[] spanningForest(int n, int[][] edges, int[] parent, int[] depth)
	{
		List<List<Integer>> children = children(n, edges);
		boolean[] hasParent = new boolean[n];
		for (int[] e : edges)
			hasParent[e[1]] = true;
		Arrays.fill(parent, -1);
		Arrays.fill(depth, -1);
		int[] order = new int[n];
		int count = 0;
		for (int pass = 0; pass < 2; pass++)
		{
			for (int r = 0; r < n; r++)
			{
				if (depth[r] >= 0 || (pass == 0 && hasParent[r]))
					continue;
				depth[r] = 0;
				int head = count;
				order[count++] = r;
				while (head < count)
				{
					int v = order[head++];
					for (int c : children.get(v))
					{
						if (depth[c] < 0)
						{
							depth[c] = depth[v] + 1;
							parent[c] = v;
							order[count++] = c;
						}
					}
				}
			}
		}
		return order;
	}

	public boolean isRunning()
	{
		return m_running;
	}

	public void stop()
	{
		m_stopped = true;
	}

	public void setComparator(Comparator comparator)
	{
		m_comparator = comparator;
	}

	public void setFilter(Filter filter)
	{
		m_filter = filter;
	}

	public void setEntityAspectRatio(double ratio)
	{
		m_entityAspectRatio = ratio;
	}

	public double getEntityAspectRatio()
	{
		return m_entityAspectRatio;
	}

	public void addProgressListener(ProgressListener listener)
	{
		if (!m_progressListeners.contains(listener))
			m_progressListeners.add(listener);
	}

	public void removeProgressListener(ProgressListener listener)
	{
		m_progressListeners.remove(listener);
	}

	public void setStyle(int style)
	{
		m_style = style;
	}

	public int getStyle()
	{
		return m_style;
	}

	/**
	 * The entities come with each applyLayout call; nothing is kept between calls.
	 */
	public void addEntity(LayoutEntity entity)
	{
	}

	public void addRelationship(LayoutRelationship relationship)
	{
	}

	public void removeEntity(LayoutEntity entity)
	{
	}

	public void removeRelationship(LayoutRelationship relationship)
	{
	}

	public void removeRelationships(List relationships)
	{
	}
}
