package com.britevio.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.britevio.shared.Condition;
import com.britevio.shared.IODataStream;
import com.britevio.shared.Policy;
import com.britevio.shared.PolicyFactory;

import com.britevio.shared.exceptions.CommunicationException;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.netty.client.Client;
import com.dalsano.netty.common.DeviceConnectivityListener;
import com.dalsano.netty.server.Server;
import com.dalsano.netty.server.ServerConnectionSettings;
import com.dalsano.netty.service.deploy.msg.DeployRequestMsg;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent's job as AgentEngine joins it: a monitor policy from policies/ is loaded and scheduled,
 * a value submitted for it goes through the calc engine, and the event built from the matched
 * condition lands in the monitor queue that SendTask sends to the server.
 */
class AgentMonitorFlowTest {

	/** The test constructor keeps its queue files in the current directory. */
	private static final List<String> QUEUE_FILES = List.of("monitorQueue.txt", "messageQueue.txt", "perfQueue.txt", "faQueue.txt");
	private static final String CONF = "MAIN_SERVER_NAME=localhost\nMAIN_SERVER_IP=127.0.0.1\nCOMM_TYPE=SOCKET\nAGENT_PORT=0\n";

	/** A test engine on dir with CONF as its conf/agent.conf; close() stops it and deletes the queue files it made. */
	private record Agent(AgentEngine engine, List<Path> ownFiles) implements AutoCloseable {
		static Agent start(Path dir) throws IOException {
			List<Path> ownFiles = QUEUE_FILES.stream().map(Paths::get).filter(p -> !Files.exists(p)).collect(Collectors.toList());
			Files.createDirectories(dir.resolve("conf"));
			Files.writeString(dir.resolve("conf").resolve("agent.conf"), CONF);
			return new Agent(new AgentEngine(dir, true, PolicyRepository.getInstance()), ownFiles);
		}

		@Override
		public void close() throws IOException {
			engine.stop();
			for (Path f : ownFiles) {
				Files.deleteIfExists(f);
			}
		}
	}

	/** A client on s with a 30 s read timeout, speaking the engine's protocol version. */
	private static SClient client(Socket s, AgentEngine engine) throws IOException {
		s.setSoTimeout(30_000);
		return new SClient(s, new SDataInputStream(s.getInputStream()), new SDataOutputStream(s.getOutputStream(), engine.getProtocolVersion()));
	}

