/*
 * Stand-in for Shape.setAntialias(int) of a draw2d newer than the 3.2 on the class path (none is
 * served by a package registry). It has the same class name as the draw2d connection it extends,
 * so that UpperLeftCorner's calls stay as they are; UpperLeftCorner no longer imports
 * org.eclipse.draw2d.PolylineConnection.
 */
package com.britevio.boom.gui.views.dashboard2d;

import org.eclipse.draw2d.Graphics;
import org.eclipse.swt.SWT;

/**
 * A draw2d polyline connection that can be drawn with antialiasing.
 */
public class PolylineConnection extends org.eclipse.draw2d.PolylineConnection
{
	private int m_antialias = SWT.DEFAULT;

	/**
	 * @param value SWT.ON, SWT.OFF or SWT.DEFAULT
	 */
	public void setAntialias(int value)
	{
		m_antialias = value;
		repaint();
	}

	public void paintFigure(Graphics graphics)
	{
		if (m_antialias != SWT.DEFAULT)
			graphics.setAntialias(m_antialias);
		super.paintFigure(graphics);
	}
}
