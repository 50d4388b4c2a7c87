/*
 * Stand-in for Zest's org.eclipse.zest.core.widgets.GraphItem (Zest is not served by any package
 * registry): only what the console calls.
 */
package org.eclipse.zest.core.widgets;

import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Widget;

/**
 * An item of a graph (node or connection) that can be selected and highlighted.
 */
public abstract class GraphItem extends Item
{
	public GraphItem(Widget parent, int style)
	{
		super(parent, style);
	}

	public abstract void highlight();

	public abstract void unhighlight();
}
