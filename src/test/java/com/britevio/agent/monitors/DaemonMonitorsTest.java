/*
 * Starts real slapd, sshd, chronyd and nrpe processes, each with a configuration written to a
 * temporary directory, then runs the matching monitor through PluginRun and checks its values and
 * messages. daemon() records every process it starts, and stopDaemons ends them after each test.
 * The availability values are 5.0 on success, 1.0 when the daemon refuses the login, and -3.0 when
 * the port is closed or the host is rejected. closedPort() supplies both the free ports the
 * daemons listen on and the unreachable ports for the failure cases.
 */
package com.britevio.agent.monitors;

import static com.britevio.agent.monitors.PluginRun.closedPort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * LDAP, SSH, NTP and NRPE monitors against the Debian daemons (slapd, sshd, chronyd, nrpe), each
 * started here on a free loopback port with its own configuration in a temporary directory.
 */
class DaemonMonitorsTest {

	/**
	 * The account running the tests, used as the SSH login and as the user chronyd runs as.
	 */
	private static final String USER = System.getProperty("user.name");

	/**
	 * Processes started by the current test.
	 */
	private final List<Process> daemons = new ArrayList<>();

	@AfterEach
	void stopDaemons() throws InterruptedException {
		for (Process p : daemons) {
			p.destroy();
			p.waitFor();
		}
	}

