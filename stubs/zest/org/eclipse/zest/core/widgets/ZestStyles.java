/*
 * Stand-in for Zest's org.eclipse.zest.core.widgets.ZestStyles (Zest is not served by any package
 * registry): only what the console calls.
 */
package org.eclipse.zest.core.widgets;

/**
 * Style bits of graphs, nodes and connections.
 */
public final class ZestStyles
{
	public static final int NONE = 0;
	/** Connections end in an arrow head at their destination. */
	public static final int CONNECTIONS_DIRECTED = 1 << 1;
	/** Connections are drawn dashed. */
	public static final int CONNECTIONS_DASH = 1 << 2;

	private ZestStyles()
	{
	}
}
