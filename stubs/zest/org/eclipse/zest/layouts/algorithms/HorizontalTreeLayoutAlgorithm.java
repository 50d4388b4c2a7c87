/*
 * Stand-in for Zest's org.eclipse.zest.layouts.algorithms.HorizontalTreeLayoutAlgorithm (Zest is
 * not served by any package registry): only what the console calls.
 */
package org.eclipse.zest.layouts.algorithms;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.zest.layouts.LayoutEntity;

/**
 * Tree from left to right: one column per level, the leaves one below the other, each parent
 * halfway between its first and last child.
 */
public class HorizontalTreeLayoutAlgorithm extends AbstractLayoutAlgorithm
{
	public HorizontalTreeLayoutAlgorithm(int style)
	{
		super(style);
	}

	protected void computePositions(LayoutEntity[] entities, int[][] edges, double[] x, double[] y)
	{
		int n = entities.length;
		int[] parent = new int[n];
		int[] depth = new int[n];
		int[] order = spanningForest(n, edges, parent, depth);
		List<List<Integer>> treeChildren = new ArrayList<List<Integer>>();
		for (int i = 0; i < n; i++)
			treeChildren.add(new ArrayList<Integer>());
		for (int v : order)
		{
			if (parent[v] >= 0)
				treeChildren.get(parent[v]).add(v);
		}
		double[] nextLeaf = { 0 };
		for (int v : order)
		{
			if (parent[v] < 0)
				place(v, treeChildren, depth, x, y, nextLeaf);
		}
	}

	private void place(int v, List<List<Integer>> treeChildren, int[] depth, double[] x, double[] y, double[] nextLeaf)
	{
		x[v] = depth[v];
		List<Integer> children = treeChildren.get(v);
		if (children.isEmpty())
		{
			y[v] = nextLeaf[0]++;
			return;
		}
		for (int c : children)
			place(c, treeChildren, depth, x, y, nextLeaf);
		y[v] = (y[children.get(0)] + y[children.get(children.size() - 1)]) / 2;
	}
}
