/*
 * Stand-in for Zest's org.eclipse.zest.layouts.LayoutRelationship (Zest is not served by any
 * package registry): only what the stand-in layouts call.
 */
package org.eclipse.zest.layouts;

/**
 * A directed link between two layout entities.
 */
public interface LayoutRelationship
{
	public LayoutEntity getSourceInLayout();

	public LayoutEntity getDestinationInLayout();
}
