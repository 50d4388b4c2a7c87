/*
 * Tests the agent's actions by calling run(parameters, timeout) and comparing the text it returns,
 * or through PluginRun for actions that are also monitors, which collects the values and messages
 * they report. Each peer an action talks to is started here on loopback and stopped in a finally
 * block: an HTTP server, an RMI registry with a JMX connector, or an AgentEngine.
 */
package com.britevio.agent.actions;

import static com.britevio.agent.monitors.PluginRun.closedPort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.britevio.agent.AgentEngine;
import com.britevio.agent.PolicyRepository;
import com.britevio.agent.monitors.GetAgentHealth;
import com.britevio.agent.monitors.PluginRun;
import com.sun.net.httpserver.HttpServer;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent's actions, run as the agent runs them: IAction.run(parameters, timeout), or
 * getInstance and runMonitor where the action is also a monitor.
 */
class ActionsTest {

	@Test
	void lookupsResolveThroughTheHostsFile() {
		// "[bad]" cannot resolve, so its line ends in "Lookup Error - " followed by a variable
		// error text, which is why only the start is compared.
		String out = new Lookup().run(new String[] { "localhost", "[bad]" }, 10);
		assertTrue(out.startsWith("Lookup action\nOrig: localhost\tLookup: 127.0.0.1\nOrig: [bad]\tLookup:  Lookup Error - "), out);
		assertEquals("RLookup action\nOrig: 127.0.0.1\tRLookup: localhost\n", new RLookup().run(new String[] { "127.0.0.1" }, 10));
	}

	@Test
	void getFileReadsOnlyBelowTheAgentDirectory() throws Exception {
		// The file lies under the relative "target" directory, so GetFile returns its content;
		// /etc/passwd lies outside and is answered with "File not found" even though it exists.
		Path f = Files.writeString(Files.createTempFile(Path.of("target"), "getfile", ".txt"), "line 1\nline 2\n");
		try {
			assertEquals("line 1\nline 2\n", new GetFile().run(new String[] { f.toString() }, 10));
			assertEquals("File not found: /etc/passwd", new GetFile().run(new String[] { "/etc/passwd" }, 10));
		} finally {
			Files.delete(f);
		}
	}

	@Test
	void getFileKeepsACharacterThatCrossesItsReadBuffer() throws Exception {
		// Files.writeString encodes as UTF-8, so the 1023 ASCII bytes put the two bytes of é at
		// offsets 1023 and 1024, on either side of the 1024-byte mark.
		String text = "a".repeat(1023) + "\u00e9\n";
		Path f = Files.writeString(Files.createTempFile(Path.of("target"), "getfile", ".txt"), text);
		try {
			assertEquals(text, new GetFile().run(new String[] { f.toString() }, 10));
		} finally {
			Files.delete(f);
		}
	}

	@Test
	void httpActionSendsThePageAsMessage() throws Exception {
		HttpServer peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		peer.createContext("/", ex -> {
			// The declared length 5 matches the five bytes of "hello".
			ex.sendResponseHeaders(200, 5);
			ex.getResponseBody().write("hello".getBytes());
			ex.close();
		});
		peer.start();
		try {
			String up = "http://127.0.0.1:" + peer.getAddress().getPort() + "/";
			// Nothing listens on closedPort(), so the connection is refused, which yields the
			// value -5.0 and the message text "Response code: (-5) Connection refused".
			String down = "http://127.0.0.1:" + closedPort() + "/";
			PluginRun run = new PluginRun(HttpAction.class, up, down).run();
			assertEquals(Map.of(up, 200.0, down, -5.0), run.values);
			assertEquals(List.of("normal " + up + ": hello", "normal " + down + ": Response code: (-5) Connection refused"), run.messages);
		} finally {
			peer.stop(0);
		}
	}

