package org.eclipse.zest.layouts;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.zest.layouts.algorithms.DirectedGraphLayoutAlgorithm;
import org.eclipse.zest.layouts.algorithms.HorizontalTreeLayoutAlgorithm;
import org.eclipse.zest.layouts.algorithms.RadialLayoutAlgorithm;
import org.eclipse.zest.layouts.algorithms.SpringLayoutAlgorithm;
import org.junit.jupiter.api.Test;

/**
 * The Zest layout stand-ins place every entity inside the bounds, each at its own place.
 */
class LayoutAlgorithmsTest {

	static class Entity implements LayoutEntity {
		double x, y, w = 40, h = 16;

		public Object getGraphData() { return null; }
		public double getXInLayout() { return x; }
		public double getYInLayout() { return y; }
		public double getWidthInLayout() { return w; }
		public double getHeightInLayout() { return h; }
		public void setLocationInLayout(double x, double y) { this.x = x; this.y = y; }
		public void setSizeInLayout(double w, double h) { this.w = w; this.h = h; }
	}

	static LayoutRelationship link(Entity s, Entity d) {
		return new LayoutRelationship() {
			public LayoutEntity getSourceInLayout() { return s; }
			public LayoutEntity getDestinationInLayout() { return d; }
		};
	}

	@Test
	void entitiesStayInsideAndApart() throws Exception {
		LayoutAlgorithm[] algorithms = { new SpringLayoutAlgorithm(LayoutStyles.NO_LAYOUT_NODE_RESIZING), new RadialLayoutAlgorithm(LayoutStyles.NO_LAYOUT_NODE_RESIZING),
				new HorizontalTreeLayoutAlgorithm(LayoutStyles.NO_LAYOUT_NODE_RESIZING), new DirectedGraphLayoutAlgorithm(LayoutStyles.NO_LAYOUT_NODE_RESIZING) };
		for (LayoutAlgorithm algorithm : algorithms) {
			Entity[] e = new Entity[7];
			for (int i = 0; i < e.length; i++)
				e[i] = new Entity();
			// a tree with a cycle back to the root, and a separate pair
			LayoutRelationship[] r = { link(e[0], e[1]), link(e[0], e[2]), link(e[1], e[3]), link(e[2], e[4]), link(e[4], e[0]), link(e[5], e[6]) };
			algorithm.applyLayout(e, r, 0, 0, 400, 300, false, false);
			Set<String> places = new HashSet<String>();
			for (Entity x : e) {
				String name = algorithm.getClass().getSimpleName();
				assertTrue(x.x >= 0 && x.y >= 0 && x.x + x.w <= 400.5 && x.y + x.h <= 300.5, name);
				assertTrue(places.add(Math.round(x.x) + "," + Math.round(x.y)), name);
			}
		}
	}
}
