/*
 * Tests ProxyThread by faking both of its ends with loopback sockets. A thread plays the web
 * server on page, and browserSide accepts the browser's connection, which is handed to the proxy.
 * The first two cases split a response, and the third a POST request, into two writes 300 ms
 * apart, so data arriving after the header must still be relayed. The last test checks
 * DualBrowser.trustAllHttpsCertificates on a single HttpsURLConnection.
 */
package com.britevio.boom.emu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.britevio.agent.monitors.PluginRun;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DualBrowser's proxy between the browser and a web server on this machine. */
class ProxyThreadTest {

	@Test
	void passesABodyThatComesAfterItsHeader() throws Exception {
		// the web server sends the header, then after a pause the body
		assertPassesABodySentInTwoParts(0);
	}

	@Test
	void passesABodyWhoseStartCameWithItsHeader() throws Exception {
		// the web server sends the header with the body's first bytes, then after a pause the rest
		assertPassesABodySentInTwoParts(10);
	}

	/**
	 * withHeader is how many body characters go out in the same write as the header, either 0 or
	 * 10.
	 */
	private static void assertPassesABodySentInTwoParts(int withHeader) throws Exception {
		String body = "<html><body>a page</body></html>";
		InetAddress lo = InetAddress.getLoopbackAddress();
		try (ServerSocket page = new ServerSocket(0, 1, lo); ServerSocket browserSide = new ServerSocket(0, 1, lo)) {
			Thread web = new Thread(() -> {
				try (Socket s = page.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					while (!in.readLine().isEmpty()) {
						// the request's header
					}
					OutputStream out = s.getOutputStream();
					// Content-Length is the character count, which equals the byte count here
					// because the body is ASCII in ISO-8859-1.
					out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + body.length() + "\r\n\r\n"
							+ body.substring(0, withHeader)).getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
					// The pause puts the rest of the body into a separate read on the proxy's
					// side.
					Thread.sleep(300);
					out.write(body.substring(withHeader).getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
					// Keeps the connection open for a while after the body, before the socket
					// closes.
					Thread.sleep(1000);
				} catch (Exception e) {
					// the test sees what did not come
				}
			});
			web.start();
			HttpURLConnection c = (HttpURLConnection) URI.create("http://" + lo.getHostAddress() + ":" + browserSide.getLocalPort() + "/").toURL().openConnection();
			c.setReadTimeout(5000);
			// connect completes before the proxy exists, because browserSide's backlog holds the
			// connection until the accept below.
			c.connect();
			// Proxy and ProxyThread both get the web server's port, and accept hands over the
			// connection that is already queued.
			new ProxyThread(new Proxy(page.getLocalPort()), browserSide.accept(), lo.getHostAddress(), page.getLocalPort()).start();
			// The 5 second read timeout makes a stalled relay fail the test instead of hanging it.
			assertEquals(body, new String(c.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1));
			c.disconnect();
		}
	}

	@Test
	void forwardsAPostBodyThatComesAfterItsHeader() throws Exception {
		String form = "name=value";
		InetAddress lo = InetAddress.getLoopbackAddress();
		try (ServerSocket page = new ServerSocket(0, 1, lo); ServerSocket browserSide = new ServerSocket(0, 1, lo)) {
			// the web server answers with the form it got
			Thread web = new Thread(() -> {
				try (Socket s = page.accept()) {
					// Bounds the wait for the form, so a form that never arrives ends the read.
					s.setSoTimeout(5000);
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					while (!in.readLine().isEmpty()) {
						// the request's header
					}
					char[] got = new char[form.length()];
					int n = 0;
					// Reads in a loop because the form may come in pieces; n ends as the number of
					// characters received.
					for (int r; n < got.length && (r = in.read(got, n, got.length - n)) > 0;) {
						n += r;
					}
					// Echoes exactly what came, so the answer's body shows how much of the form
					// got through.
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + n + "\r\n\r\n" + new String(got, 0, n))
							.getBytes(StandardCharsets.ISO_8859_1));
					Thread.sleep(1000);
				} catch (Exception e) {
					// the test sees what did not come
				}
			});
			web.start();
			// the browser sends the header, then after a pause the form
			try (Socket browser = new Socket(lo, browserSide.getLocalPort())) {
				browser.setSoTimeout(10000);
				// The proxy starts before the browser writes, so both parts pass through it.
				new ProxyThread(new Proxy(page.getLocalPort()), browserSide.accept(), lo.getHostAddress(), page.getLocalPort()).start();
				OutputStream out = browser.getOutputStream();
				out.write(("POST / HTTP/1.1\r\nHost: localhost\r\nContent-Length: " + form.length() + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				Thread.sleep(300);
				out.write(form.getBytes(StandardCharsets.ISO_8859_1));
				// Closing only the output ends the request while the answer can still be read.
				browser.shutdownOutput();
				String answer = new String(browser.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
				assertTrue(answer.endsWith("\r\n\r\n" + form), answer);
			}
		}
	}

	/** The tool's fetch reaches a self-signed server; the JVM's defaults for other connections stay. */
	@Test
	void fetchTrustsASelfSignedServerOnItsOwnConnectionOnly(@TempDir Path dir) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(PluginRun.tls(PluginRun.keyStore(dir))));
		server.createContext("/", x -> {
			// Length -1 sends a 200 with no body.
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		server.start();
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
		try {
			HttpsURLConnection c = (HttpsURLConnection) URI.create("https://127.0.0.1:" + server.getAddress().getPort() + "/").toURL().openConnection();
			// Applied to this one connection before it is used.
			DualBrowser.trustAllHttpsCertificates(c);
			assertEquals(200, c.getResponseCode());
			assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
			assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
		} finally {
			server.stop(0);
		}
	}
}
