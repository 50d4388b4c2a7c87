package com.britevio.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.britevio.server.LocalServer;
import com.britevio.shared.Condition;
import com.britevio.shared.Policy;
import com.britevio.shared.PolicyFactory;
import com.dalsano.server.cli.Cli;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.snmp4j.test.TrapReceiver;

/**
 * Server and agent as the README starts them (child JVMs): the agent registers and is approved by
 * AUTO_APPROVAL, a monitor policy is imported and deployed with the CLI, and the value its command
 * printed reaches the server's EVENTS table.
 */
class AgentServerTest {

	private static final String AGENT_ID = UUID.randomUUID().toString();
	private static final String POLICY = "e2e" + AGENT_ID.substring(0, 8);

	/**
	 * Unlicensed, the server takes one agent and one host: the shipped settings give the server's own
	 * events and the agent's one node name. IMPORT_POLICIES wants a server that already holds a
	 * policy: one lies in srv/policies before the start.
	 */
	@RegisterExtension
	static final LocalServer SERVER = new LocalServer().before(s -> {
		Path props = s.dir().resolve("boom.props");
		Files.writeString(props, Files.readString(props).replaceAll("(?m)^AUTO_APPROVAL=.*$", "AUTO_APPROVAL=true"));
		new PolicyFactory().storePolicy(policy("shipped", "#true"), s.dir().resolve("srv/policies/shipped.mon.xml").toFile());
	});

	private static Path s_agentDir;
	private static Process s_agent;

	@BeforeAll
	static void startAgent() throws Exception {
		s_agentDir = Files.createTempDirectory("boom-agent");
		s_agent = SERVER.startAgent(s_agentDir, AGENT_ID);
	}

	@AfterAll
	static void stopAgent() throws Exception {
		if (s_agent != null) {
			s_agent.destroy();
			s_agent.waitFor(30, TimeUnit.SECONDS);
		}
		LocalServer.deleteTree(s_agentDir);
	}

	@Test
	void monitorValueOfADeployedPolicyBecomesAnEvent() throws Exception {
		Path dir = Files.createDirectories(s_agentDir.resolve("import"));
		new PolicyFactory().storePolicy(policy(POLICY, "#sh -c \"echo <$NAME>=42 -object disk\""), dir.resolve(POLICY + ".mon.xml").toFile());
		assertTrue(cli("-c", "IMPORT_POLICIES", "-a", dir.toString()).endsWith(POLICY + ".mon.xml\tok\tlocal=1.0\tsrv=X\timported=1.0"));
		assertEquals(0, Cli.getResultCode());

		waitForAgentOnline();
		assertEquals("Deployment successful!", cli("-c", "DEPLOY", "-cc", AGENT_ID, "-a", "mon", "-a", POLICY));
		waitFor(() -> SERVER.queryValue("DB", "SELECT ID FROM EVENTS WHERE MONITOR = ?", POLICY) != null);
		assertEquals(42.0, SERVER.queryValue("DB", "SELECT VALUE FROM EVENTS WHERE MONITOR = ? AND OBJECT = ?", POLICY, "disk"));
		assertEquals("disk is 42.0", SERVER.queryValue("DB", "SELECT MSGTEXT FROM EVENTS WHERE MONITOR = ?", POLICY));
	}

	/**
	 * The two DCOM plug-ins load in the agent from JAVA policies and start their per-host work; with
	 * no DCOM peer on the host, each one's connection failure reaches the server as its message.
	 */
	@Test
	void dcomPluginsLoadFromJavaPolicies() throws Exception {
		Path dir = Files.createDirectories(s_agentDir.resolve("dcom"));
		Path props = Files.writeString(dir.resolve("winosperf.props"), "Win32_PerfRawData_PerfOS_Processor | PercentProcessorTime | cpu_busy | COUNTER=_Total | PERF\n");
		String host = "\n127.0.0.1 administrator secret";
		List<Policy> plugins = List.of(policy("ntlog" + POLICY, "com.britevio.dcom.REventLogListener" + host),
				policy("winos" + POLICY, "com.britevio.dcom.WinOSPerf\n" + props + host));
		for (Policy p : plugins) {
			p.setCallType("JAVA");
			new PolicyFactory().storePolicy(p, dir.resolve(p.getName() + ".mon.xml").toFile());
		}
		assertTrue(cli("-c", "IMPORT_POLICIES", "-a", dir.toString()).contains("imported=1.0"));
		waitForAgentOnline();
		for (Policy p : plugins) {
			assertEquals("Deployment successful!", cli("-c", "DEPLOY", "-cc", AGENT_ID, "-a", "mon", "-a", p.getName()));
		}
		waitFor(() -> SERVER.queryValue("DB", "SELECT ID FROM EVENTS WHERE APPLICATION = ?", "NTLog") != null);
		waitFor(() -> SERVER.queryValue("DB", "SELECT ID FROM EVENTS WHERE APPLICATION = ?", "JRWIN_MPI") != null);
		assertTrue(((String) SERVER.queryValue("DB", "SELECT MSGTEXT FROM EVENTS WHERE APPLICATION = ?", "NTLog"))
				.startsWith("EventListener for host: 127.0.0.1 has been unexpectedly stopped"));
	}

