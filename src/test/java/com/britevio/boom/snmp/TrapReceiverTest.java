/*
 * Starts the snmp4j TrapReceiver tool in its own JVM through LocalSnmpd.java and points it at a
 * loopback ServerSocket that stands in for the agent. The test accepts the tool's connection and
 * sends v2c traps with snmptrap until the forwarded text contains END. It then writes 'T' back and
 * checks the record's header fields and its varbind text.
 */
package com.britevio.boom.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.test.TrapReceiver;

/** The TrapReceiver tool forwards a received trap to the agent's indication port as an "E" record. */
class TrapReceiverTest {

	/**
	 * The record's t="..." field ends with the last varbind value of the trap sent here, a newline
	 * and the closing quote. Seeing this marks the whole record as received.
	 */
	private static final String END = "=to agent\n\"";

	@Test
	void forwardsTrapToAgent(@TempDir Path dir) throws Exception {
		int port = LocalSnmpd.freeUdpPort();
		try (ServerSocket agent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// accept() waits at most 30 s, so a receiver that never connects fails the test
			// instead of hanging it.
			agent.setSoTimeout(30000);
			Process receiver = LocalSnmpd.java(dir, List.of("-Dsnmp4j.listenAddress=udp:127.0.0.1/" + port, TrapReceiver.class.getName(),
					"-p", "" + port, "-ap", "" + agent.getLocalPort(), "-ah", "127.0.0.1"));
			// The receiver's standard output is drained so that a full pipe can't stall the child
			// process.
			Thread.ofVirtual().start(() -> {
				try {
					receiver.getInputStream().transferTo(OutputStream.nullOutputStream());
				} catch (IOException e) {
					// ended
				}
			});
			try (Socket s = agent.accept()) {
				// The 500 ms read timeout ends a read attempt quickly when nothing has come, so
				// the loop can send another trap.
				s.setSoTimeout(500);
				InputStream in = s.getInputStream();
				StringBuilder got = new StringBuilder();
				// the receiver may not listen yet: send until a record arrives
				for (int i = 0; i < 30 && !got.toString().contains(END); i++) {
					assertEquals(0, LocalSnmpd.netSnmp(dir, "snmptrap", "-v", "2c", "-c", "public", "127.0.0.1:" + port, "1234",
							"1.3.6.1.4.1.8072.2.3.0.1", "1.3.6.1.2.1.1.5.0", "s", "to agent"), () -> SNMPTrapdTest.log(dir));
					byte[] buf = new byte[8192];
					try {
						// A record can arrive over several reads, so bytes are appended until END
						// appears; a read of -1 at end of stream also stops the loop.
						for (int n; !got.toString().contains(END) && (n = in.read(buf)) > 0;) {
							got.append(new String(buf, 0, n, StandardCharsets.UTF_8));
						}
					} catch (SocketTimeoutException e) {
						// nothing yet
					}
				}
				s.getOutputStream().write('T');
				assertTrue(got.toString().startsWith("{Eh=127.0.0.1 a=SNMPTrapd g=SNMP o=.1.3.6.1.4.1.8072.2.3.0.1 s=warning "), got::toString);
				assertTrue(got.toString().contains(" t=\".1.3.6.1.2.1.1.3=0:00:12.34\n.1.3.6.1.6.3.1.1.4.1.0=.1.3.6.1.4.1.8072.2.3.0.1\n"
						+ ".1.3.6.1.2.1.1.5.0=to agent\n\""), got::toString);
			} finally {
				// The receiver is killed and waited for even when an assertion failed.
				receiver.destroyForcibly().waitFor();
			}
		}
	}
}
