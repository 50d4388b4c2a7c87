/*
 * Stand-in for Zest's org.eclipse.zest.layouts.algorithms.RadialLayoutAlgorithm (Zest is not
 * served by any package registry): only what the console calls.
 */
package org.eclipse.zest.layouts.algorithms;

import org.eclipse.zest.layouts.LayoutEntity;

/**
 * Tree on concentric circles: a single root in the centre (several roots on the first circle),
 * each level one circle further out, each subtree in a sector sized by its number of leaves.
 */
public class RadialLayoutAlgorithm extends AbstractLayoutAlgorithm
{
	public RadialLayoutAlgorithm(int style)
	{
		super(style);
	}

	protected void computePositions(LayoutEntity[] entities, int[][] edges, double[] x, double[] y)
	{
		int n = entities.length;
		int[] parent = new int[n];
		int[] depth = new int[n];
		int[] order = spanningForest(n, edges, parent, depth);

		double[] leaves = new double[n];
		for (int i = n - 1; i >= 0; i--)
		{
			int v = order[i];
			leaves[v] = Math.max(1, leaves[v]);
			if (parent[v] >= 0)
				leaves[parent[v]] += leaves[v];
		}
		int roots = 0;
		double totalLeaves = 0;
		for (int v = 0; v < n; v++)
		{
			if (parent[v] < 0)
			{
				roots++;
				totalLeaves += leaves[v];
			}
		}
		int ringShift = roots > 1 ? 1 : 0;

		// start angle of the next child of each entity, and the angle covered per leaf
		double perLeaf = 2 * Math.PI / totalLeaves;
		double[] start = new double[n];
		double[] next = new double[n];
		double rootAngle = 0;
		for (int i = 0; i < n; i++)
		{
			int v = order[i];
			if (parent[v] < 0)
			{
				start[v] = rootAngle;
				rootAngle += leaves[v] * perLeaf;
			}
			else
			{
				start[v] = next[parent[v]];
				next[parent[v]] += leaves[v] * perLeaf;
			}
			next[v] = start[v];
			double angle = start[v] + leaves[v] * perLeaf / 2;
			double radius = depth[v] + ringShift;
			x[v] = radius * Math.cos(angle);
			y[v] = radius * Math.sin(angle);
		}
	}
}
