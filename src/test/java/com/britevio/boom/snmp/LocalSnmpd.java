package com.britevio.boom.snmp;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Debian's snmpd on a free loopback UDP port with its own config in a temp dir: community "public"
 * ("private" sees field 2 alone), v3 user "v3user" (SHA authpass123, AES privpass123), and a
 * small table under .1.3.6.1.4.1.99999.1 (field 1: 10 and 30, field 2: 20 and 60, rows 7 and 8).
 * Also starts the other processes the SNMP tests use.
 */
final class LocalSnmpd implements AutoCloseable {

	final int port;
	private final Process m_process;

	LocalSnmpd(Path dir) throws Exception {
		port = freeUdpPort();
		Path persist = Files.createDirectories(dir.resolve("persist"));
		Path conf = dir.resolve("snmpd.conf");
		Path log = dir.resolve("snmpd.log");
		Files.writeString(conf, String.join("\n",
				"[snmp] persistentDir " + persist,
				"rocommunity public 127.0.0.1",
				"rocommunity private 127.0.0.1 .1.3.6.1.4.1.99999.1.2",
				"createUser v3user SHA authpass123 AES privpass123",
				"rouser v3user priv",
				"sysName testhost",
				"sysDescr SNMP test agent",
				"override .1.3.6.1.4.1.99999.1.1.7 integer 10",
				"override .1.3.6.1.4.1.99999.1.2.7 integer 20",
				"override .1.3.6.1.4.1.99999.1.1.8 integer 30",
				"override .1.3.6.1.4.1.99999.1.2.8 integer 60") + "\n");
		String snmpd = new File("/usr/sbin/snmpd").exists() ? "/usr/sbin/snmpd" : "snmpd";
		m_process = new ProcessBuilder(snmpd, "-f", "-C", "-c", conf.toString(), "-Lf", log.toString(),
				"-p", dir.resolve("snmpd.pid").toString(), "udp:127.0.0.1:" + port)
				.redirectErrorStream(true).redirectOutput(dir.resolve("snmpd.out").toFile()).start();
		// snmpd logs its version once its ports are open
		long end = System.currentTimeMillis() + 20000;
		while (!(Files.exists(log) && Files.readString(log).contains("NET-SNMP version"))) {
			if (!m_process.isAlive() || System.currentTimeMillis() > end) {
				close();
				throw new IllegalStateException("snmpd did not start: " + (Files.exists(log) ? Files.readString(log) : ""));
			}
			Thread.sleep(100);
		}
	}

	static int freeUdpPort() throws IOException {
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** A JVM on this test's class path, working in dir. */
	static Process java(Path dir, List<String> args) throws IOException {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path")));
		cmd.addAll(args);
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectError(dir.resolve("java.err").toFile()).start();
	}

	/** Runs a net-snmp command (snmptrap, snmpinform) without MIBs; returns its exit code, output in dir/net-snmp.out. */
	static int netSnmp(Path dir, String command, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(command, "-m", ""));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("net-snmp.out").toFile())).start();
		if (!p.waitFor(30, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			return -1;
		}
		return p.exitValue();
	}

	@Override
	public void close() throws InterruptedException {
		m_process.destroy();
		m_process.waitFor();
	}
}
