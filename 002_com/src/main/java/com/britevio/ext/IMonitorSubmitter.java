package com.britevio.ext;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives the monitor values of a plug-in.
 */
public interface IMonitorSubmitter {
	public void submitMonitorValue(String monitor, double value, String object,
			HashMap optionalVariables);

	/**
	 * For callers that hold the variables as a Map: hands a HashMap copy to the method above.
	 */
	public default void submitMonitorValue(String monitor, double value, String object,
			Map optionalVariables) {
		submitMonitorValue(monitor, value, object,
				optionalVariables == null ? null : new HashMap(optionalVariables));
	}
}
