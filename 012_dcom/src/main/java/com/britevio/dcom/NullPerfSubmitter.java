/*
 * Implements the performance log by printing each row as one tab-indented line holding the monitor
 * name, the timestamp and every metric value in list order.
 */
package com.britevio.dcom;

import com.britevio.ext.IPerfLog;
import com.britevio.ext.IPerfMetric;

import java.util.List;

public class NullPerfSubmitter  implements IPerfLog {

	@Override
	public void submitPerfRow(String monitor, long timestamp,
			List<IPerfMetric> metrics) {

		System.out.print("	"+monitor+" "+timestamp);
		// A null metric list still ends the line, with a single space after the timestamp.
		if (metrics != null) {
			for (int i = 0; i < metrics.size(); i++) {
				System.out.print(" "+metrics.get(i).getValue());
			}
		}
		else {
			System.out.print(" ");
		}
		System.out.println();
		
	}
}
