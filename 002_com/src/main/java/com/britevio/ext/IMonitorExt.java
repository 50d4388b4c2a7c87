package com.britevio.ext;

/**
 * A monitor that is also told its interval and may submit monitor values.
 */
public interface IMonitorExt extends IMonitor {
	public void setInterval(long ms);

	public void setMonitorSubmitter(IMonitorSubmitter submitter);

	public default String dispatchRequest() {
		return null;
	}
}
