package com.britevio.ext;

import java.util.HashMap;

/**
 * Receives the monitor values of a plug-in.
 */
public interface IMonitorSubmitter {
	public void submitMonitorValue(String monitor, double value, String object,
			HashMap optionalVariables);
}