	@Test
	void httpActionReportsAMalformedAddressAfterAValidOne() throws Exception {
		HttpServer peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		peer.createContext("/", ex -> {
			// A length of -1 sends the 200 status with no body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		peer.start();
		try {
			String up = "http://127.0.0.1:" + peer.getAddress().getPort() + "/";
			// "no-url" cannot be parsed as an address; it still gets its own entry, 0.0, and the
			// valid address keeps its 200.0.
			assertEquals(Map.of(up, 200.0, "no-url", 0.0), new PluginRun(HttpAction.class, up, "no-url").run().values);
		} finally {
			peer.stop(0);
		}
	}

	@Test
	void jmxActionListsTheAttributesOfAnMBean() throws Exception {
		// the connector's stubs name this host, and both its sockets listen on loopback only
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		// Binds each RMI server socket to loopback with a backlog of 50.
		RMIServerSocketFactory loopback = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		// closedPort() serves here as a free port for the registry.
		int registry = closedPort();
		LocateRegistry.createRegistry(registry, null, loopback);
		Map<String, Object> env = new HashMap<>();
		env.put("jmx.remote.rmi.server.socket.factory", loopback);
		// Accepts only the credential array {"admin", "secret"}; any other array raises
		// SecurityException, and the assertion below expects its message to come back from the
		// action unchanged.
		env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) c -> {
			if (List.of("admin", "secret").equals(List.of((String[]) c))) {
				return new Subject();
			}
			throw new SecurityException("Authentication failed for " + ((String[]) c)[0]);
		});
		String url = "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + registry + "/jmxrmi";
		JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(url), env,
				ManagementFactory.getPlatformMBeanServer());
		server.start();
		try {
			String out = new JmxAction().run(new String[] { "-u", url, "-l", "admin", "-p", "secret", "-o", "java.lang:type=Runtime" }, 10);
			assertTrue(out.contains("java.lang:type=Runtime:VmName -> " + System.getProperty("java.vm.name") + "\n"), out);
			// No -o is given, so the call fails at login, before any MBean is named.
			RuntimeException e = assertThrows(RuntimeException.class, () -> new JmxAction().run(new String[] { "-u", url, "-l", "admin", "-p", "wrong" }, 10));
			assertEquals("Authentication failed for admin", e.getMessage());
		} finally {
			server.stop();
		}
	}

	@Test
	void getAgentHealthCountsTheAgentsMessages(@TempDir Path dir) throws Exception {
		// Keeps only the queue files that do not exist yet, so the cleanup deletes those the
		// engine creates and leaves any that were already there.
		List<Path> queues = List.of("monitorQueue.txt", "messageQueue.txt", "perfQueue.txt", "faQueue.txt").stream()
				.map(Path::of).filter(p -> !Files.exists(p)).toList();
		Files.createDirectories(dir.resolve("conf"));
		Files.writeString(dir.resolve("conf/agent.conf"), "MAIN_SERVER_NAME=localhost\nMAIN_SERVER_IP=127.0.0.1\nCOMM_TYPE=SOCKET\nAGENT_PORT=0\n");
		AgentEngine engine = new AgentEngine(dir, true, PolicyRepository.getInstance());
		try {
			// Extracts the TotalReceivedIndications counter and fails the test if the output lacks
			// it.
			ToLongFunction<String> received = out -> {
				Matcher m = Pattern.compile("TotalReceivedIndications=(\\d+)\n").matcher(out);
				assertTrue(m.find(), out);
				return Long.parseLong(m.group(1));
			};
			// Reading the counter before and after one sendMessage makes the check independent of
			// what the engine had already counted.
			long before = received.applyAsLong(new GetAgentHealth().run(new String[0], 10));
			engine.sendMessage(null, "app", "grp", "obj", "text", "normal", null);
			String out = new GetAgentHealth().run(new String[0], 10);
			assertEquals(before + 1, received.applyAsLong(out));
			assertTrue(out.startsWith("PreProcessingMonQueueSize="), out);
		} finally {
			// stop is not accessible from this class, so it is invoked reflectively.
			Method stop = AgentEngine.class.getDeclaredMethod("stop");
			stop.setAccessible(true);
			stop.invoke(engine);
			for (Path q : queues) {
				Files.deleteIfExists(q);
			}
		}
	}
}