	/**
	 * TrapReceiver forwards traps to the agent's port; the agent parses each indication line and
	 * sends it on as a message, and both traps reach EVENTS.
	 */
	@Test
	void trapsForwardedByTrapReceiverBecomeEvents() throws Exception {
		int port;
		try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		String agentPort = Files.readString(s_agentDir.resolve("conf/agent.conf")).replaceAll("(?s).*\\bAGENT_PORT=(\\d+).*", "$1");
		Process receiver = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				"-Dsnmp4j.listenAddress=udp:127.0.0.1/" + port, TrapReceiver.class.getName(), "-p", "" + port, "-ap", agentPort, "-ah", "127.0.0.1")
				.directory(s_agentDir.toFile()).redirectErrorStream(true).redirectOutput(s_agentDir.resolve("trapreceiver.out").toFile()).start();
		try {
			// listening once its port can't be bound
			waitFor(() -> {
				try (DatagramSocket probe = new DatagramSocket(port, InetAddress.getLoopbackAddress())) {
					return false;
				} catch (SocketException e) {
					return true;
				}
			});
			waitForAgentOnline();
			for (String text : List.of("first trap", "second trap")) {
				assertEquals(0, new ProcessBuilder("snmptrap", "-m", "", "-v", "2c", "-c", "public", "127.0.0.1:" + port, "",
						"1.3.6.1.4.1.8072.2.3.0.1", "1.3.6.1.2.1.1.5.0", "s", text).inheritIO().start().waitFor());
				waitFor(() -> SERVER.queryValue("DB", "SELECT ID FROM EVENTS WHERE APPLICATION = ? AND NODE = ? AND MSGTEXT LIKE ?",
						"SNMPTrapd", "127.0.0.1", "%.1.3.6.1.2.1.1.5.0=" + text + "%") != null);
			}
		} finally {
			receiver.destroyForcibly().waitFor();
		}
		// a line without text is refused
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(agentPort))) {
			s.getOutputStream().write("Eh=127.0.0.1 a=SNMPTrapd".getBytes());
			assertEquals('F', s.getInputStream().read());
		}
		// a line sent after the command byte, its quoted text in two parts, is taken whole
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(agentPort))) {
			for (String part : List.of("E", "h=127.0.0.1 a=SNMPTrapd o=split t=\"split", " trap\"")) {
				s.getOutputStream().write(part.getBytes());
				Thread.sleep(300);
			}
			assertEquals('T', s.getInputStream().read());
		}
		waitFor(() -> SERVER.queryValue("DB", "SELECT ID FROM EVENTS WHERE APPLICATION = ? AND MSGTEXT = ?", "SNMPTrapd", "split trap") != null);
	}

	/** A monitor running prog every 2 s; a value above 10 gives a major event "<object> is <value>". */
	private static Policy policy(String name, String prog) {
		Policy p = Policy.createNewPolicy();
		p.setName(name);
		p.setMonprog(prog);
		p.setIntervalStr("2s");
		Condition c = p.getConditions().getCondition(0);
		c.setThreshold(10);
		c.setSetSeverity(4);
		c.setSetText("<$OBJECT> is <$VALUE>");
		return p;
	}

	private static String cli(String... args) {
		return SERVER.cli(args);
	}

	private static void waitForAgentOnline() throws Exception {
		waitFor(() -> cli("-c", "GET_AGENTS_STATUS", "-cc", "agtid", "-a", AGENT_ID).endsWith(" approved enabled not_firewalled online"));
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		LocalServer.waitFor(40, condition);
	}
}
