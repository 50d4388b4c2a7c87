/*
 * Stand-in for Zest's org.eclipse.zest.layouts.LayoutEntity (Zest is not served by any package
 * registry): only what the console and the stand-in layouts call.
 */
package org.eclipse.zest.layouts;

/**
 * An object placed by a layout algorithm; its location is its top left corner.
 */
public interface LayoutEntity
{
	public Object getGraphData();

	public double getXInLayout();

	public double getYInLayout();

	public double getWidthInLayout();

	public double getHeightInLayout();

	public void setLocationInLayout(double x, double y);

	public void setSizeInLayout(double width, double height);
}
