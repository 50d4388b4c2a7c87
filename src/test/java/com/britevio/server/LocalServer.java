package com.britevio.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.britevio.ctrl.sc.ServerClient;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.server.cli.Cli;
import com.dalsano.server.cli.Credentials;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * The real server for a test class, started the way the README says: 002_com/dist copied to a temp
 * working directory (boom.props pointed at free ports), com.britevio.server.ServerEngine in a child
 * JVM on the test class path with the build's --add-exports/--add-opens flags. It runs from the
 * class's start to its end:
 *
 * <pre>
 * &#64;RegisterExtension
 * static final LocalServer SERVER = new LocalServer().before(s -&gt; ...).after(s -&gt; ...);
 * </pre>
 *
 * The databases are made for each server on the MariaDB that dist/boom.props names (createDatabases).
 */
public final class LocalServer implements BeforeAllCallback, AfterAllCallback {

	/** Work done around the server's run, with the working directory and the databases at hand. */
	public interface Step {
		void run(LocalServer server) throws Exception;
	}

	private static final Path DIST = Paths.get("002_com", "dist");
	private static final long START_TIMEOUT_MS = 180_000;

	private final List<Step> m_before = new ArrayList<>();
	private final List<Step> m_after = new ArrayList<>();
	private final Properties m_distProps = new Properties();
	private Path m_dir;
	private Process m_process;
	private int m_serverPort;
	private int m_guiPort;
	private int m_httpPort;

	/** Runs once the working directory is made, before the server starts (files in srv/, rows in the DB). */
	public LocalServer before(Step step) {
		m_before.add(step);
		return this;
	}

	/** Runs after the server has stopped (clean up rows made for the run). */
	public LocalServer after(Step step) {
		m_after.add(step);
		return this;
	}

	@Override
	public void beforeAll(ExtensionContext context) throws Exception {
		start();
	}

	@Override
	public void afterAll(ExtensionContext context) throws Exception {
		stop();
	}

	public void start() throws Exception {
		try (InputStream in = Files.newInputStream(DIST.resolve("boom.props"))) {
			m_distProps.load(in);
		}
		m_dir = Files.createTempDirectory("boom-server");
		copyTree(DIST, m_dir);
		createDatabases();
		// the server's ports stay held while the steps run, so a socket a step opens (a peer on
		// port 0) cannot be given one of them
		try (ServerSocket server = new ServerSocket(0); ServerSocket gui = new ServerSocket(0); ServerSocket http = new ServerSocket(0)) {
			m_serverPort = server.getLocalPort();
			m_guiPort = gui.getLocalPort();
			m_httpPort = http.getLocalPort();
			Path props = m_dir.resolve("boom.props");
			String text = Files.readString(props)
					.replaceAll("(?m)^MAIN_SERVER_PORT=.*$", "MAIN_SERVER_PORT=" + m_serverPort)
					.replaceAll("(?m)^GUI_PORT=.*$", "GUI_PORT=" + m_guiPort)
					.replaceAll("(?m)^HTTP_PORT=.*$", "HTTP_PORT=" + m_httpPort)
					.replaceAll("(?m)^DB.DbName=.*$", "DB.DbName=" + m_distProps.getProperty("DB.DbName"))
					.replaceAll("(?m)^DB_PERF.DbName=.*$", "DB_PERF.DbName=" + m_distProps.getProperty("DB_PERF.DbName"));
			Files.writeString(props, text);
			for (Step step : m_before) {
				step.run(this);
			}
		}

		m_process = startJava(m_dir, ServerEngine.class.getName(), "server.out");
		long end = System.currentTimeMillis() + START_TIMEOUT_MS;
		// the GUI port opens before the start has finished (slave factory, jobs)
		while (!guiAnswers() || !output().contains("server started. [")) {
			if (!m_process.isAlive() || System.currentTimeMillis() > end) {
				String out = output();
				stop();
				throw new IllegalStateException("server did not start:\n" + out);
			}
			Thread.sleep(250);
		}
	}

	public void stop() throws Exception {
		if (m_dir == null) {
			return;
		}
		try {
			if (m_process != null) {
				m_process.destroy();
				if (!m_process.waitFor(30, TimeUnit.SECONDS)) {
					m_process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
				}
				m_process = null;
			}
			for (Step step : m_after) {
				step.run(this);
			}
		} finally {
			try (Connection c = db(null); Statement s = c.createStatement()) {
				s.execute("DROP DATABASE IF EXISTS " + m_distProps.getProperty("DB.DbName"));
				s.execute("DROP DATABASE IF EXISTS " + m_distProps.getProperty("DB_PERF.DbName"));
			}
			deleteTree(m_dir);
			m_dir = null;
		}
	}

