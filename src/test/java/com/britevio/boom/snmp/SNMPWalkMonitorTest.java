/*
 * SNMPWalkMonitor is built through getInstance with one "-flag value" string per argument, and its
 * submitters are replaced by lambdas that record into lists. The monitor then runs against
 * LocalSnmpd twice: a v2c table walk with formulas, then a v3 single get.
 */
package com.britevio.boom.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.britevio.ext.IMonitorExt;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The monitor walks a table and submits calculated values per row, and gets a single value. */
class SNMPWalkMonitorTest {

	@Test
	void submitsCalculatedValues(@TempDir Path dir) throws Exception {
		try (LocalSnmpd snmpd = new LocalSnmpd(dir)) {
			List<String> values = new ArrayList<>();
			List<String> messages = new ArrayList<>();
			IMonitorExt mon = (IMonitorExt) SNMPWalkMonitor.getInstance("MON", new String[] { "-h 127.0.0.1", "-p " + snmpd.port,
					"-v 2c", "-c public", "-o .1.3.6.1.4.1.99999.1", "SUM_$OBJ = $1 + $2", "AVG_$OBJ = round(2 \\ SUM_$OBJ, 1)" });
			mon.setMonitorSubmitter((monitor, value, object, opts) -> values.add(object + "=" + value));
			mon.setMessageSubmitter((node, appl, group, object, text, severity, opts) -> messages.add(text));
			mon.runMonitor();
			// The order of submission is not part of the expectation, so the values are sorted
			// before they are compared.
			values.sort(null);
			assertEquals(List.of("AVG_7=15.0", "AVG_8=45.0", "SUM_7=30.0", "SUM_8=90.0"), values);
			assertEquals(List.of(), messages);

			values.clear();
			mon = (IMonitorExt) SNMPWalkMonitor.getInstance("MON", new String[] { "-h 127.0.0.1", "-p " + snmpd.port,
					"-v 3", "-Xu v3user", "-Xa SHA", "-Xs authpass123", "-Xt AES", "-Xp privpass123", "-get .1.3.6.1.4.1.99999.1.2.8" });
			mon.setMonitorSubmitter((monitor, value, object, opts) -> values.add(object + "=" + value));
			mon.setMessageSubmitter((node, appl, group, object, text, severity, opts) -> messages.add(text));
			mon.runMonitor();
			// A -get submits its value under the OID without the leading dot, and as a double: 60
			// becomes 60.0.
			assertEquals(List.of("1.3.6.1.4.1.99999.1.2.8=60.0"), values);
		}
	}
}
