/*
 * Reads monitor values in the same way as messages: a count, then each SMonitorValue decoded,
 * filtered against the card's processed-monitor map, resolved and collected into the returned
 * list.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.io.SDataInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ReadMonitorValues extends ReadAbstract {

	public List<SEventFwd> read(SDataInputStream is, AgentCard ac) {
		long start = System.currentTimeMillis();

		ArrayList<SEventFwd> al = new ArrayList<>();
		try {
			int size = is.readInt();
			String mInstructionServer = ServerEngine.getInstance().getServerProps().getInstruction_server();
			for (int i = 0; i < size; i++) {
				SMonitorValue mv = new SMonitorValue();
				Object o = mv.read(is);
				SEventFwd sef = null;
				// If read returns an SEventFwd it is used as is; otherwise the decoded value is
				// wrapped in a new SEventFwd.
				if (o instanceof SEventFwd) {
					sef = (SEventFwd) o;
				} else {
					sef = new SEventFwd(mv);
				}
				// we already have this value, ignore
				if (!ac.m_lastMonitorProcessedIDs.containsKey(sef)) {
					resolveFields(ac, mInstructionServer, sef);
					al.add(sef);
					ac.m_lastMonitorProcessedIDs.put(sef, null);
					if (RTLogger.getCurrentLevel() >= 5) {
						RTLogger.print(5, "" + sef);
					}
				}
			}
			if (size > 0 && RTLogger.getCurrentLevel() >= 3) {
				StringBuffer sb = new StringBuffer();
				sb.append("Completed receiving ").append(size).append(" monitor values from Agent: ").append(ac.getAgentHost()).append(' ').append((System.currentTimeMillis() - start));
				RTLogger.print(3, sb);
			}
		} catch (IOException e) {
			// On a read failure the partial list is returned, and the summary log above is skipped
			// because the exception jumps past it.
			if (RTLogger.getCurrentLevel() >= 2) {
				StringBuffer sb = new StringBuffer();
				sb.append("ERROR receiving ").append(" monitor values from Agent: ").append(ac.getAgentHost());
				RTLogger.print(2, sb.toString(), e);
			}
		}

		return al;
	}

}
