/*
 * Stand-in for Zest's org.eclipse.zest.layouts.InvalidLayoutConfiguration (Zest is not served by
 * any package registry): only what the console calls.
 */
package org.eclipse.zest.layouts;

/**
 * Thrown when a layout is asked for a configuration it cannot run (e.g. asynchronously).
 */
public class InvalidLayoutConfiguration extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidLayoutConfiguration(String message)
	{
		super(message);
	}
}
