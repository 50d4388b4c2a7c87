package com.britevio.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.britevio.agent.AgentEngine;
import com.britevio.agent.HBCheckOnce;
import com.britevio.agent.PolicyRepository;
import com.britevio.sa.Opts;
import com.britevio.shared.Cryptor;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.ServerInfo;
import com.britevio.shared.ServerType;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.StrUtils;
import com.dalsano.AgentInfo;
import com.dalsano.TlsUtils;
import com.dalsano.crt.CertificateManager;
import com.dalsano.crt.TrustStoreClient;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * An approved agent on the agents' port (MAIN_SERVER_PORT), speaking as an agent does: its perf
 * rows, its CSR signed by the server's CA, and a TLS connection with the signed certificate.
 */
class AgentPortTest {

	private static final String AGENT_ID = UUID.randomUUID().toString();
	private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();
	private static final String OS = "Linux";
	private static final String PERF_CLASS = "AGENTPORTTEST";
	private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};
	/** Nothing listens on the agent's own port, so commands for it wait for its next ping. */
	private static int s_agentPort;

	@RegisterExtension
	static final LocalServer SERVER = new LocalServer()
			.before(s -> {
				try (ServerSocket free = new ServerSocket(0)) {
					s_agentPort = free.getLocalPort();
				}
				s.update("DB", "INSERT INTO AGENTS (ID, HOSTNAME, IP, MODE, DESCRIPTION, LABEL, OS, APPROVED, DISABLED, PORT)"
						+ " VALUES (?, ?, ?, 0, '', 'test agent', ?, 1, 0, ?)", AGENT_ID, HOST, HOST, OS, s_agentPort);
			});

	@Test
	void perfRowsLandInThePerfDatabaseAndChartsAreWritten() throws Exception {
		long time = System.currentTimeMillis();
		// as an agent's perf log writes it: fields, time, source, class, values
		String row = "_TIME/*BIGINT|20*/,CPUPCT/*DOUBLE|0*/ " + time + " \"IPerfMetric\" " + PERF_CLASS + " 12.5";
		try (Socket s = new Socket(HOST, SERVER.serverPort())) {
			s.setSoTimeout(30_000);
			SDataOutputStream out = new SDataOutputStream(s.getOutputStream(), 2);
			SDataInputStream in = new SDataInputStream(s.getInputStream());
			handshake(out);
			out.write('R');
			out.writeInt(1);
			out.writeUTF(row);
			out.flush();
			assertEquals('T', in.read());
		}
		Object value = null;
		for (long end = System.currentTimeMillis() + 30_000; value == null && System.currentTimeMillis() < end; Thread.sleep(300)) {
			try {
				value = SERVER.queryValue("DB_PERF", "SELECT CPUPCT FROM " + PERF_CLASS + " WHERE BOOMAGENTID = ? AND _TIME = ?", AGENT_ID, time);
			} catch (SQLException e) {
				// the server creates the table with the first row
			}
		}
		assertEquals(12.5, ((Number) value).doubleValue());

		// Chart01 draws the indication charts into srv/html, which the web front end serves
		assertTrue(Files.size(SERVER.dir().resolve("srv/html/activeMsgPie.png")) > 0);
		LocalServer.Web web = SERVER.web();
		HttpURLConnection c = web.open("/srv/html/activeMsgPie.png");
		assertEquals(200, c.getResponseCode());
		assertArrayEquals(PNG, Arrays.copyOf(c.getInputStream().readAllBytes(), 4));
	}

	@Test
	void agentCsrIsSignedAndTlsAccepted() throws Exception {
		CertificateManager agent = new CertificateManager();
		agent.initTrustStore(SERVER.dir().resolve(SERVER.setting("AGENT_TS_FILE")).toString(), SERVER.setting("AGENT_TS_PASS_ENCODED"));
		agent.initAgentKeyStore(CertificateManager.AGENT_CRT_ALIAS, HOST, SERVER.dir().resolve("agent.p12").toString(), Cryptor.encrypt4("agentpass"),
				List.of(HOST), List.of(HOST));
		String csr = new String(agent.getKsClient().createAgentCertificateRequest(CertificateManager.AGENT_CRT_ALIAS, List.of(HOST), List.of(HOST)));

		// the first ping sends the details with the CSR; the signed certificate comes with a later one
		String signed = null;
		for (long end = System.currentTimeMillis() + 30_000; signed == null && System.currentTimeMillis() < end; Thread.sleep(300)) {
			try (Socket s = new Socket(HOST, SERVER.serverPort())) {
				signed = ping(s, csr);
			}
		}
		assertNotNull(signed, "the server sent the signed certificate");
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(signed.getBytes()));
		Certificate ca = agent.getTsClient().getLatestCACertificate();
		cert.verify(ca.getPublicKey());
		TrustStoreClient serverTs = new TrustStoreClient("PKCS12", SERVER.dir().resolve(SERVER.setting("TS_FILE")), SERVER.setting("TS_PASS_ENCODED"));
		serverTs.loadKeyStore();
		assertEquals(cert, serverTs.getKeyStore().getCertificate(AGENT_ID), "the server keeps the agent's certificate");

		agent.getKsClient().importPrivateKeyCertificate(CertificateManager.AGENT_CRT_ALIAS, signed.getBytes());
		try (Socket plain = new Socket(HOST, SERVER.serverPort())) {
			plain.setSoTimeout(30_000);
			plain.getOutputStream().write('+');
			// the agent's TLS: its signed key, the server checked against the CA of the agents' truststore
			SSLSocket tls = (SSLSocket) TlsUtils.upgradeClientSocket(plain, agent);
			assertEquals(cert, tls.getSession().getLocalCertificates()[0]);
			// as the agent's heartbeat does, the exchange goes on over the TLS socket's streams
			ping(tls, null);
		}
		String json = SERVER.web().login("admin", "admin").get("/json/agent?id=" + AGENT_ID);
		assertEquals(64, JsonParser.parseString(json).getAsJsonObject().get("flags").getAsInt() & 64, "the server marks the agent TLS: " + json);
	}

	/** A monitor value whose application (sent in its options) names one of its custom attributes gets that attribute's value. */
	@Test
	void applicationFromTheOptionsTakesACustomAttribute() throws Exception {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		SDataOutputStream out = new SDataOutputStream(wire, 2);
		out.writeUTF(UUID.randomUUID() + "-" + Opts.toString(new TreeMap<>(Map.of("<$APPLICATION>", "web_<$CA1>", "CA1", "shop"))));
		out.writeDouble(95);
		out.writeLong(System.currentTimeMillis());
		for (String s : new String[] { "disk_used", "/var" }) {
			out.writeUTF(s);
		}
		out.writeInt(4);
		for (String s : new String[] { "text", "", "", "", HOST, "", "" }) {
			out.writeUTF(s);
		}
		out.writeInt(120);
		out.writeUTF("");
		out.writeUTF("");
		out.writeInt(0);
		out.writeInt(0);
		out.writeBoolean(true);
		SEventFwd sef = (SEventFwd) new SMonitorValue().read(new SDataInputStream(new ByteArrayInputStream(wire.toByteArray())));
		assertEquals("web_shop", sef.getApplication());
	}

	/**
	 * The agent as the README starts it, in TLS mode (trusting the agents' CA): its heartbeats reach
	 * the server, through a relay that sees TLS records only after each "+".
	 */
	@Test
	void agentInTlsModeTalksTlsToTheServer(@TempDir Path dir) throws Exception {
		String id = UUID.randomUUID().toString();
		try (LocalServer.Relay relay = new LocalServer.Relay(HOST, SERVER.serverPort())) {
			Files.createDirectories(dir.resolve("conf"));
			Files.copy(SERVER.dir().resolve(SERVER.setting("AGENT_TS_FILE")), dir.resolve("conf/truststore.p12"));
			Process agent = SERVER.startAgent(dir, id, "COMM_TYPE=TLS", "MAIN_SERVER_PORT=" + relay.port(), "AGENT_TLS_PORT=0",
					"TS_FILE=conf/truststore.p12", "TS_PASS_ENCODED=" + SERVER.setting("AGENT_TS_PASS_ENCODED"),
					"KS_FILE=conf/keystore.p12", "KS_PASS_ENCODED=" + Cryptor.encrypt4("agentpass"));
			try {
				// the server answers its heartbeat, and takes the message it sends on its start
				LocalServer.waitFor(60, () -> agentLog(dir).contains("HB: Server is online") && agentLog(dir).contains("M sent: 1 "));
			} finally {
				agent.destroy();
				agent.waitFor(30, TimeUnit.SECONDS);
			}
			assertTrue(relay.assertTlsRecordsOnly() > 0);
		}
	}

	/**
	 * The agent's check of its main server (HBCheckOnce, run while it is on a backup server) in TLS
	 * mode: the server answers, and what the check sends after its "+" is TLS records only.
	 */
	@Test
	void mainServerCheckInTlsModeGoesThroughTls(@TempDir Path dir) throws Exception {
		// the test engine keeps its queue files in the current directory
		List<Path> queues = Stream.of("monitorQueue.txt", "messageQueue.txt", "perfQueue.txt", "faQueue.txt").map(Paths::get)
				.filter(q -> !Files.exists(q)).toList();
		Files.createDirectories(dir.resolve("conf"));
		Files.copy(SERVER.dir().resolve(SERVER.setting("AGENT_TS_FILE")), dir.resolve("conf/truststore.p12"));
		Files.writeString(dir.resolve("conf/agent.conf"), "MAIN_SERVER_NAME=localhost\nMAIN_SERVER_IP=" + HOST + "\nCOMM_TYPE=TLS\nAGENT_PORT=0\nAGENT_ID=" + UUID.randomUUID()
				+ "\nTS_FILE=" + dir.resolve("conf/truststore.p12") + "\nTS_PASS_ENCODED=" + SERVER.setting("AGENT_TS_PASS_ENCODED")
				+ "\nKS_FILE=" + dir.resolve("conf/keystore.p12") + "\nKS_PASS_ENCODED=" + Cryptor.encrypt4("agentpass") + "\n");
		AgentEngine engine = new AgentEngine(dir, true, PolicyRepository.getInstance());
		try (LocalServer.Relay relay = new LocalServer.Relay(HOST, SERVER.serverPort())) {
			engine.initCertificateManager();
			assertTrue(new HBCheckOnce().checkHB(new ServerInfo(HOST, HOST, relay.port(), -1, ServerType.STANDARD, "", null, "wss", 30)));
			assertEquals(1, relay.assertTlsRecordsOnly());
		} finally {
			engine.stop();
			for (Path q : queues) {
				Files.deleteIfExists(q);
			}
		}
	}

	/** The agent's log files (BOOMAgent_*.log) in its directory. */
	private static String agentLog(Path dir) throws IOException {
		StringBuilder sb = new StringBuilder();
		try (DirectoryStream<Path> logs = Files.newDirectoryStream(dir, "BOOMAgent_*.log")) {
			for (Path log : logs) {
				sb.append(Files.readString(log));
			}
		}
		return sb.toString();
	}

	private static void handshake(SDataOutputStream out) throws IOException {
		out.write('V');
		out.writeInt(2);
		out.write('F');
		out.writeUTF(AGENT_ID);
	}

	/**
	 * One ping ('1') as the agent answers it: its details (with the CSR if given) when the server
	 * asks (55), the commands queued for it ('A') until the server's '0'. Returns the certificate of a
	 * STORE_SIGNED_CERT command, or null.
	 */
	private static String ping(Socket socket, String csr) throws IOException {
		socket.setSoTimeout(30_000);
		SDataOutputStream out = new SDataOutputStream(socket.getOutputStream(), 2);
		SDataInputStream in = new SDataInputStream(socket.getInputStream());
		handshake(out);
		out.write('1');
		String signed = null;
		for (int ch = in.read(); ch != '0'; ch = in.read()) {
			switch (ch) {
				case '2' -> out.write('3'); // the server asks for details, has commands, or has one more
				case 55 -> {
					out.writeUTF(AGENT_ID);
					out.writeUTF(OS);
					out.writeUTF(HOST + ":" + s_agentPort + new Gson().toJson(new AgentInfo("SOCKET", true, "5.11.0", csr)));
				}
				case 'A' -> {
					String[] cmd = in.readUTF().split(StrUtils.SEP);
					in.readInt();
					if (cmd.length > 2 && "STORE_SIGNED_CERT".equals(cmd[1])) {
						signed = cmd[2];
					}
					out.writeInt(0);
					out.writeUTF("");
				}
				case '3' -> {
					// that was the last command
				}
				default -> throw new IOException("unexpected from the server: " + ch);
			}
			out.flush();
		}
		return signed;
	}
}
