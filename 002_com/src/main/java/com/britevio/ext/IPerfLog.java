package com.britevio.ext;

import java.util.List;

/**
 * Receives the performance rows of a plug-in: one row of metrics of a class at a time.
 */
public interface IPerfLog {
	public void submitPerfRow(String perfClass, long time, List<IPerfMetric> values);
}
