/*
 * Single-method callback that implementers use to recompute their clusters.
 */
package com.britevio.boom.gui.views.sim;

public interface FilterChangeListener {

	public void recalculateClusters();
}
