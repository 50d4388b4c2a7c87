/*
 * Receives named task progress: a start with its maximum, then steps, then the finish.
 */
package com.britevio.boom.sim;

public interface ProgressListener {
	public void taskStarted(String taskName, int maxValue);
	public void progressMade(String taskName, int currentValue, int maxValue);
	public void taskFinished(String taskName);
}
