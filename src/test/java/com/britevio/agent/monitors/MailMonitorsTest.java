package com.britevio.agent.monitors;

import static com.britevio.agent.monitors.PluginRun.closedPort;
import static com.britevio.agent.monitors.PluginRun.serve;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.UnaryOperator;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * POP3, IMAP, IMAPS, SMTP and NNTP monitors against loopback peers that speak the few lines each
 * monitor uses. Every run probes alice (right password), bob (wrong password) and a closed port.
 */
class MailMonitorsTest {

	/**
	 * LOGIN succeeds only with the quoted password "secret", STATUS reports 7 messages, and a line
	 * ending in STARTTLS is accepted; every other line gets BYE.
	 */
	private static final UnaryOperator<String> IMAP = l -> l.startsWith("$ LOGIN") ? (l.endsWith("\"secret\"") ? "$ OK in\r\n" : "$ NO denied\r\n")
			: l.startsWith("$ STATUS") ? "* STATUS INBOX (MESSAGES 7)\r\n$ OK done\r\n"
			: l.endsWith("STARTTLS") ? "$ OK begin TLS\r\n" : "* BYE\r\n$ OK bye\r\n";

	/**
	 * The values are 5 for a good login, 1 for a rejected one and -3 for the closed port.
	 */
	private static final Map<String, Double> LOGINS = Map.of("alice@127.0.0.1:AVAILABILITY", 5.0, "bob@127.0.0.1:AVAILABILITY", 1.0,
			"carol@127.0.0.1:AVAILABILITY", -3.0);

	/** Runs the monitor on alice, bob and a closed port. */
	private static PluginRun probe(Class<?> monitor, ServerSocket peer, String pass, String wrong) throws Exception {
		String host = "127.0.0.1:" + peer.getLocalPort();
		return new PluginRun(monitor, host + " alice " + pass, host + " bob " + wrong, "127.0.0.1:" + closedPort() + " carol x").run();
	}

	@Test
	void pop3CountsTheMailboxOfAGoodLogin() throws Exception {
		// Only "PASS secret" passes. STAT reports 3 mails of 3145728 bytes, and the size option
		// expected below is 3145728 / 1048576 = 3.
		try (ServerSocket peer = serve(null, "+OK ready\r\n", l -> l.startsWith("PASS") && !l.equals("PASS secret") ? "-ERR denied\r\n"
				: l.equals("STAT") ? "+OK 3 3145728\r\n" : "+OK\r\n")) {
			PluginRun run = probe(POP3Monitor.class, peer, "secret", "wrong");
			assertEquals(LOGINS, run.values(":AVAILABILITY"));
			// Both counts are compared with a boxed int, so the monitor must store them as
			// Integer, unlike the 7.0 that IMAP stores.
			assertEquals(3, run.opts.get("alice@127.0.0.1:AVAILABILITY").get("mails"));
			assertEquals(3, run.opts.get("alice@127.0.0.1:AVAILABILITY").get("size"));
		}
	}

	@Test
	void pop3TimesARejectedLoginAfterAHostDown() throws Exception {
		try (ServerSocket peer = serve(null, "+OK ready\r\n", l -> l.startsWith("PASS") ? "-ERR denied\r\n" : "+OK\r\n")) {
			PluginRun run = new PluginRun(POP3Monitor.class, "127.0.0.1:" + closedPort() + " carol x", "127.0.0.1:" + peer.getLocalPort() + " bob wrong").run();
			assertEquals(1.0, run.values.get("bob@127.0.0.1:AVAILABILITY"));
			// the host down first leaves the stored times at -1
			assertEquals(0L, run.opts.get("bob@127.0.0.1:AVAILABILITY").get("rtime"));
		}
	}

	@Test
	void imapReadsTheInboxStatus() throws Exception {
		try (ServerSocket peer = serve(null, "* OK ready\r\n", IMAP)) {
			PluginRun run = probe(IMAPMonitor.class, peer, "secret", "wrong");
			assertEquals(LOGINS, run.values(":AVAILABILITY"));
			// 7.0 is the MESSAGES count from the STATUS reply.
			assertEquals(7.0, run.opts.get("alice@127.0.0.1:AVAILABILITY").get("mails"));
		}
	}

	@Test
	void imapsLogsInAfterStartTls(@TempDir Path dir) throws Exception {
		Path ks = PluginRun.keyStore(dir);
		SSLContext tls = PluginRun.tls(ks);
		// the monitor checks the peer's certificate against the default trust store
		System.setProperty("javax.net.ssl.trustStore", ks.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		// With a TLS context, the peer switches the socket to TLS after answering STARTTLS.
		try (ServerSocket peer = serve(tls, "* OK ready\r\n", IMAP)) {
			PluginRun run = probe(IMAPSMonitor.class, peer, "secret", "wrong");
			assertEquals(LOGINS, run.values(":AVAILABILITY"));
			assertEquals(7.0, run.opts.get("alice@127.0.0.1:AVAILABILITY").get("mails"));
		} finally {
			// Cleared so that later tests in this JVM see the default trust store again.
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}

	@Test
	void smtpReportsTheVerifyReplyCode() throws Exception {
		try (ServerSocket peer = serve(null, "220 peer ESMTP\r\n", l -> l.startsWith("VRFY") ? (l.equals("VRFY alice") ? "250 alice\r\n"
				: "550 unknown user\r\n") : l.equals("QUIT") ? "221 bye\r\n" : "250 ok\r\n")) {
			// SMTP entries carry no password, so both are empty.
			PluginRun run = probe(SMTPMonitor.class, peer, "", "");
			// The value is the VRFY reply code, and the object is "host:user" rather than
			// "user@host".
			assertEquals(Map.of("127.0.0.1:alice:AVAILABILITY", 250.0, "127.0.0.1:bob:AVAILABILITY", 550.0,
					"127.0.0.1:carol:AVAILABILITY", -3.0), run.values(":AVAILABILITY"));
		}
	}

	@Test
	void nntpEstimatesTheArticlesOfAllGroups() throws Exception {
		// LIST returns two groups, each with a high and a low number.
		try (ServerSocket peer = serve(null, "200 ready\r\n", l -> l.startsWith("AUTHINFO USER") ? "381 more\r\n"
				: l.startsWith("AUTHINFO PASS") ? (l.endsWith(" secret") ? "281 ok\r\n" : "481 denied\r\n")
				: l.equals("LIST") ? "215 list\r\nlocal.a 120 101 y\r\nlocal.b 9 5 y\r\n.\r\n" : "205 bye\r\n")) {
			PluginRun run = probe(NNTPMonitor.class, peer, "secret", "wrong");
			assertEquals(LOGINS, run.values(":AVAILABILITY"));
			// Both are stored as strings. 25 equals the sum of high - low + 1 over the groups:
			// (120 - 101 + 1) + (9 - 5 + 1) = 20 + 5.
			assertEquals("25.0", run.opts.get("alice@127.0.0.1:AVAILABILITY").get("articlesEst"));
			assertEquals("2.0", run.opts.get("alice@127.0.0.1:AVAILABILITY").get("ngroups"));
		}
	}
}