	@Test
	void valueOfADeployedMonitorReachesTheSendQueue(@TempDir Path dir) throws Exception {
		Path policies = Files.createDirectories(dir.resolve("policies"));

		Policy p = Policy.createNewPolicy();
		p.setName("disk_used");
		p.setMonprog("#true");
		p.setIntervalStr("1h");
		Condition c = p.getConditions().getCondition(0);
		c.setThreshold(90);
		c.setSetSeverity(4);
		c.setSetText("Disk <$OBJECT> used <$VALUE>%");
		new PolicyFactory().storePolicy(p, policies.resolve("disk_used.mon.xml").toFile());

		try (Agent agent = Agent.start(dir)) {
			AgentEngine engine = agent.engine();
			engine.DIR_POLICIES = policies.toString();
			engine.initCalcEngines(engine.getPolicyRepository());
			engine.getPolicyRepository().init();
			assertTrue(engine.getPolicyRepository().getAssignedMonitors().contains("disk_used"));
			// the monitor task is registered on its own thread
			waitFor(() -> Tracker.checkIfExpired("disk_used") != -1);

			engine.getSubmitter().submit(new MonitorValue(95, System.currentTimeMillis(), "disk_used", "/var"));
			SendBuffer queue = engine.getMonitorQueue();
			waitFor(() -> queue.size() > 0);

			MonitorValue sent = (MonitorValue) queue.m_queue.peek();
			assertEquals("disk_used", sent.p2_policyName);
			assertEquals(4, sent.p4_severity);
			assertEquals("Disk /var used 95.0%", sent.p5_msg_text);
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void fallbackConditionIsSentWithTheValuesOwnObject(@TempDir Path dir) throws Exception {
		Path policies = Files.createDirectories(dir.resolve("policies"));

		// 85 is below the first condition's threshold but above its reset, so with no earlier
		// state the next condition applies, without the first one's object override
		Policy p = Policy.createNewPolicy();
		p.setName("disk_fallback");
		p.setMonprog("#true");
		p.setIntervalStr("1h");
		Condition high = p.getConditions().getCondition(0);
		high.setThreshold(90);
		high.setReset(80);
		high.setSetSeverity(5);
		high.setSetObject("all_disks");
		high.setSetText("Disk <$OBJECT> full");
		Condition warn = p.getConditions().addNewCondition();
		warn.setThreshold(70);
		warn.setReset(70);
		warn.setSetSeverity(3);
		warn.setSetText("Disk <$OBJECT> at <$VALUE>%");
		new PolicyFactory().storePolicy(p, policies.resolve("disk_fallback.mon.xml").toFile());

		try (Agent agent = Agent.start(dir)) {
			AgentEngine engine = agent.engine();
			engine.DIR_POLICIES = policies.toString();
			engine.initCalcEngines(engine.getPolicyRepository());
			engine.getPolicyRepository().init();
			waitFor(() -> Tracker.checkIfExpired("disk_fallback") != -1);

			engine.getSubmitter().submit(new MonitorValue(85, System.currentTimeMillis(), "disk_fallback", "/var"));
			SendBuffer queue = engine.getMonitorQueue();
			waitFor(() -> queue.size() > 0);

			MonitorValue sent = (MonitorValue) queue.m_queue.peek();
			assertEquals("/var", sent.p3_object);
			assertEquals(3, sent.p4_severity);
			assertEquals("Disk /var at 85.0%", sent.p5_msg_text);
		}
	}

	@Test
	void configCopiedFromAnotherMachineGetsANewAgentId(@TempDir Path dir) throws Exception {
		// with cloning support, an agent ID whose AGENT_IP and AGENT_HOST name another machine
		// is a copied one
		String copiedId = "0f6b5c1e-6a44-4c1b-9a53-2b0d7e1c9a11";
		Files.writeString(dir.resolve("agent.conf"), CONF
				+ "CLONING_SUPPORT=true\nAGENT_ID=" + copiedId + "\nAGENT_IP=192.0.2.1\nAGENT_HOST=clone.invalid\n");

		AProperties props = new AProperties(dir.toString());

		assertNotEquals(copiedId, props.getAgentID());
	}

	/** The proxy login that the agent installs for the whole JVM goes to its SOCKS proxy, not to a web server asking for a login. */
	@Test
	void proxyLoginIsGivenToTheProxyOnly(@TempDir Path dir) throws Exception {
		try (Agent agent = Agent.start(dir)) {
			AProperties ap = agent.engine().getAgentProperties();
			ap.setProxyHost("127.0.0.1");
			ap.setProxyPort(1080);
			ap.setProxyUser("proxyuser");
			ap.setProxyNonEnPass("proxypass");
			SocketFactory.getSocket(agent.engine(), 1000).close();
			assertEquals("proxyuser", Authenticator.requestPasswordAuthentication("127.0.0.1", null, 1080, "SOCKS5", "SOCKS authentication", null).getUserName());
			assertNull(Authenticator.requestPasswordAuthentication("127.0.0.1", null, 8080, "http", "site", "basic"));
		} finally {
			Authenticator.setDefault(null);
		}
	}

	/** The agent's netty server, as NettyEndpoint starts it with no master check, turns away a peer whose hello says it is a master. */
	@Test
	void helloClaimingMasterIsRefused() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Server server = new Server(new ServerConnectionSettings("agent", "127.0.0.1", port), null, null, true, 5000, 1000, null);
		server.start();
		Client peer = new Client("peer", List.of("127.0.0.1"), port, 5000, false, false, null, null, 0, true);
		CompletableFuture<Boolean> accepted = new CompletableFuture<>();
		peer.addDeviceConnectivityListener(new DeviceConnectivityListener() {
			public void deviceConnected(String deviceId, Certificate[] deviceCert) {
				accepted.complete(true);
			}

			public void deviceDisconnected(String deviceId) {
				accepted.complete(false);
			}
		});
		try {
			peer.start();
			assertFalse(accepted.get(30, TimeUnit.SECONDS));
		} finally {
			peer.shutdown();
			server.shutdown();
		}
	}

	/**
	 * A deploy request over the agent's netty server whose policy file never arrived: the failure is
	 * reported as the agent's own message.
	 */
	@Test
	void failedPolicyDeployOverNettyIsReportedAsMessage(@TempDir Path dir) throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		boolean ownDeployDir = !Files.exists(Paths.get("deployment"));
		Client peer = new Client("peer", List.of("127.0.0.1"), port, 5000, false, false, null, null, 0, false);
		NettyEndpoint endpoint = null;
		try (Agent agent = Agent.start(dir)) {
			AgentEngine engine = agent.engine();
			engine.getAgentProperties().setWsAgentPort(port);
			engine.initCalcEngines(engine.getPolicyRepository());
			endpoint = new NettyEndpoint(null, engine.getAgentProperties(), engine.getScheduler(), engine.deploymentHelper,
					engine.getPolicyRepository(), () -> null, null, engine);
			endpoint.startNettyServer(false);
			CompletableFuture<Boolean> connected = new CompletableFuture<>();
			peer.addDeviceConnectivityListener(new DeviceConnectivityListener() {
				public void deviceConnected(String deviceId, Certificate[] deviceCert) {
					connected.complete(true);
				}

				public void deviceDisconnected(String deviceId) {
					connected.complete(false);
				}
			});
			peer.start();
			assertTrue(connected.get(30, TimeUnit.SECONDS));
			DeployRequestMsg request = new DeployRequestMsg(engine.getAgentProperties().getAgentID(), "op1");
			request.setMonPolicy("missing.mon.xml");
			peer.sendMessage(request);
			waitFor(() -> engine.getMessageQueue().m_queue.stream()
					.anyMatch(m -> ((Message) m).p5_msg_text.startsWith("Deployment of policy missing.mon.xml failed.")));
		} finally {
			peer.shutdown();
			if (endpoint != null) {
				endpoint.stop();
			}
			if (ownDeployDir) {
				Files.deleteIfExists(Paths.get("deployment"));
			}
		}
	}

