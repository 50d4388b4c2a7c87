/*
 * SNMPWalkPrinter is built like the monitors but sends its walked values through the message
 * submitter only. The test records the node, object and text of each message and expects
 * runMonitor to return "PRN=0".
 */
package com.britevio.boom.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.britevio.ext.IMonitorExt;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each walked value becomes one message: object = OID, text = value; -c picks the community ("private" sees field 2 alone). */
class SNMPWalkPrinterTest {

	@Test
	void sendsOneMessagePerValue(@TempDir Path dir) throws Exception {
		try (LocalSnmpd snmpd = new LocalSnmpd(dir)) {
			List<String> messages = new ArrayList<>();
			IMonitorExt mon = (IMonitorExt) SNMPWalkPrinter.getInstance("PRN", new String[] { "-h 127.0.0.1", "-p " + snmpd.port,
					"-v 2c", "-c private", "-o .1.3.6.1.4.1.99999.1" });
			mon.setMessageSubmitter((node, appl, group, object, text, severity, opts) -> messages.add(node + " " + object + "=" + text));
			assertEquals("PRN=0", mon.runMonitor());
			assertEquals(List.of("127.0.0.1 1.3.6.1.4.1.99999.1.2.7=20", "127.0.0.1 1.3.6.1.4.1.99999.1.2.8=60"), messages);
		}
	}
}