	/** Starts a daemon in dir with the given configuration file and waits for its TCP port. */
	private void daemon(Path dir, String conf, int tcpPort, String... cmd) throws Exception {
		Files.writeString(dir.resolve("daemon.conf"), conf);
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("daemon.txt").toFile()).start();
		daemons.add(p);
		// Stops waiting once the daemon has exited, at once when tcpPort is 0 (chronyd has no TCP
		// port to probe), or else when the port accepts connections; the next assertion prints the
		// daemon's output if it died.
		PluginRun.await(() -> !p.isAlive() || tcpPort == 0 || listens(tcpPort));
		assertTrue(p.isAlive(), () -> PluginRun.read(dir.resolve("daemon.txt")));
	}

	/**
	 * A connect succeeds only once something listens on the port.
	 */
	private static boolean listens(int port) {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	void ldapBindsTheGivenUser(@TempDir Path dir) throws Exception {
		int port = closedPort();
		// A single mdb database stored in dir, with rootdn cn=admin,dc=test and password secret,
		// which gives the monitor an account to bind with.
		daemon(dir, "include /etc/ldap/schema/core.schema\nmodulepath /usr/lib/ldap\nmoduleload back_mdb\ndatabase mdb\n"
				+ "suffix dc=test\nrootdn cn=admin,dc=test\nrootpw secret\ndirectory " + dir + "\n", port,
				"/usr/sbin/slapd", "-d", "0", "-h", "ldap://127.0.0.1:" + port + "/", "-f", "daemon.conf");
		String url = "ldap://127.0.0.1:" + port + ":AVAILABILITY";
		// The right password gives 5.0; the wrong one gives 1.0.
		assertEquals(5.0, new PluginRun(LDAPMonitor.class, "127.0.0.1:" + port + " cn=admin,dc=test secret").run().values.get(url));
		assertEquals(1.0, new PluginRun(LDAPMonitor.class, "127.0.0.1:" + port + " cn=admin,dc=test wrong").run().values.get(url));
		int closed = closedPort();
		// Nothing listens on this port, so the monitor reports -3.0.
		assertEquals(-3.0, new PluginRun(LDAPMonitor.class, "127.0.0.1:" + closed + " cn=admin,dc=test secret").run()
				.values.get("ldap://127.0.0.1:" + closed + ":AVAILABILITY"));
	}

	@Test
	void sshLogsInWithTheMonitorsKey(@TempDir Path dir) throws Exception {
		// The daemon's host key has no passphrase.
		PluginRun.exec(dir, "ssh-keygen", "-q", "-t", "rsa", "-N", "", "-f", "host_rsa");
		// the monitor's SSH library reads PEM keys and signs with ssh-rsa
		PluginRun.exec(dir, "ssh-keygen", "-q", "-t", "rsa", "-m", "PEM", "-N", "", "-f", "id_rsa");
		int port = closedPort();
		daemon(dir, "ListenAddress 127.0.0.1\nHostKey " + dir + "/host_rsa\nPidFile " + dir + "/sshd.pid\nAuthorizedKeysFile " + dir
				+ "/id_rsa.pub\nStrictModes no\nPasswordAuthentication no\nKbdInteractiveAuthentication no\nUsePAM no\n"
				+ "HostKeyAlgorithms +ssh-rsa\nPubkeyAcceptedAlgorithms +ssh-rsa\nKexAlgorithms +diffie-hellman-group14-sha1\n", port,
				"/usr/sbin/sshd", "-D", "-e", "-p", "" + port, "-f", "daemon.conf");
		// One result per entry, in list order.
		double[] res = new double[3];
		int i = 0;
		for (String entry : List.of(port + " " + USER, port + " nosuchuser", closedPort() + " " + USER)) {
			PluginRun run = new PluginRun(SSHMonitor.class, "127.0.0.1:" + entry + " keypass");
			SSHMonitor ssh = (SSHMonitor) run.monitor;
			// Both paths are set before each run so that the monitor uses this test's known_hosts
			// file and key.
			ssh.knownHostPath = dir.resolve("known_hosts").toString();
			ssh.idRSAPath = dir.resolve("id_rsa").toString();
			res[i++] = run.run().values.get("127.0.0.1:AVAILABILITY");
		}
		// logged in, refused (no key for that user), closed port
		assertEquals(List.of(5.0, 1.0, -3.0), List.of(res[0], res[1], res[2]));
		// a host key other than the stored one is refused and reported
		PluginRun.exec(dir, "ssh-keygen", "-q", "-t", "rsa", "-N", "", "-f", "other_rsa");
		Files.writeString(dir.resolve("known_hosts"), "127.0.0.1 " + Files.readString(dir.resolve("other_rsa.pub")));
		PluginRun run = new PluginRun(SSHMonitor.class, "127.0.0.1:" + port + " " + USER + " keypass");
		((SSHMonitor) run.monitor).knownHostPath = dir.resolve("known_hosts").toString();
		((SSHMonitor) run.monitor).idRSAPath = dir.resolve("id_rsa").toString();
		assertEquals(-3.0, run.run().values.get("127.0.0.1:AVAILABILITY"));
		assertEquals(List.of("critical Certificate: WARNING! SSH certificate for 127.0.0.1 has changed!"), run.messages);
	}

	@Test
	void ntpReadsOffsetAndStratum(@TempDir Path dir) throws Exception {
		int port = closedPort();
		// Local stratum 8 lets chronyd serve time with no upstream source; the tcpPort of 0 skips
		// the TCP wait, and the NTP poll below checks readiness instead.
		daemon(dir, "port " + port + "\nbindaddress 127.0.0.1\nallow 127.0.0.1\nlocal stratum 8\ncmdport 0\npidfile " + dir
				+ "/chronyd.pid\ndriftfile " + dir + "/drift\n", 0, "/usr/sbin/chronyd", "-d", "-x", "-U", "-u", USER, "-f", "daemon.conf");
		NTPUDPClient probe = new NTPUDPClient();
		// The short timeout lets the await loop retry often.
		probe.setDefaultTimeout(Duration.ofMillis(200));
		PluginRun.await(() -> {
			try {
				return probe.getTime(InetAddress.getLoopbackAddress(), port) != null;
			} catch (IOException e) {
				return false;
			}
		});
		PluginRun run = new PluginRun(NTPMonitor.class, "127.0.0.1:" + port).run();
		assertEquals(5.0, run.values.get("127.0.0.1:AVAILABILITY"));
		assertEquals("8", run.opts.get("127.0.0.1:AVAILABILITY").get("stratum"));
		// Server and client share one clock, so the reported offset stays near zero.
		assertTrue(Math.abs(Long.parseLong((String) run.opts.get("127.0.0.1:AVAILABILITY").get("offset"))) < 1000);
	}

	@Test
	void nrpeRunsTheCommandAndReportsItsStatus(@TempDir Path dir) throws Exception {
		int port = closedPort();
		// nrpe refuses to run as root
		String user = USER.equals("root") ? "nrpe_user=nobody\nnrpe_group=nogroup\n" : "";
		// check_load prints one critical line and exits with status 2.
		daemon(dir, "server_address=127.0.0.1\nserver_port=" + port + "\nallowed_hosts=127.0.0.1\n" + user
				+ "command[check_load]=echo \"CRITICAL - load 9.50\"; exit 2\n", port, "/usr/sbin/nrpe", "-n", "-c", "daemon.conf", "-f");
		PluginRun run = new PluginRun(NRPEClient.class, "-H 127.0.0.1 -p " + port + " -c check_load -n").run();
		// The value is keyed by the hashCode of the command's output, and holds the exit status 2.
		assertEquals(Map.of("" + "CRITICAL - load 9.50".hashCode(), 2.0), run.values);
		assertEquals(List.of("critical null: CRITICAL - load 9.50"), run.messages);
		// With nothing listening on the port, the run throws instead of reporting a value.
		assertThrows(RuntimeException.class, () -> new PluginRun(NRPEClient.class, "-H 127.0.0.1 -p " + closedPort() + " -c check_load -n").run());
	}
}