	/**
	 * The server ends the connection without its 'T' after an 'E' block: the emergency message the
	 * block carried was not confirmed, so the send fails and the message stays queued for the next
	 * block.
	 */
	@Test
	void emergencyMessageOfAnUnconfirmedBlockStaysQueued(@TempDir Path dir) throws Exception {
		try (Agent agent = Agent.start(dir); ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			AgentEngine engine = agent.engine();
			Thread peer = new Thread(() -> {
				try (Socket s = server.accept()) {
					s.shutdownOutput();
					s.getInputStream().transferTo(OutputStream.nullOutputStream());
				} catch (IOException e) {
					// the agent's side is gone
				}
			});
			peer.start();
			MsgBuffer messages = engine.getMessageQueue();
			engine.sendEmergency("Message storm detected", 1, "Storm Detection", "storm_policy");
			try (Socket s = new Socket(server.getInetAddress(), server.getLocalPort())) {
				SClient client = client(s, engine);
				assertThrows(CommunicationException.class, () -> messages.sendBlock(client));
			}
			peer.join(30_000);
			assertEquals(1, messages.GetEmergencies().size());
		}
	}

	/**
	 * While the server takes a block from a full queue, one more entry is queued, which pushes the
	 * oldest one out. The server's 'T' removes the entries sent; the new one stays. The monitor queue
	 * and the message queue, which sends its own 'E' block, each.
	 */
	@Test
	void entryQueuedWhileAFullQueueIsSentStaysQueued(@TempDir Path dir) throws Exception {
		try (Agent agent = Agent.start(dir)) {
			AgentEngine engine = agent.engine();
			SendBuffer values = new SendBuffer(dir.resolve("monq.dat").toString(), 3);
			MsgBuffer messages = new MsgBuffer(dir.resolve("msgq.dat").toString(), 3);
			for (int i = 1; i <= 3; i++) {
				values.put(new MonitorValue(i, System.currentTimeMillis(), "disk_used", "/var" + i));
				messages.put(new Message("app", "obj" + i, "text " + i, System.currentTimeMillis()));
			}
			assertQueuedDuringSendStays(engine, values, new MonitorValue(95, System.currentTimeMillis(), "disk_used", "/var4"), MonitorValue::new);
			assertQueuedDuringSendStays(engine, messages, new Message("app", "obj4", "text 4", System.currentTimeMillis()), Message::new);
		}
	}

