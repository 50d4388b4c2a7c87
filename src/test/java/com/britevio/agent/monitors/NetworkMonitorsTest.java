package com.britevio.agent.monitors;

import static com.britevio.agent.monitors.PluginRun.closedPort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * ICMP, Telnet and the syslog receiver on loopback.
 */
class NetworkMonitorsTest {

	@Test
	void icmpGivesTheRoundTripOrAnError() throws Exception {
		PluginRun run = new PluginRun(ICMPMonitor.class, "127.0.0.1", "[bad]").run();
		assertTrue(run.values.get("127.0.0.1") >= 0);
		// A host that cannot be used gives -6 instead of a time.
		assertEquals(-6.0, run.values.get("[bad]"));
	}

	@Test
	void telnetLogsInThroughThePrompts() throws Exception {
		// a login prompt dialogue: the password "secret" gets a root prompt, any other a new login
		try (ServerSocket peer = PluginRun.serve(null, "login: ", l -> l.equals("exit") ? null : l.equals("alice") || l.equals("bob")
				? "Password: " : l.equals("secret") ? "Last login: today\r\n# " : "\r\nLogin incorrect\r\nlogin: ")) {
			List<Double> res = new ArrayList<>();
			// Each entry gets its own PluginRun, because the object key carries no user and a
			// shared run would overwrite the last value.
			for (String entry : List.of(peer.getLocalPort() + " alice secret", peer.getLocalPort() + " bob wrong", closedPort() + " carol x")) {
				PluginRun run = new PluginRun(TelnetMonitor.class, "127.0.0.1:" + entry).run();
				res.add(run.values.get("127.0.0.1:AVAILABILITY"));
				// the perf row's CTIME is the TIME value (-1 on failure)
				assertTrue(run.rows.get(0).contains(" CTIME=" + run.values.get("127.0.0.1:TIME") + " "), run.rows.get(0));
			}
			assertEquals(List.of(5.0, 1.0, -3.0), res);
		}
	}

	@Test
	void syslogdPassesMessagesUpToTheLevel() throws Exception {
		int port;
		// Binding port 0 finds a free UDP port, and the socket is closed again so that Syslogd can
		// bind it.
		try (DatagramSocket free = new DatagramSocket(0)) {
			port = free.getLocalPort();
		}
		PluginRun run = new PluginRun(Syslogd.class, "-p " + port, "-l 4").run();
		try (DatagramSocket sender = new DatagramSocket()) {
			PluginRun.await(() -> {
				// resent until the receiver is bound; <39> is auth.debug, below the level
				for (String m : List.of("<39>debug noise", "<34>disk full")) {
					try {
						// <34> is facility 4 times 8 plus severity 2, which is auth.crit and
						// passes the level.
						sender.send(new DatagramPacket(m.getBytes(), m.length(), InetAddress.getLoopbackAddress(), port));
					} catch (Exception e) {
						// BooleanSupplier cannot throw a checked exception, so the exception is
						// wrapped.
						throw new IllegalStateException(e);
					}
				}
				return !run.messages.isEmpty();
			});
			assertEquals("critical Auth: (Critical)disk full", run.messages.get(0));
			// Each resend of the critical line gives the same message, and the debug line never
			// shows up.
			assertTrue(run.messages.stream().allMatch(m -> m.equals(run.messages.get(0))));
		} finally {
			run.monitor.stop();
		}
	}
}
