/*
 * Reads a count-prefixed list of quoted text rows from an agent and hands each one to the perf
 * submitter as a single timestamped row, tagged with the agent's ID as an extra column.
 * readAndSubmit stops at the first throwable, while submitPerfRow absorbs its own parse and
 * database errors.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.server.db.DBException;
import com.britevio.server.perf.PerfSubmitter;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.utils.StrUtils;

public class ReadPerf {

	public void readAndSubmit(SDataInputStream is, AgentCard ac) {
		int success = 0;
		int size = 0;
		try {
			size = is.readInt();
			for (int k = 0; k < size; k++) {
				String values = is.readUTF();
				submitPerfRow(ac, values);
				success++;
			}
		} catch (Throwable e) {
			// Any throwable ends the batch, and the finally block still logs expected against
			// success, for example expected=5 success=2.
			RTLogger.print(4, "Error reading Perf from " + ac.getAgentHost(), e);
			return;
		} finally {
			if (size != 0 && RTLogger.getCurrentLevel() >= 4) {
				StringBuffer sb = new StringBuffer("Perf expected=");
				sb.append(size).append(" success=").append(success).append(" Agent=").append(ac.getAgentHost());
				RTLogger.print(4, sb);
			}
		}
	}

	public void submitPerfRow(AgentCard ac, String values) {
		try {
			if (values == null)
				return;
			// split the quoted row and remove quotes
			// 0 - fields
			// 1 - time
			// 3 - class name
			// from 4 - values
			StrUtils strUtils = new StrUtils();
			String[] arr = strUtils.processQuoted(values);
			for (int i = 0; i < arr.length; i++) {
				arr[i] = strUtils.removeQuotes(arr[i]);
			}

			// get fields
			String fields = arr[0];
			// A non-numeric time throws NumberFormatException, which the outer RuntimeException
			// handler catches, so the row is skipped.
			long time = Long.parseLong(arr[1]);
			String className = arr[3];

			PerfSubmitter ps = ServerEngine.getInstance().getPerfSubmitter();
			try {
				// values plus one extra column for the agent ID
				String[] narr = new String[arr.length - 4 + 1];
				int cc = 0;
				for (int i = 4; i < arr.length; i++) {
					narr[cc] = arr[i];
					cc++;
				}
				StringBuilder sb = new StringBuilder(fields);
				// The field list gains a matching agent-ID column with an inline type hint, so the
				// field count lines up with the extra value.
				sb.append(',').append("BOOMAGENTID").append("/*VARCHAR|50*/");
				fields = sb.toString();
				narr[narr.length - 1] = ac.getAgentID();
				ps.submitValues(time, fields, className, narr);
			} catch (DBException e) {
				RTLogger.print(5, "perfdata submit failing", e);
			}
		} catch (RuntimeException e) {
			RTLogger.print(5, "Error parsing time for rrd", e);
		}

	}

}
