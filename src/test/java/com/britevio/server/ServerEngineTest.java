/*
 * Starts one shared server through the LocalServer extension and checks it end to end: its three
 * ports accept connections, logins work through commands, the web form and basic authentication, a
 * Connector recovers after the database kills its session, and only one client may be logged in at
 * a time. Every test runs against the same server and database, so the administrator user created
 * in the licence test and any session left open remain visible to the other tests.
 */
package com.britevio.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.britevio.ctrl.sc.auth.ScGetUserRole;
import com.britevio.ctrl.sc.auth.ScPutUser;
import com.britevio.ctrl.sc.in.ScGetSrvTime;
import com.britevio.ctrl.sc.in.ScRemoteActionServer;
import com.britevio.server.db.Connector;
import com.britevio.shared.Cryptor;
import com.britevio.shared.User;
import com.britevio.shared.UserRole;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The server started through ServerEngine: its ports, the logins, and the licence limits. */
class ServerEngineTest {

	/**
	 * The extension starts the server once for the class, and each test reaches it through this
	 * field.
	 */
	@RegisterExtension
	static final LocalServer SERVER = new LocalServer();

	@Test
	void listensAndLogsIn() throws Exception {
		// Only checks that each port accepts a TCP connection within 2000 ms; the socket is closed
		// right away without any protocol exchange.
		for (int port : new int[] {SERVER.serverPort(), SERVER.guiPort(), SERVER.httpPort()}) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress(SERVER.host(), port), 2000);
			}
		}

		// credentials builds the login that travels with the command; a successful login leaves
		// getLastException null.
		ScGetSrvTime ok = SERVER.run(new ScGetSrvTime(SERVER.credentials("admin", "admin")));
		assertNull(ok.getLastException(), "the login answers OK");
		assertTrue(ok.isSuccess());
		ScGetSrvTime wrong = SERVER.run(new ScGetSrvTime(SERVER.credentials("admin", "wrong")));
		assertEquals("login/password invalid", wrong.getLastException().getMessage());

		// A fresh Web client has no login yet, so its first request for /status is redirected with
		// 303 instead of answered.
		LocalServer.Web web = SERVER.web();
		web.get("/status");
		assertEquals(303, web.status, "the status page asks for a login first");
		String status = web.login("admin", "admin").get("/status");
		assertEquals(200, web.status);
		// toRealPath resolves links in the directory path, so the value is compared in the same
		// form the page shows.
		assertTrue(status.contains("<td>BOOMDir</td><td>" + SERVER.dir().toRealPath() + "</td>"), status);
		assertTrue(status.contains("<td>BOOMLU</td><td>1</td>"), status);

		// basic authentication, with the login in any case as in the form and GUI logins
		LocalServer.Web basic = SERVER.web();
		HttpURLConnection c = basic.open("/status");
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("Admin:admin".getBytes(StandardCharsets.UTF_8)));
		// No form login happens on this client, so a page containing BOOMHostName shows that the
		// header alone authenticated the request.
		assertTrue(basic.read(c).contains("BOOMHostName"));
	}

	@Test
	void connectorReopensAConnectionTheDatabaseDropped() throws Exception {
		// The Connector is built from the server's own DB settings, so it opens a connection to
		// the same database the server uses.
		Properties p = new Properties();
		// the server has replaced the password by its encoded form (EnPass)
		for (String k : new String[] {"Driver", "Host", "Port", "DbName", "Login", "EnPass"}) {
			p.setProperty(k, SERVER.setting("DB." + k));
		}
		Connector connector = new Connector(p);
		try {
			// CONNECTION_ID() returns the session id of the Connector's current connection, so the
			// KILL below ends exactly that session from a second connection.
			Object id = connector.query("SELECT CONNECTION_ID() AS ID").getFirst().get("ID");
			try (Connection c = SERVER.db("DB"); Statement st = c.createStatement()) {
				st.execute("KILL " + id);
			}
			// KILL can return before the session is gone, so PROCESSLIST is polled until the id
			// disappears, with a limit of 10. onOpen then faces a connection that is already
			// dropped.
			LocalServer.waitFor(10, () -> SERVER.queryValue("DB", "SELECT ID FROM information_schema.PROCESSLIST WHERE ID = ?", id) == null);
			// onOpen must return true after replacing the dead connection, and a query on the new
			// one must return 1.
			assertTrue(connector.onOpen());
			assertEquals(1L, ((Number) connector.query("SELECT 1 AS V").getFirst().get("V")).longValue());
		} finally {
			// Closes the Connector even when an assertion fails.
			connector.onClose();
		}
	}

	@Test
	void oneConnectedUserAndNoLicenceKey() throws Exception {
		// a second administrator, made as the console's user management makes it
		UserRole role = (UserRole) SERVER.run(new ScGetUserRole(SERVER.credentials("admin", "admin"), "admin")).getResultObject();
		User user = User.createNewUser();
		// The first 8 characters of the new user's id give each created user a distinct login
		// name.
		user.setLoginName("operator" + user.getId().substring(0, 8));
		user.setRoleID(role.getID());
		user.setRoleName(role.getName());
		user.setEncryptedPwd(Cryptor.encrypt2("secret2"));
		// "T" is the result ScPutUser returns when the user is stored.
		assertEquals("T", SERVER.run(new ScPutUser(SERVER.credentials("admin", "admin"), new User[] {user})).getResultObject());

		// While this admin session is open, the second user's login must be refused with the
		// client-limit message.
		try (LocalServer.Session admin = SERVER.login("admin", "admin")) {
			assertTrue(admin.isLoggedIn());
			LocalServer.Session second = SERVER.login(user.getLoginName(), "secret2");
			assertFalse(second.isLoggedIn());
			assertEquals("Max number of clients reached.", second.getLastException().getMessage());

			// The server answers "Invalid license" to ADD_LICENSE with this key, so the one-client
			// limit stays in force for the rest of the test.
			ScRemoteActionServer lic = SERVER.run(new ScRemoteActionServer(SERVER.credentials("admin", "admin"), null, "ADD_LICENSE LU-0123456789", 20));
			assertEquals("Invalid license", lic.getResultObject());
		}
		// once admin's last connection has ended, its slot is free
		long end = System.currentTimeMillis() + 10_000;
		// The server may still count the closed admin session for a moment, so the login is
		// retried every 250 ms until it succeeds or 10 s have passed.
		LocalServer.Session second = SERVER.login(user.getLoginName(), "secret2");
		while (!second.isLoggedIn() && System.currentTimeMillis() < end) {
			Thread.sleep(250);
			second = SERVER.login(user.getLoginName(), "secret2");
		}
		// If the login never succeeded, the message shows the reason for the last refusal.
		assertTrue(second.isLoggedIn(), String.valueOf(second.getLastException()));
		second.close();
	}
}
