package com.britevio.shared.jobs;

/**
 * A scheduled server job.
 */
public interface IServerJob {

	/**
	 * Text telling how the last run ended.
	 */
	String getLastRunResult();
}
