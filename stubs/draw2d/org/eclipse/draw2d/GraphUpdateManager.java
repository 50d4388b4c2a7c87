/*
 * Stand-in for org.eclipse.draw2d.GraphUpdateManager, an update manager the console expects from a
 * draw2d newer than the 3.2 on the class path (none is served by a package registry). Only what the
 * console calls. It uses no package-private draw2d member, so it also works from another bundle.
 */
package org.eclipse.draw2d;

import org.eclipse.swt.graphics.GC;

/**
 * A DeferredUpdateManager that can also paint a paint event's region straight away on the event's
 * GC (after validating), so a canvas may forward its paint events to it.
 */
public class GraphUpdateManager extends DeferredUpdateManager
{
	private IFigure m_root;

	public GraphUpdateManager()
	{
		super();
	}

	public void setRoot(IFigure figure)
	{
		m_root = figure;
		super.setRoot(figure);
	}

	/**
	 * Validates the invalid figures, then paints the root figure on the given GC, clipped by it.
	 */
	public void paint(GC gc)
	{
		if (m_root == null || isDisposed())
			return;
		performValidation();
		SWTGraphics graphics = new SWTGraphics(gc);
		try
		{
			m_root.paint(graphics);
		}
		finally
		{
			graphics.dispose();
		}
	}
}
