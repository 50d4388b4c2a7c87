/*
 * Stand-in for Zest's org.eclipse.zest.layouts.algorithms.SpringLayoutAlgorithm (Zest is not
 * served by any package registry): only what the console calls.
 */
package org.eclipse.zest.layouts.algorithms;

import org.eclipse.zest.layouts.LayoutEntity;

/**
 * Force-directed layout: entities push each other away, relationships pull their ends together
 * (Fruchterman-Reingold) and a weak pull to the centre, starting from a circle and cooling over a
 * fixed number of steps.
 */
public class SpringLayoutAlgorithm extends AbstractLayoutAlgorithm
{
	private static final int ITERATIONS = 300;

	public SpringLayoutAlgorithm(int style)
	{
		super(style);
	}

	protected void computePositions(LayoutEntity[] entities, int[][] edges, double[] x, double[] y)
	{
		int n = entities.length;
		double k = Math.sqrt(1.0 / n);
		for (int i = 0; i < n; i++)
		{
			x[i] = 0.5 * Math.cos(2 * Math.PI * i / n);
			y[i] = 0.5 * Math.sin(2 * Math.PI * i / n);
		}
		double[] dx = new double[n];
		double[] dy = new double[n];
		double temperature = 0.1;
		for (int it = 0; it < ITERATIONS && !isStopped(); it++)
		{
			java.util.Arrays.fill(dx, 0);
			java.util.Arrays.fill(dy, 0);
			for (int i = 0; i < n; i++)
			{
				for (int j = i + 1; j < n; j++)
				{
					double ddx = x[i] - x[j];
					double ddy = y[i] - y[j];
					double d = Math.max(1e-4, Math.sqrt(ddx * ddx + ddy * ddy));
					double f = k * k / d;
					dx[i] += ddx / d * f;
					dy[i] += ddy / d * f;
					dx[j] -= ddx / d * f;
					dy[j] -= ddy / d * f;
				}
			}
			for (int[] e : edges)
			{
				double ddx = x[e[0]] - x[e[1]];
				double ddy = y[e[0]] - y[e[1]];
				double d = Math.max(1e-4, Math.sqrt(ddx * ddx + ddy * ddy));
				double f = d * d / k;
				dx[e[0]] -= ddx / d * f;
				dy[e[0]] -= ddy / d * f;
				dx[e[1]] += ddx / d * f;
				dy[e[1]] += ddy / d * f;
			}
			for (int i = 0; i < n; i++)
			{
				// a weak pull to the centre keeps unconnected parts together
				dx[i] -= x[i] * k;
				dy[i] -= y[i] * k;
				double d = Math.sqrt(dx[i] * dx[i] + dy[i] * dy[i]);
				if (d > 0)
				{
					x[i] += dx[i] / d * Math.min(d, temperature);
					y[i] += dy[i] / d * Math.min(d, temperature);
				}
			}
			temperature *= 0.98;
		}
	}
}
