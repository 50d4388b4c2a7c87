/*
 * Callback contract through which a MonitorValue is handed to a listener.
 */
package com.britevio.agent.utils;

import com.britevio.agent.MonitorValue;

public interface IMonitorSubmitListener {
	public void submitMonitorValue(MonitorValue mv);
	
}
