/*
 * Stand-in for Zest's org.eclipse.zest.layouts.LayoutAlgorithm (Zest is not served by any package
 * registry): the members the console's own layouts implement.
 */
package org.eclipse.zest.layouts;

import java.util.Comparator;
import java.util.List;

import org.eclipse.zest.layouts.progress.ProgressListener;

/**
 * Places entities inside a given rectangle.
 */
public interface LayoutAlgorithm
{
	public void applyLayout(LayoutEntity[] entitiesToLayout, LayoutRelationship[] relationshipsToConsider, double x, double y, double width, double height, boolean asynchronous, boolean continuous) throws InvalidLayoutConfiguration;

	public boolean isRunning();

	public void setComparator(Comparator comparator);

	public void setFilter(Filter filter);

	public void setEntityAspectRatio(double ratio);

	public double getEntityAspectRatio();

	public void addProgressListener(ProgressListener listener);

	public void removeProgressListener(ProgressListener listener);

	public void stop();

	public void setStyle(int style);

	public int getStyle();

	public void addEntity(LayoutEntity entity);

	public void addRelationship(LayoutRelationship relationship);

	public void removeEntity(LayoutEntity entity);

	public void removeRelationship(LayoutRelationship relationship);

	public void removeRelationships(List relationships);
}
