/*
 * Each run passes command-line style arguments and a number to SNMPWalkAction.run and compares the
 * returned text. The v2c get, the v3 authPriv get and the v2c walk all use the port LocalSnmpd
 * picked. A bad argument list comes back as text rather than as an exception.
 */
package com.britevio.boom.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** snmpget/snmpwalk-style text from a local snmpd, v2c and v3. */
class SNMPWalkActionTest {

	@Test
	void getsAndWalks(@TempDir Path dir) throws Exception {
		try (LocalSnmpd snmpd = new LocalSnmpd(dir)) {
			String port = "" + snmpd.port;
			assertEquals("1.3.6.1.2.1.1.1.0 = SNMP test agent\n", new SNMPWalkAction().run(
					new String[] { "-v", "2c", "-c", "public", "-p", port, "-get", "1.3.6.1.2.1.1.1.0", "127.0.0.1" }, 30));
			assertEquals("1.3.6.1.2.1.1.5.0 = testhost\n", new SNMPWalkAction().run(
					new String[] { "-v", "3", "-Xu", "v3user", "-Xa", "SHA", "-Xs", "authpass123", "-Xt", "AES", "-Xp", "privpass123",
							"-p", port, "-get", "1.3.6.1.2.1.1.5.0", "127.0.0.1" }, 30));
			// The walk starts at the enterprise subtree, so the four overridden values come back
			// in OID order: field 1 for rows 7 and 8, then field 2 for rows 7 and 8.
			String walk = new SNMPWalkAction().run(new String[] { "-v", "2c", "-c", "public", "-p", port, "127.0.0.1", "1.3.6.1.4.1.99999" }, 30);
			// startsWith leaves room for the summary text that follows the values, which the next
			// assertion checks.
			assertTrue(walk.startsWith("1.3.6.1.4.1.99999.1.1.7 = 10\n1.3.6.1.4.1.99999.1.1.8 = 30\n"
					+ "1.3.6.1.4.1.99999.1.2.7 = 20\n1.3.6.1.4.1.99999.1.2.8 = 60\n"), walk);
			assertTrue(walk.contains("Total objects received: 4"), walk);
		}
	}

	@Test
	void reportsAnOptionGivenWithoutItsValue() {
		// "-c" is the last argument, so it has no value; the result is the error text with a
		// leading newline, and nothing is thrown.
		assertEquals("\nMissing value for option -c", new SNMPWalkAction().run(new String[] { "127.0.0.1", "-c" }, 10));
	}
}
