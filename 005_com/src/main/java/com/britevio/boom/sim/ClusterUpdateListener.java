package com.britevio.boom.sim;

/**
 * Interface that defines methods for handling clustering completion.
 */
public interface ClusterUpdateListener {
	/**
	 * Called after every clustering batch, even an empty one, and when switching to an already
	 * clustered mode.
	 */
	void clustersUpdated();
}
