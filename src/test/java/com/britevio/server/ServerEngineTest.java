package com.britevio.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.britevio.ctrl.sc.in.ScGetSrvTime;
import com.britevio.ctrl.sc.in.ScRemoteActionServer;
import com.britevio.shared.Cryptor;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The server started through ServerEngine: its ports, the logins, and the licence limits. */
class ServerEngineTest {

	private static final String USER2_ID = UUID.randomUUID().toString();
	private static final String USER2 = "operator" + USER2_ID.substring(0, 8);

	/** A second administrator, for the limit of connected users. */
	@RegisterExtension
	static final LocalServer SERVER = new LocalServer()
			.before(s -> s.update("DB", "INSERT INTO USERS (ID, LOGIN, PASSWORD, FIRSTNAME, LASTNAME, ROLE_ID, EMAIL, PHONE, PAGER, ACTIVE)"
					+ " SELECT ?, ?, ?, ?, '', ID, '', '', '', 1 FROM ROLES WHERE ROLENAME = ?",
					USER2_ID, USER2, Cryptor.encrypt2("secret2"), "Operator", "Administrator"));

	@Test
	void listensAndLogsIn() throws Exception {
		for (int port : new int[] {SERVER.serverPort(), SERVER.guiPort(), SERVER.httpPort()}) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress(SERVER.host(), port), 2000);
			}
		}

		ScGetSrvTime ok = SERVER.run(new ScGetSrvTime(SERVER.credentials("admin", "admin")));
		assertNull(ok.getLastException(), "the login answers OK");
		assertTrue(ok.isSuccess());
		ScGetSrvTime wrong = SERVER.run(new ScGetSrvTime(SERVER.credentials("admin", "wrong")));
		assertEquals("login/password invalid", wrong.getLastException().getMessage());

		LocalServer.Web web = SERVER.web();
		web.get("/status");
		assertEquals(303, web.status, "the status page asks for a login first");
		String status = web.login("admin", "admin").get("/status");
		assertEquals(200, web.status);
		assertTrue(status.contains("<td>BOOMDir</td><td>" + SERVER.dir().toRealPath() + "</td>"), status);
		assertTrue(status.contains("<td>BOOMLU</td><td>1</td>"), status);

		// basic authentication, with the login in any case as in the form and GUI logins
		LocalServer.Web basic = SERVER.web();
		HttpURLConnection c = basic.open("/status");
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("Admin:admin".getBytes(StandardCharsets.UTF_8)));
		assertTrue(basic.read(c).contains("BOOMHostName"));
	}

	@Test
	void oneConnectedUserAndNoLicenceKey() throws Exception {
		try (LocalServer.Session admin = SERVER.login("admin", "admin")) {
			assertTrue(admin.isLoggedIn());
			LocalServer.Session second = SERVER.login(USER2, "secret2");
			assertFalse(second.isLoggedIn());
			assertEquals("Max number of clients reached.", second.getLastException().getMessage());

			ScRemoteActionServer lic = SERVER.run(new ScRemoteActionServer(SERVER.credentials("admin", "admin"), null, "ADD_LICENSE LU-0123456789", 20));
			assertEquals("Invalid license", lic.getResultObject());
		}
	}
}
