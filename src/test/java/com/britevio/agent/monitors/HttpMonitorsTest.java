/*
 * Runs HTTPMonitor, HTTPSCertificateCheck and HTTPProxyMonitor through PluginRun against
 * in-process HTTP or HTTPS servers on ephemeral loopback ports. Each server comes from start,
 * whose handler echoes the request method and URI as the page, so a test can see which request
 * arrived. A test runs the monitor once on a live URL and often on one at closedPort, checks the
 * recorded values, options or output, and stops the server in finally.
 */
package com.britevio.agent.monitors;

import static com.britevio.agent.monitors.PluginRun.closedPort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HTTP, HTTPS certificate and HTTP proxy monitors against a loopback HTTP(S) server that answers
 * every request with its own request line.
 */
class HttpMonitorsTest {

	/**
	 * Generic so that an HttpsServer comes back with its own type. The handler has to be set
	 * before start; for GET /index it answers "<p>GET /index" with a fixed Content-Length.
	 */
	private static <T extends HttpServer> T start(T server) {
		server.createContext("/", (HttpExchange ex) -> {
			byte[] body = ("<p>" + ex.getRequestMethod() + " " + ex.getRequestURI()).getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return server;
	}

	/**
	 * Port 0 lets the system pick a free port, which is read back later from getAddress.
	 */
	private static InetSocketAddress loopback() {
		return new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
	}

	@Test
	void httpReportsStatusAndReadsThePage() throws Exception {
		HttpServer server = start(HttpServer.create(loopback(), 0));
		try {
			int port = server.getAddress().getPort();
			PluginRun run = new PluginRun(HTTPMonitor.class, "http://127.0.0.1:" + port + "/index", "http://127.0.0.1:" + closedPort() + "/down").run();
			// 200 is the handler's status, and -5 is the closed port's value, whose error text
			// says the connection was refused. The object names drop the port.
			assertEquals(Map.of("http://127.0.0.1/index:AVAILABILITY", 200.0, "http://127.0.0.1/down:AVAILABILITY", -5.0), run.values(":AVAILABILITY"));
			// The monitor keeps the page after a leading newline, so the echoed line shows the
			// path went out unchanged.
			assertEquals("\n<p>GET /index", ((HTTPMonitor) run.monitor).m_output);
			assertTrue(run.opts.get("http://127.0.0.1/down:AVAILABILITY").get("error").toString().contains("refused"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void httpsCertificateCheckCountsTheDaysToExpiry(@TempDir Path dir) throws Exception {
		HttpsServer server = HttpsServer.create(loopback(), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(PluginRun.tls(PluginRun.keyStore(dir))));
		start(server);
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			// The same port is given twice: as https it succeeds, and as plain http it is refused
			// for its scheme.
			PluginRun run = new PluginRun(HTTPSCertificateCheck.class, url.replace("http:", "https:"), url).run();
			// the peer's certificate is valid for 30 days from now; the wrong scheme is refused
			assertEquals(Map.of("localhost", 29.0, "ERROR:" + url, -2.0), run.values);
			assertEquals("localhost", run.opts.get("localhost").get("CN"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void httpsCertificateCheckGoesOnAfterAnUnreachableAddress(@TempDir Path dir) throws Exception {
		HttpsServer server = HttpsServer.create(loopback(), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(PluginRun.tls(PluginRun.keyStore(dir))));
		start(server);
		try {
			PluginRun run = new PluginRun(HTTPSCertificateCheck.class, "https://127.0.0.1:" + closedPort() + "/",
					"https://127.0.0.1:" + server.getAddress().getPort() + "/");
			// the unreachable address still fails the run, once every address was checked
			assertThrows(RuntimeException.class, run::run);
			// The closed port stores no value, so the only entry is the reachable server's, keyed
			// by its certificate name.
			assertEquals(Map.of("localhost", 29.0), run.values);
		} finally {
			server.stop(0);
		}
	}

	@Test
	void httpsMonitorTrustsItsOwnConnectionOnly(@TempDir Path dir) throws Exception {
		HttpsServer server = HttpsServer.create(loopback(), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(PluginRun.tls(PluginRun.keyStore(dir))));
		start(server);
		// Captured first, so the identity checks below show that the monitor replaced neither
		// process-wide default.
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
		try {
			// The certificate is self-signed and in no trust store, yet the run must still get a
			// status.
			PluginRun run = new PluginRun(HTTPMonitor.class, "https://127.0.0.1:" + server.getAddress().getPort() + "/page").run();
			// the self-signed peer is still reached, but the process's defaults stay as they were
			assertEquals(200.0, run.values.get("https://127.0.0.1/page:AVAILABILITY"));
			assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
			assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void proxyMonitorFetchesThroughTheProxy() throws Exception {
		HttpServer proxy = start(HttpServer.create(loopback(), 0));
		try {
			// The echoing loopback server acts as the proxy, and origin.test is never contacted
			// because the proxy answers itself.
			PluginRun run = new PluginRun(HTTPProxyMonitor.class, "proxy:127.0.0.1:" + proxy.getAddress().getPort(), "http://origin.test/page").run();
			assertEquals(200.0, run.values.get("http://origin.test/page:AVAILABILITY"));
			// a proxy gets the absolute URL
			assertEquals("\n<p>GET http://origin.test/page", ((HTTPMonitor) run.monitor).m_output);
			// A closed proxy port gives the origin URL -5, as a refused direct connection does
			// above.
			run = new PluginRun(HTTPProxyMonitor.class, "proxy:127.0.0.1:" + closedPort(), "http://origin.test/page").run();
			assertEquals(-5.0, run.values.get("http://origin.test/page:AVAILABILITY"));
		} finally {
			proxy.stop(0);
		}
	}
}
