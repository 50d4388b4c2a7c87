package com.britevio.boom.emu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** DualBrowser's proxy between the browser and a web server on this machine. */
class ProxyThreadTest {

	@Test
	void passesABodyThatComesAfterItsHeader() throws Exception {
		String body = "<html><body>a page</body></html>";
		InetAddress lo = InetAddress.getLoopbackAddress();
		try (ServerSocket page = new ServerSocket(0, 1, lo); ServerSocket browserSide = new ServerSocket(0, 1, lo)) {
			// the web server sends the header, then after a pause the body
			Thread web = new Thread(() -> {
				try (Socket s = page.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					while (!in.readLine().isEmpty()) {
						// the request's header
					}
					OutputStream out = s.getOutputStream();
					out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + body.length() + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
					Thread.sleep(300);
					out.write(body.getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
					Thread.sleep(1000);
				} catch (Exception e) {
					// the test sees what did not come
				}
			});
			web.start();
			HttpURLConnection c = (HttpURLConnection) URI.create("http://" + lo.getHostAddress() + ":" + browserSide.getLocalPort() + "/").toURL().openConnection();
			c.setReadTimeout(5000);
			c.connect();
			new ProxyThread(new Proxy(page.getLocalPort()), browserSide.accept(), lo.getHostAddress(), page.getLocalPort()).start();
			assertEquals(body, new String(c.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1));
			c.disconnect();
		}
	}
}