	/** A value kept in the queue file while the agent is down is read back with the custom attributes it is sent with. */
	@Test
	void valueReadBackFromTheQueueFileKeepsItsCustomAttributes(@TempDir Path dir) throws Exception {
		try (Agent agent = Agent.start(dir)) {
			String file = dir.resolve("monq.dat").toString();
			SendBuffer stored = new SendBuffer(file, 3);
			MonitorValue mv = new MonitorValue(95, System.currentTimeMillis(), "disk_used", "/var");
			mv.m_CAs.put("<$APPLICATION>", "web");
			stored.put(mv);
			stored.storeInFile();
			MonitorValue read = (MonitorValue) new SendBuffer(file, 3).m_queue.peek();
			assertEquals(Map.of("<$APPLICATION>", "web"), read.m_CAs);
		}
	}

	private static void assertQueuedDuringSendStays(AgentEngine engine, SendBuffer queue, IODataStream late, Supplier<IODataStream> reader) throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread peer = new Thread(() -> {
				try (Socket s = server.accept()) {
					SDataInputStream in = new SDataInputStream(s.getInputStream());
					in.read();
					for (int n = in.readInt(); n > 0; n--) {
						reader.get().read(in);
					}
					queue.put(late);
					s.getOutputStream().write('T');
					s.getOutputStream().flush();
					in.read();
				} catch (IOException | InterruptedException e) {
					throw new IllegalStateException(e);
				}
			});
			peer.start();
			try (Socket s = new Socket(server.getInetAddress(), server.getLocalPort())) {
				SClient client = client(s, engine);
				assertEquals(3, queue.sendBlock(client));
			}
			peer.join(30_000);
			assertEquals(List.of(late), List.copyOf(queue.m_queue));
		}
	}

	/**
	 * A switch to TLS that keeps the key and trust store names (backed up as ENABLE_AGENT_TLS does),
	 * then a connection: the check drops the backup and keeps the stores still in use.
	 */
	@Test
	void connectionCheckAfterTlsSwitchKeepsTheStoresInUse(@TempDir Path dir) throws Exception {
		try (Agent agent = Agent.start(dir)) {
			AProperties props = agent.engine().getAgentProperties();
			Path ks = Files.writeString(dir.resolve("keystore.p12"), "ks");
			Path ts = Files.writeString(dir.resolve("truststore.p12"), "ts");
			props.setKsFile(ks.toString());
			props.setTsFile(ts.toString());
			Path backup = dir.resolve("conn_bkp.props");
			ConnectionSettingsBackupHelper.backup(backup);
			props.setCommType("TLS");
			agent.engine().setLastTimeOnline();

			new ConnectionCheckAfterTLSSwitchTask(60_000, backup).run();
			assertFalse(Files.exists(backup));
			assertTrue(Files.exists(ks));
			assertTrue(Files.exists(ts));
		}
	}

	/** A host taken off the allow list while the agent runs is turned away on its TLS port too. */
	@Test
	void hostRemovedAtRunTimeIsRefusedOnTheTlsPort(@TempDir Path dir) throws Exception {
		// a loopback client is always let in, so the client comes from this machine's own address
		InetAddress own = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
				.filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst().orElseThrow();
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		try (Agent agent = Agent.start(dir)) {
			agent.engine().getAgentProperties().setCommType(AProperties.TLS);
			agent.engine().getAgentProperties().setAgentTlsPort(port);
			AgentListener listener = new AgentListener(Collections.singletonMap(own.getHostAddress(), null), false);
			try (Socket s = new Socket()) {
				listener.runTlsSocket();
				listener.removeHost(own.getHostAddress());
				s.bind(new InetSocketAddress(own, 0));
				s.connect(new InetSocketAddress(own, port), 10_000);
				s.setSoTimeout(10_000);
				assertTrue(new String(s.getInputStream().readAllBytes()).startsWith("!Access Denied"));
			} finally {
				listener.shutdown();
			}
		}
	}
}
