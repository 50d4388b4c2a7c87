package com.britevio.boom.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SNMPTrapd (in its own JVM, since it keeps spi/snmp in its working directory) turns a v2c trap from
 * snmptrap and a v3 inform from snmpinform (user from spi/snmp/users.asf) into messages, also after
 * a v3 SNMPWalkAction ran in its JVM; SNMPConfAction -status lists the instance.
 */
class SNMPTrapdTest {

	@Test
	void trapAndInformBecomeMessages(@TempDir Path dir) throws Exception {
		Path spi = Files.createDirectories(dir.resolve("spi/snmp"));
		Files.writeString(spi.resolve("engineid.dat"), "80:00:1f:88:80:11:22:33:44:55:66:77");
		Files.writeString(spi.resolve("users.asf"), "[{\"engineID\": \"80001f888011223344556677\", \"user\": \"informuser\","
				+ " \"authType\": \"SHA\", \"authPass\": \"authpass123\", \"privType\": \"AES\", \"privPass\": \"privpass123\"}]");
		int port = LocalSnmpd.freeUdpPort();
		Process trapd = LocalSnmpd.java(dir, List.of("-Dsnmp4j.listenAddress=udp:127.0.0.1/" + port,
				TrapdRunner.class.getName(), "-p", "" + port));
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(trapd.getInputStream())).lines().forEach(lines::add));
		reader.setDaemon(true);
		reader.start();
		try (Writer stdin = trapd.outputWriter()) {
			assertEquals("READY", lines.poll(30, TimeUnit.SECONDS), () -> log(dir));

			assertEquals(0, LocalSnmpd.netSnmp(dir, "snmptrap", "-v", "2c", "-c", "public", "127.0.0.1:" + port, "1234",
					"1.3.6.1.4.1.8072.2.3.0.1", "1.3.6.1.2.1.1.5.0", "s", "hello trap"), () -> log(dir));
			assertEquals("MSG 127.0.0.1 SNMPTrapd SNMP .1.3.6.1.4.1.8072.2.3.0.1 warning .1.3.6.1.2.1.1.3=0:00:12.34|"
					+ ".1.3.6.1.6.3.1.1.4.1.0=.1.3.6.1.4.1.8072.2.3.0.1|.1.3.6.1.2.1.1.5.0=hello trap|",
					lines.poll(20, TimeUnit.SECONDS), () -> log(dir));

			// a v3 walk in the same JVM (as in the agent) leaves SNMPTrapd's users in place
			try (LocalSnmpd snmpd = new LocalSnmpd(Files.createDirectories(dir.resolve("snmpd")))) {
				stdin.write("get " + snmpd.port + "\n");
				stdin.flush();
				// SNMPTrapd sets snmp4j's OID text format, which starts with a dot
				assertEquals(".1.3.6.1.2.1.1.5.0 = testhost", lines.poll(20, TimeUnit.SECONDS), () -> log(dir));
			}

			// snmpinform exits 0 only when SNMPTrapd answered the inform
			assertEquals(0, LocalSnmpd.netSnmp(dir, "snmpinform", "-v", "3", "-l", "authPriv", "-u", "informuser", "-a", "SHA",
					"-A", "authpass123", "-x", "AES", "-X", "privpass123", "127.0.0.1:" + port, "5678",
					"1.3.6.1.6.3.1.1.5.3", "1.3.6.1.2.1.2.2.1.1.1", "i", "1"), () -> log(dir));
			assertEquals("MSG 127.0.0.1 SNMPTrapd SNMP .1.3.6.1.6.3.1.1.5.3 warning .1.3.6.1.2.1.1.3=0:00:56.78|"
					+ ".1.3.6.1.6.3.1.1.4.1.0=.1.3.6.1.6.3.1.1.5.3|.1.3.6.1.2.1.2.2.1.1.1=1|",
					lines.poll(20, TimeUnit.SECONDS), () -> log(dir));

			stdin.write("status\n");
			stdin.flush();
			StringBuilder status = new StringBuilder();
			for (String line; (line = lines.poll(20, TimeUnit.SECONDS)) != null && !line.equals("END");) {
				status.append(line).append('\n');
			}
			assertTrue(status.toString().contains("Owner policy: TrapPolicy\nLocal ID: 80001f888011223344556677\nTraps Count: 2\n"), status::toString);
			assertTrue(status.toString().contains("engineID: \"80001f888011223344556677\", userName: \"informuser\", authType: \"SHA\", privType: \"AES\""),
					status::toString);
		} finally {
			if (!trapd.waitFor(10, TimeUnit.SECONDS)) {
				trapd.destroyForcibly().waitFor();
			}
		}
	}

	static String log(Path dir) {
		StringBuilder sb = new StringBuilder();
		for (String name : List.of("java.err", "net-snmp.out")) {
			try {
				sb.append(name).append(":\n").append(Files.readString(dir.resolve(name))).append('\n');
			} catch (Exception e) {
				// not written
			}
		}
		return sb.toString();
	}
}
