package com.britevio.boom.gui.utils;

import java.util.Comparator;

/**
 * Orders chart points by their time, points of the same time by x.
 */
public class PointComparator implements Comparator<BPoint> {

	public int compare(BPoint p1, BPoint p2) {
		int c = Long.compare(p1.getTime(), p2.getTime());
		return c != 0 ? c : Integer.compare(p1.x, p2.x);
	}
}
