package com.britevio.ctrl.sc;

/**
 * interface working in Post Process method
 *
 * @param <T>
 */
public interface ICmdPostProcess<T extends ServerClient> {
	/**
	 * called after cmd has run, to post process data
	 *
	 * cmd may have failed
	 *
	 * @param cmd
	 */
	void postProcess(T cmd);
}
