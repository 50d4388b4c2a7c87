/*
 * Stand-in for Zest's org.eclipse.zest.layouts.LayoutStyles (Zest is not served by any package
 * registry): only what the console calls.
 */
package org.eclipse.zest.layouts;

/**
 * Style bits of the layout algorithms.
 */
public interface LayoutStyles
{
	/** The layout keeps the size of every entity. */
	public static final int NO_LAYOUT_NODE_RESIZING = 1;
}
