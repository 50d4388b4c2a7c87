/*
 * Checks that an SEventFwd written with sendSv2 and read back with readSv2 carries a changed
 * auto-action timeout on the next trip. It also checks that HashHelper's copy with a SHA-256 check
 * leaves the copied file and no .json state file behind.
 */
package com.britevio.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SharedTest {

	/**
	 * Writes the event into a byte array and reads a new event from those bytes, one hop of
	 * forwarding.
	 */
	private static SEventFwd roundTrip(SEventFwd e) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		e.sendSv2(new SDataOutputStream(bos, 1));
		return (SEventFwd) new SEventFwd().readSv2(new SDataInputStream(new ByteArrayInputStream(bos.toByteArray())));
	}

	@Test
	void resentEventCarriesItsCurrentAutoActionTimeout() throws Exception {
		SEventFwd e = new SEventFwd();
		e.setID("ev1");
		e.setAutoActionTimeout(300);
		SEventFwd received = roundTrip(e);
		// The timeout is changed after receipt, so the second trip must send 120 and not the 300
		// the event arrived with.
		received.setAutoActionTimeout(120);
		assertEquals(120, roundTrip(received).getAutoActionTimeout());
	}

	@Test
	void completedTransferLeavesNoHashStateFile(@TempDir Path dir) throws Exception {
		Path src = dir.resolve("agent.zip");
		byte[] data = "0123456789abcdefghij".getBytes();
		Files.write(src, data);
		Path dest = dir.resolve("dest");
		HashHelper hh = new HashHelper(src.toString(), dest.toString());
		// The expected digest is computed over the same 20 bytes that were written to the source
		// file.
		assertTrue(hh.runSha256(8, MessageDigest.getInstance("SHA-256").digest(data)));
		assertTrue(Files.exists(dest.resolve("agent.zip")));
		assertFalse(Files.exists(dest.resolve("agent.zip.json")));
	}
}
