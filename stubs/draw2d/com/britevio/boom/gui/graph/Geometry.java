/*
 * Stand-in for Geometry.polylineContainsPoint of a draw2d newer than the 3.2 on the class path
 * (none is served by a package registry). It has the same class name so that GConnection's call
 * stays as it is; GConnection no longer imports org.eclipse.draw2d.geometry.Geometry.
 */
package com.britevio.boom.gui.graph;

import org.eclipse.draw2d.geometry.PointList;

/**
 * Hit test of a polyline.
 */
public class Geometry
{
	/**
	 * Whether the point (x, y) lies within tolerance of any segment of the polyline.
	 */
	public static boolean polylineContainsPoint(PointList points, int x, int y, int tolerance)
	{
		int[] c = points.toIntArray();
		for (int i = 0; i + 3 < c.length; i += 2)
		{
			if (segmentDistanceSquared(c[i], c[i + 1], c[i + 2], c[i + 3], x, y) <= (double)tolerance * tolerance)
				return true;
		}
		return false;
	}

	private static double segmentDistanceSquared(int x1, int y1, int x2, int y2, int px, int py)
	{
		double dx = x2 - x1;
		double dy = y2 - y1;
		double len = dx * dx + dy * dy;
		double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((px - x1) * dx + (py - y1) * dy) / len));
		double ex = x1 + t * dx - px;
		double ey = y1 + t * dy - py;
		return ex * ex + ey * ey;
	}
}
