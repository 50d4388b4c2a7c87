/*
 * Hands performance records to the agent engine's performance queue one at a time. A null list is
 * skipped, and any exception is logged at level 3 rather than thrown.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.dalsano.netty.service.events.PerfAgt;

import java.util.List;

public class SendPerfToServer {

	public void enqueuePerfRecord(PerfAgt record) {
		try {
			AgentEngine.getInstance().getPerfQueue().putPerfRecord(record);
		} catch (Exception e) {
			RTLogger.print(3, "unexpected", e);
		}
	}

	public void enqueuePerfRecord(List<PerfAgt> record) {
		try {
			if (record != null)
				for (PerfAgt agt : record) {
					this.enqueuePerfRecord(agt);
				}
		} catch (Exception e) {
			RTLogger.print(3, "unexpected", e);
		}
	}
}
