/*
 * Stand-in for Zest's org.eclipse.zest.core.widgets.IContainer (Zest is not served by any package
 * registry): only what the console calls.
 */
package org.eclipse.zest.core.widgets;

/**
 * Something that holds graph nodes.
 */
public interface IContainer
{
	public Graph getGraph();
}
