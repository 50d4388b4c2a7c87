/*
 * Stand-in for Zest's org.eclipse.zest.layouts.Filter (Zest is not served by any package
 * registry): only what the console and the stand-in layouts call.
 */
package org.eclipse.zest.layouts;

/**
 * Tells which entities a layout leaves where they are.
 */
public interface Filter
{
	public boolean isObjectFiltered(LayoutEntity entity);
}
