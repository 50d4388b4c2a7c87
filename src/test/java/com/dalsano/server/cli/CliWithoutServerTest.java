/*
 * Runs Cli.main and its parts without a server: exit turned off to read result codes, the
 * separator setting, and a connection error. restore puts back exit and the tab separator after
 * each test, because both are static and would leak into later tests.
 */
package com.dalsano.server.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dalsano.server.cli.exceptions.CommandProcessingException;

/** The command-line client without a server: help, exit codes, separator and connection errors. */
class CliWithoutServerTest {

	@AfterEach
	void restore() {
		// Undoes setExit(false) and any separator set by a test.
		Cli.setExit(true);
		CliInput.separator = "\t";
	}

	@Test
	void noArgumentsShowTheHelpOnceAndSucceed() {
		Cli.setExit(false);
		// -t alone, without its value, fails with -99.
		Cli.main(new String[] { "-t" });
		assertEquals(-99, Cli.getResultCode());

		// No arguments at all print the general help and succeed with 0.
		Cli.main(new String[0]);
		assertEquals(GeneralHelp.getGeneralHelp(), Cli.getMsg());
		assertEquals(0, Cli.getResultCode());
	}

	@Test
	void aLoneQuoteIsKeptAsTheSeparator() {
		new CliInput().setSeparator("\"");
		assertEquals("\"", CliInput.separator);
	}

	@Test
	void aConnectionClosedByThePeerIsDescribed() throws Exception {
		// Port 0 picks a free loopback port, and a backlog of 1 is enough for the one client.
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Accepts one connection and closes it at once, so the client sees the peer close the
			// connection.
			Thread t = new Thread(() -> {
				try (Socket s = ss.accept()) {
				} catch (Exception e) {
				}
			});
			t.start();
			CliServerConnection con = new CliServerConnection();
			con.setHost("localhost");
			con.setPort(ss.getLocalPort());
			CommandProcessingException e = assertThrows(CommandProcessingException.class, con::testConnection);
			// join lets the thread finish before try closes the server socket.
			t.join();
			assertFalse(e.getMessage().isEmpty());
			assertTrue(e.getMessage().contains("Exception"), e.getMessage());
		}
	}
}