	/**
	 * The agent the README starts, beside this server: 003_com/dist copied to dir, its agent.conf
	 * pointed at this server and a free agent port, with the given agent ID and then the settings
	 * given (KEY=value lines; a later line wins).
	 */
	public Process startAgent(Path dir, String agentId, String... settings) throws IOException {
		copyTree(Paths.get("003_com", "dist"), dir);
		Path conf = dir.resolve("conf/agent.conf");
		Files.writeString(conf, Files.readString(conf).replaceAll("(?m)^MAIN_SERVER_PORT=.*$", "MAIN_SERVER_PORT=" + m_serverPort)
				.replaceAll("(?m)^AGENT_PORT=.*$", "AGENT_PORT=" + freePort()) + "AGENT_ID=" + agentId + "\n"
				+ String.join("", Stream.of(settings).map(line -> line + "\n").toList()));
		return startJava(dir, "com.britevio.agent.AgentEngine", "agent.out");
	}

	/** A program of the build in a child JVM on the test class path, as the README runs it. */
	private static Process startJava(Path dir, String mainClass, String out) throws IOException {
		List<String> cmd = new ArrayList<>();
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		cmd.addAll(moduleFlags());
		cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), mainClass));
		Process process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve(out).toFile()).start();
		// no child outlives a test JVM that ends early
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		return process;
	}

	private static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Iterator<Path> it = files.iterator(); it.hasNext();) {
				Path f = it.next();
				Path t = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(t);
				} else {
					Files.copy(f, t);
				}
			}
		}
	}

	public static void deleteTree(Path dir) throws IOException {
		try (Stream<Path> files = Files.walk(dir)) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/** The run flags of this test JVM (the pom's surefire.jvmArgs): --add-exports and --add-opens. */
	private static List<String> moduleFlags() {
		List<String> flags = new ArrayList<>();
		List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
		for (int i = 0; i < args.size(); i++) {
			String a = args.get(i);
			if (a.startsWith("--add-exports") || a.startsWith("--add-opens")) {
				flags.add(a);
				if (!a.contains("=") && i + 1 < args.size()) {
					flags.add(args.get(++i));
				}
			}
		}
		return flags;
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The GUI port is the last the server opens; it greets a new connection with "login". */
	private boolean guiAnswers() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(host(), m_guiPort), 1000);
			s.setSoTimeout(5000);
			return "login".equals(new SDataInputStream(s.getInputStream()).readUTF());
		} catch (IOException e) {
			return false;
		}
	}

	/** What the server printed, and its own log files (BOOMServer_*.log). */
	public String output() {
		StringBuilder sb = new StringBuilder();
		try (Stream<Path> files = Files.list(m_dir)) {
			for (Path p : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".out") || p.toString().endsWith(".log"))::iterator) {
				sb.append("== ").append(p.getFileName()).append('\n').append(Files.readString(p));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return sb.toString();
	}

	/** A setting of the server's boom.props as the server keeps it (passwords in their encoded form). */
	public String setting(String key) throws IOException {
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(m_dir.resolve("boom.props"))) {
			p.load(in);
		}
		return p.getProperty(key);
	}

	/** The server's working directory. */
	public Path dir() {
		return m_dir;
	}

	/** This machine, where the server listens. */
	public String host() {
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	/** The agents' port (MAIN_SERVER_PORT). */
	public int serverPort() {
		return m_serverPort;
	}

	/** The port of the console and the CLI (GUI_PORT). */
	public int guiPort() {
		return m_guiPort;
	}

	/** The HTTPS port (HTTP_PORT). */
	public int httpPort() {
		return m_httpPort;
	}

	/** Login data for the GUI port, as the CLI keeps it. */
	public Credentials credentials(String user, String password) {
		Credentials c = new Credentials();
		c.setHostName(host());
		c.setPort(m_guiPort);
		c.setUser(user);
		c.setPassAndEncrypt(password);
		return c;
	}

	/** Runs one command on this thread: connect, log in, validate, the command's exchange. */
	public <T extends ServerClient> T run(T client) {
		client.run();
		return client;
	}

	/** A CLI command as the admin through -s -t -u -p; returns what it would print. */
	public String cli(String... args) {
		List<String> all = new ArrayList<>(List.of("-s", host(), "-t", "" + m_guiPort, "-u", "admin", "-p", "admin"));
		all.addAll(List.of(args));
		return runCli(all.toArray(new String[0]));
	}

	/** Cli.main in this JVM with System.exit off; returns what it would print (the code is Cli.getResultCode()). */
	public static String runCli(String... args) {
		Cli.setExit(false);
		Cli.setResultCode(0);
		Cli.main(args);
		return Cli.getMsg().trim();
	}

	/** Checks condition every 250 ms for up to seconds, then asserts it. */
	public static void waitFor(int seconds, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < seconds * 4 && !condition.call(); i++) {
			Thread.sleep(250);
		}
		assertTrue(condition.call());
	}

	/**
	 * Logs in on the GUI port and holds the connection until close(). On a refused login
	 * isLoggedIn() is false and getLastException() carries the server's answer.
	 */
	public Session login(String user, String password) throws InterruptedException {
		Session s = new Session(this, user, password);
		Thread t = new Thread(s, "GUI session " + user);
		t.setDaemon(true);
		t.start();
		while (!s.m_ready.await(50, TimeUnit.MILLISECONDS) && !s.isFinished()) {
			// wait for the login's outcome
		}
		return s;
	}

	/** A logged-in GUI connection; commands are written to out and answers read from in. */
	public static final class Session extends ServerClient implements AutoCloseable {
		private final CountDownLatch m_ready = new CountDownLatch(1);
		private final CountDownLatch m_done = new CountDownLatch(1);
		public SDataInputStream in;
		public SDataOutputStream out;

		Session(LocalServer server, String user, String password) {
			super(server.credentials(user, password));
			setCommand("GPV");
		}

		@Override
		protected void runCommand(SDataInputStream is, SDataOutputStream os) throws InterruptedException {
			in = is;
			out = os;
			m_ready.countDown();
			m_done.await();
		}

		public boolean isLoggedIn() {
			return m_ready.getCount() == 0;
		}

		@Override
		public void close() {
			m_done.countDown();
		}
	}

	/**
	 * Each server gets a main and a perf database of its own (boomtest_* on the MariaDB of
	 * dist/boom.props, whose user may create them: .ci/run), the main one loaded with the shipped
	 * schema; both are dropped when the server stops.
	 */
	private void createDatabases() throws Exception {
		String name = "boomtest_" + ProcessHandle.current().pid() + "_" + System.nanoTime() % 100000;
		try (Connection c = db(null); Statement s = c.createStatement()) {
			s.execute("CREATE DATABASE " + name + " CHARACTER SET utf8mb4");
			s.execute("CREATE DATABASE " + name + "_perf CHARACTER SET utf8mb4");
		}
		m_distProps.setProperty("DB.DbName", name);
		m_distProps.setProperty("DB_PERF.DbName", name + "_perf");
		String schema = Files.readString(DIST.resolve("sql/schema.sql")).replaceAll("(?m)^--.*$", "");
		try (Connection c = db("DB"); Statement s = c.createStatement()) {
			for (String sql : schema.split(";\\s*\n")) {
				if (!sql.isBlank()) {
					s.execute(sql);
				}
			}
		}
	}

	/** A connection to the main ("DB") or performance ("DB_PERF") database of this server; null: no database. */
	public Connection db(String key) throws SQLException {
		String k = key == null ? "DB" : key;
		String url = "jdbc:mysql://" + m_distProps.getProperty(k + ".Host") + ":" + m_distProps.getProperty(k + ".Port")
				+ "/" + (key == null ? "" : m_distProps.getProperty(k + ".DbName"));
		return DriverManager.getConnection(url, m_distProps.getProperty(k + ".Login"), m_distProps.getProperty(k + ".Password"));
	}

	/** Runs one statement with its values as parameters; returns the update count. */
	public int update(String key, String sql, Object... values) throws SQLException {
		try (Connection c = db(key); PreparedStatement ps = prepare(c, sql, values)) {
			return ps.executeUpdate();
		}
	}

	/** The first column of the first row, or null. */
	public Object queryValue(String key, String sql, Object... values) throws SQLException {
		try (Connection c = db(key); PreparedStatement ps = prepare(c, sql, values); ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	private static PreparedStatement prepare(Connection c, String sql, Object... values) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			ps.setObject(i + 1, values[i]);
		}
		return ps;
	}

	/** A new HTTPS session with the server's web front end. */
	public Web web() {
		return new Web();
	}

	/**
	 * HTTPS to the server's HTTP_PORT with its session cookie. The server's certificate comes from
	 * its own CA, which this test does not check.
	 */
	public final class Web {
		private String m_cookie;
		public int status;

		/** The form login as a browser does it: the login page, then the form to /j_security_check. */
		public Web login(String user, String password) throws Exception {
			get("/boom/login.html");
			HttpURLConnection c = open("/j_security_check");
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(("j_username=" + URLEncoder.encode(user, StandardCharsets.UTF_8) + "&j_password="
					+ URLEncoder.encode(password, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
			read(c);
			return this;
		}

		public String get(String path) throws Exception {
			return read(open(path));
		}

		/** A request not yet sent; redirects are not followed. */
		public HttpURLConnection open(String path) throws Exception {
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, new TrustManager[] {new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			}}, null);
			HttpsURLConnection c = (HttpsURLConnection) URI.create("https://" + host() + ":" + m_httpPort + path).toURL().openConnection();
			c.setSSLSocketFactory(ssl.getSocketFactory());
			c.setHostnameVerifier((h, s) -> true);
			c.setInstanceFollowRedirects(false);
			if (m_cookie != null) {
				c.setRequestProperty("Cookie", m_cookie);
			}
			return c;
		}

		/** Sends the request; keeps the session cookie and the status; returns the body. */
		public String read(HttpURLConnection c) throws IOException {
			status = c.getResponseCode();
			String cookie = c.getHeaderField("Set-Cookie");
			if (cookie != null) {
				m_cookie = cookie.split(";", 2)[0];
			}
			try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
				return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
	}

	/**
	 * A relay on a free port (of every address of this machine) to host:port that keeps, for each
	 * connection, what the client sent: to show that a peer that asks for TLS sends TLS records only
	 * after its "+".
	 */
	public static final class Relay implements AutoCloseable {
		private final ServerSocket m_server = new ServerSocket(0);
		private final List<ByteArrayOutputStream> m_sent = new CopyOnWriteArrayList<>();

		public Relay(String host, int port) throws IOException {
			Thread t = new Thread(() -> {
				while (!m_server.isClosed()) {
					try {
						Socket client = m_server.accept();
						Socket server = new Socket(host, port);
						ByteArrayOutputStream sent = new ByteArrayOutputStream();
						m_sent.add(sent);
						pipe(client, server, sent);
						pipe(server, client, null);
					} catch (IOException e) {
						// closed
					}
				}
			}, "relay to " + port);
			t.setDaemon(true);
			t.start();
		}

		private static void pipe(Socket from, Socket to, ByteArrayOutputStream copy) {
			Thread t = new Thread(() -> {
				byte[] buf = new byte[8192];
				try {
					for (int n; (n = from.getInputStream().read(buf)) > 0;) {
						if (copy != null) {
							synchronized (copy) {
								copy.write(buf, 0, n);
							}
						}
						to.getOutputStream().write(buf, 0, n);
					}
					to.shutdownOutput();
					if (from.isOutputShutdown()) {
						// the other way has ended too
						from.close();
						to.close();
					}
				} catch (IOException e) {
					try {
						from.close();
						to.close();
					} catch (IOException e2) {
						// closed
					}
				}
			});
			t.setDaemon(true);
			t.start();
		}

		public int port() {
			return m_server.getLocalPort();
		}

		/**
		 * The number of relayed connections that asked for TLS (a handshake within their first few
		 * bytes), after checking that each of these holds TLS records only from there on (a record
		 * cut off by the close may end it).
		 */
		public int assertTlsRecordsOnly() {
			int tls = 0;
			for (ByteArrayOutputStream sent : m_sent) {
				byte[] b;
				synchronized (sent) {
					b = sent.toByteArray();
				}
				int i = 1;
				while (i < 16 && i + 1 < b.length && !(b[i] == 22 && b[i + 1] == 3)) {
					i++;
				}
				if (i == 16 || i + 1 >= b.length) {
					continue;
				}
				tls++;
				for (; i + 5 <= b.length; i += 5 + ((b[i + 3] & 0xff) << 8 | b[i + 4] & 0xff)) {
					assertTrue(b[i] >= 20 && b[i] <= 23 && b[i + 1] == 3, "a TLS record at " + i + ": " + HexFormat.of().formatHex(b, i, i + 5));
				}
			}
			return tls;
		}

		@Override
		public void close() throws IOException {
			m_server.close();
		}
	}
}
