package com.britevio.boom.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.britevio.ctrl.sc.in.ScPolicyTreeUpdate_Add;
import com.britevio.server.LocalServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The console as a person starts it: 005_com/rcp/run-console.sh (Equinox, under Xvfb where no
 * DISPLAY is set) with the autologin against the local server, judged by what it leaves behind:
 * its logs in target/console-test/work, the files it fetched into the user's directory, the
 * server's audit log and its log of the console's commands. The right password comes first: the wrong one's failed tries count towards
 * the server's lock of the user.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConsoleLoginTest {

	private static final Path ROOT = Paths.get("").toAbsolutePath();
	private static final Path RCP_HOME = ROOT.resolve(Paths.get("target", "console-test"));
	private static final Path WORK = RCP_HOME.resolve("work");
	/** Fetching the bundles (a fresh machine downloads them), assembling and the login. */
	private static final long LOGIN_TIMEOUT_MS = 300_000;
	private static final long WINDOW_TIMEOUT_MS = 120_000;

	private static final String AGENT_ID = UUID.randomUUID().toString();
	private static final String AGENT_LABEL = "consoletest agent";
	private static final String INDI_ID = UUID.randomUUID().toString();
	private static final String POLICY_FOLDER = "consoletest_policies";

	/** The views' data: an agent and an indication in the server's database. */
	@RegisterExtension
	static final LocalServer SERVER = new LocalServer()
			.before(s -> {
				// the server logs each command of the console (GUICMD) from level 7 on
				Path props = s.dir().resolve("boom.props");
				Files.writeString(props, Files.readString(props).replaceAll("(?m)^LOGLEVEL=.*$", "LOGLEVEL=7"));
				int agentPort;
				try (ServerSocket free = new ServerSocket(0)) {
					agentPort = free.getLocalPort();
				}
				s.update("DB", "INSERT INTO AGENTS (ID, HOSTNAME, IP, MODE, DESCRIPTION, LABEL, OS, APPROVED, DISABLED, PORT)"
						+ " VALUES (?, ?, ?, 0, '', ?, 'Linux', 1, 0, ?)", AGENT_ID, s.host(), s.host(), AGENT_LABEL, agentPort);
				long now = System.currentTimeMillis();
				s.update("DB", "INSERT INTO EVENTS (ID, SERVICE, NODE, APPLICATION, OBJECT, MSGGRP, TIME, MSGKEY, ACKKEY, SEVERITY, DUPL,"
						+ " STATE, INSTRUCTIONID, AUTOACTION, OPACTION, STIME, SOURCE, VALUE, MONITOR, AGENTNODE, ANNOT, TYPE_A, TYPE_K,"
						+ " FTIME, MSGTEXT) VALUES (?, '', ?, 'App', 'obj', 'Grp', ?, ?, '', 4, 0, '-', '', '', '', ?, 'Monitor:console', 1,"
						+ " 'console', ?, 0, 0, 0, ?, ?)", INDI_ID, s.host(), now, s.host() + ":" + INDI_ID, now, s.host(), now,
						"consoletest indication");
			});

	private Process m_console;

	@AfterEach
	void stopConsole() throws Exception {
		if (m_console != null) {
			stop(m_console);
			m_console = null;
		}
	}

	@Test
	@Order(1)
	void logsInAsAdministratorAndOpensTheWorkbenchWithTheServersData() throws Exception {
		ScPolicyTreeUpdate_Add folder = SERVER.run(new ScPolicyTreeUpdate_Add(SERVER.credentials("admin", "admin"),
				"/root/Policies", POLICY_FOLDER, ""));
		assertTrue(folder.isSuccess(), "a policy folder on the server");

		m_console = launch("admin");
		Path userDir = WORK.resolve("admin_" + SERVER.host());
		await("the login", () -> log(userDir), LOGIN_TIMEOUT_MS, "switching logs to user specific in directory: ",
				"Finish loading active messages", "starting workbench");
		await("the server's record of the login and of the console's fetches", SERVER::output, WINDOW_TIMEOUT_MS,
				"admin CONNECT", "GUICMD: GETAGENTCARDS", "GUICMD: GETACTIVEMESSAGES_EXT_ZIP", "GUICMD: GETPOLICIES");
		// The UI jobs run once the workbench runs: the agents view (NodeListView) gets the agent
		// tree, the assignments summary view is refreshed as it becomes visible, the policies arrive.
		await("the workbench window's views", () -> log(userDir), WINDOW_TIMEOUT_MS, "refreshAgentTrees start (complete tree)",
				"refreshAgentTrees end", "GAssignments 26", "GETPOLICIES is finished");

		assertTrue(Files.readString(userDir.resolve(Paths.get("policies", "policyGroups.xml"))).contains("name=\"" + POLICY_FOLDER + "\""),
				"the server's policy tree was fetched");
		String log = log(userDir);
		assertFalse(log.contains("UIJob failed"), log);
		assertTrue(m_console.isAlive(), "the workbench window stays open");
	}

	/**
	 * With TLS on (the login dialog's default, the console's JVM trusting the server's CA) the login
	 * and the first fetches work, and each connection sends TLS records only after its "+". The
	 * console checks the server's name: it connects by an address of this machine that the server's
	 * certificate names (the loopback address is not among them).
	 */
	@Test
	@Order(2)
	void logsInOverTls() throws Exception {
		String host = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
				.filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst().orElseThrow().getHostAddress();
		try (LocalServer.Relay relay = new LocalServer.Relay(SERVER.host(), SERVER.guiPort())) {
			m_console = launch("admin", host, relay.port(), true);
			Path userDir = WORK.resolve("admin_" + host);
			await("the login over TLS", () -> log(userDir), LOGIN_TIMEOUT_MS, "Finish loading active messages", "starting workbench",
					"GETPOLICIES is finished");
			stop(m_console);
			m_console = null;
			assertTrue(relay.assertTlsRecordsOnly() > 1);
		}
	}

	@Test
	@Order(3)
	void aWrongPasswordLeavesTheDialogOpenWithTheServersAnswer() throws Exception {
		m_console = launch("wrong");
		await("the server's answer", () -> log(WORK), LOGIN_TIMEOUT_MS, "login/password invalid");
		await("the server's record of the refused login", SERVER::output, WINDOW_TIMEOUT_MS, "admin WRONGCREDENTIALS");
		// After the autologin's tries the dialog shows the answer and waits for the user.
		long end = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < end) {
			assertTrue(m_console.isAlive(), "the login dialog stays open:\n" + consoleOutput());
			Thread.sleep(100);
		}
		Path userDir = WORK.resolve("admin_" + SERVER.host());
		String log = log(WORK) + log(userDir);
		assertFalse(log.contains("starting workbench"), log);
		assertFalse(log.contains("exiting..."), log);
		assertFalse(Files.exists(userDir.resolve("BoomClient_log.cfg")), "no user's logs");
	}

	/** run-console.sh with the autologin against SERVER (TLS off), in a fresh work directory. */
	private static Process launch(String password) throws IOException {
		return launch(password, SERVER.host(), SERVER.guiPort(), false);
	}

	/** The same to host:port; with tls, the console's JVM trusts the server's truststore (README). */
	private static Process launch(String password, String host, int port, boolean tls) throws IOException {
		deleteTree(WORK);
		Files.createDirectories(RCP_HOME);
		List<String> cmd = List.of("bash", ROOT.resolve(Paths.get("005_com", "rcp", "run-console.sh")).toString(),
				"-BOOM_HOST", host, "-BOOM_PORT", String.valueOf(port), "-BOOM_USER", "admin",
				"-BOOM_PASS", password, "-BOOM_AUTOLOGIN", "true", "-BOOM_TLS", String.valueOf(tls), "-BOOM_LOGLEVEL", "6");
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(ROOT.toFile()).redirectErrorStream(true)
				.redirectOutput(RCP_HOME.resolve("console.out").toFile());
		if (tls) {
			pb.environment().put("RCP_VMARGS", "-Djavax.net.ssl.trustStore=" + SERVER.dir().resolve("srv/etc/truststore.p12")
					+ " -Djavax.net.ssl.trustStorePassword=changeit");
		}
		pb.environment().put("JAVA_HOME", System.getProperty("java.home"));
		pb.environment().put("RCP_HOME", RCP_HOME.toString());
		pb.environment().put("CLASSES", ROOT.resolve(Paths.get("target", "classes")).toString());
		pb.environment().put("LIBS", libs().toString());
		return pb.start();
	}

	/**
	 * The program's libraries as links to the jars of this test's class path (the build copies
	 * target/lib only at package, after the tests), less the test framework's.
	 */
	private static Path libs() throws IOException {
		Path dir = RCP_HOME.resolve("lib");
		deleteTree(dir);
		Files.createDirectories(dir);
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			Path jar = Paths.get(entry).toAbsolutePath();
			String name = jar.getFileName().toString();
			if (name.endsWith(".jar") && !name.matches("(junit|opentest4j|apiguardian|surefire|common-java5|common-junit).*")
					&& !Files.exists(dir.resolve(name))) {
				Files.createSymbolicLink(dir.resolve(name), jar);
			}
		}
		return dir;
	}

	/** Waits until text holds every needle while the console runs; fails with what is missing and the output. */
	private void await(String what, Supplier<String> text, long timeoutMs, String... needles) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		for (;;) {
			String t = text.get();
			List<String> missing = Stream.of(needles).filter(n -> !t.contains(n)).toList();
			if (missing.isEmpty()) {
				return;
			}
			if (!m_console.isAlive() || System.currentTimeMillis() > end) {
				fail("no " + what + (m_console.isAlive() ? " in " + timeoutMs + " ms" : ": the console ended") + "; missing "
						+ missing + "\n== console output\n" + consoleOutput() + "\n== text\n" + t);
			}
			Thread.sleep(250);
		}
	}

	/** The console's log files (BoomClient_*.log) in dir: the startup logs in work, the user's in its directory. */
	private static String log(Path dir) {
		if (!Files.isDirectory(dir)) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		try (Stream<Path> files = Files.list(dir)) {
			for (Path p : (Iterable<Path>) files.filter(p -> p.getFileName().toString().matches("BoomClient_.*\\.log")).sorted()::iterator) {
				sb.append(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return sb.toString();
	}

	private static String consoleOutput() {
		try {
			return Files.readString(RCP_HOME.resolve("console.out"));
		} catch (IOException e) {
			return e.toString();
		}
	}

	/** Ends the script, the console's JVM and the Xvfb the script started. */
	private static void stop(Process p) throws Exception {
		List<ProcessHandle> tree = new ArrayList<>(p.descendants().toList());
		tree.add(p.toHandle());
		tree.forEach(ProcessHandle::destroy);
		for (ProcessHandle h : tree) {
			try {
				h.onExit().get(30, TimeUnit.SECONDS);
			} catch (TimeoutException e) {
				h.destroyForcibly();
				h.onExit().get(10, TimeUnit.SECONDS);
			}
		}
	}

	private static void deleteTree(Path dir) throws IOException {
		if (Files.exists(dir)) {
			try (Stream<Path> files = Files.walk(dir)) {
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}
}
