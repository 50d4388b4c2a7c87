/*
 * Adds an explicit start and a completion check to Runnable.
 */
package com.britevio.ctrl.sc;

public interface IRunnableExt extends Runnable {
	void start();
	boolean isFinished();
}
