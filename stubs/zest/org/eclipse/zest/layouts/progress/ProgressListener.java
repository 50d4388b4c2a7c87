/*
 * Stand-in for Zest's org.eclipse.zest.layouts.progress.ProgressListener (Zest is not served by
 * any package registry): only what the console and the stand-in layouts call.
 */
package org.eclipse.zest.layouts.progress;

/**
 * Told when a layout starts and ends.
 */
public interface ProgressListener
{
	public void progressStarted();

	public void progressEnded();
}
