package com.britevio.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The agent CSR store after a restart. */
class CSRStorageTest {

	@Test
	void storedCsrIsLoadedAgainAfterARestart(@TempDir Path dir) {
		String agentId = "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0";
		CSRStorage before = new CSRStorage(dir.toString(), 60_000);
		before.load();
		// Both the request and the response are stored before the first instance is dropped.
		assertTrue(before.storeCertificateRequest(agentId, "CSR"));
		before.storeCSRResponse(agentId, "CERT".getBytes());

		// A new instance on the same directory stands in for the restart; load() reads back what
		// the first one wrote.
		CSRStorage after = new CSRStorage(dir.toString(), 60_000);
		after.load();
		assertTrue(after.isCsrPresent(agentId));
	}
}
