package com.britevio.agent.monitors;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitor;
import com.britevio.ext.IMonitorExt;
import com.britevio.ext.IMonitorExtPerf;
import com.britevio.ext.IMonitorSubmitter;
import com.britevio.ext.IPerfLog;
import com.britevio.ext.IPerfMetric;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Runs a plug-in as the agent's JavaMonTask does (static getInstance(String, String[]) by
 * reflection, then the message submitter, interval, monitor and perf submitters) and records what
 * it submits. Also holds the loopback peers the plug-in tests talk to.
 */
public class PluginRun implements IMessage, IMonitorSubmitter, IPerfLog {

	public final IMonitor monitor;
	/** object -> last value */
	public final Map<String, Double> values = Collections.synchronizedMap(new HashMap<>());
	/** object -> optional variables of its last value */
	public final Map<String, Map<?, ?>> opts = Collections.synchronizedMap(new HashMap<>());
	/** "severity object: text" */
	public final List<String> messages = new CopyOnWriteArrayList<>();
	/** "CLASS NAME=value ..." */
	public final List<String> rows = new CopyOnWriteArrayList<>();

	public PluginRun(Class<?> plugin, String... params) throws Exception {
		monitor = (IMonitor) plugin.getMethod("getInstance", String.class, String[].class).invoke(null, "mon", params);
		monitor.setMessageSubmitter(this);
		if (monitor instanceof IMonitorExt ext) {
			ext.setInterval(60_000);
			ext.setMonitorSubmitter(this);
		}
		if (monitor instanceof IMonitorExtPerf perf) {
			perf.setPerfSubmitter(this);
		}
	}

	public PluginRun run() {
		monitor.runMonitor();
		return this;
	}

	/** The values whose object ends with the suffix. */
	public Map<String, Double> values(String suffix) {
		Map<String, Double> res = new TreeMap<>();
		values.forEach((k, v) -> {
			if (k.endsWith(suffix)) {
				res.put(k, v);
			}
		});
		return res;
	}

	@Override
	public void sendMessage(String node, String application, String msggrp, String object, String text, String severity, HashMap optVars) {
		messages.add(severity + " " + object + ": " + text);
	}

	@Override
	public void submitMonitorValue(String monitor, double value, String object, HashMap optionalVariables) {
		values.put(String.valueOf(object), value);
		opts.put(String.valueOf(object), optionalVariables == null ? Map.of() : optionalVariables);
	}

	@Override
	public void submitPerfRow(String perfClass, long time, List<IPerfMetric> metrics) {
		StringBuilder sb = new StringBuilder(perfClass);
		metrics.forEach(m -> sb.append(' ').append(m.getName()).append('=').append(m.getValue()));
		rows.add(sb.toString());
	}

	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** A loopback port nothing listens on. */
	public static int closedPort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/**
	 * A line protocol peer on loopback: sends the greeting, then answers every request line with
	 * answer(line); a null answer closes the connection. With tls, a "STARTTLS" request turns the connection into TLS after its answer.
	 */
	public static ServerSocket serve(SSLContext tls, String greeting, UnaryOperator<String> answer) throws IOException {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					Socket c = s;
					c.getOutputStream().write(greeting.getBytes());
					for (String line; (line = readLine(c.getInputStream())) != null; ) {
						String reply = answer.apply(line);
						if (reply == null) {
							break;
						}
						boolean startTls = tls != null && line.endsWith("STARTTLS");
						if (startTls) {
							// the LF after the CR, skipped before the answer lets the client's handshake begin
							c.getInputStream().skip(c.getInputStream().available());
						}
						OutputStream out = c.getOutputStream();
						out.write(reply.getBytes());
						out.flush();
						if (startTls) {
							c = tls.getSocketFactory().createSocket(c, null, c.getPort(), false);
							((SSLSocket) c).setUseClientMode(false);
						}
					}
				} catch (IOException e) {
					// next connection
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return server;
	}

	/** A line ends at CR or LF (telnet sends a bare CR); NULs and empty lines are skipped. */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int b; (b = in.read()) != -1; ) {
			if (b == '\r' || b == '\n') {
				if (sb.length() > 0) {
					return sb.toString();
				}
			} else if (b != 0) {
				sb.append((char) b);
			}
		}
		return null;
	}

	/** A key store (password "changeit") with a 30-day certificate for localhost and 127.0.0.1. */
	public static Path keyStore(Path dir) throws Exception {
		Path ks = dir.resolve("peer.p12");
		exec(dir, Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", ks.toString(),
				"-storepass", "changeit", "-alias", "peer", "-keyalg", "RSA", "-validity", "30", "-dname", "CN=localhost",
				"-ext", "san=dns:localhost,ip:127.0.0.1");
		return ks;
	}

	public static SSLContext tls(Path keyStore) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(keyStore.toFile(), "changeit".toCharArray()), "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/** Runs a command to its end in dir; its output goes to dir/out.txt. */
	public static void exec(Path dir, String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("out.txt").toFile()).start();
		assertTrue(p.waitFor() == 0, () -> String.join(" ", cmd) + ": " + read(dir.resolve("out.txt")));
	}

	static String read(Path f) {
		try {
			return Files.readString(f);
		} catch (IOException e) {
			return e.toString();
		}
	}
}
