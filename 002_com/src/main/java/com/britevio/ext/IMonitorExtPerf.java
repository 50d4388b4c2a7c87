package com.britevio.ext;

/**
 * A monitor that also submits performance rows.
 */
public interface IMonitorExtPerf extends IMonitorExt {
	public void setPerfSubmitter(IPerfLog submitter);
}
