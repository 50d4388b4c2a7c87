package com.britevio.boom.mysqlmpi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.britevio.agent.monitors.PluginRun;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MySQLMPITest {

	/** The engine is down, with no start script and its port closed: the run says it could not call it. */
	@Test
	void unreachableEngineIsReported(@TempDir Path dir) throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			Files.writeString(dir.resolve("tsport.cfg"), "" + free.getLocalPort());
		}
		PluginRun run = new PluginRun(MySQLMPI.class, "Uptime", dir.toString()).run();
		assertTrue(run.values.isEmpty() && run.messages.stream().anyMatch(m -> m.startsWith("warning Uptime: Error calling MPI:")),
				run.messages.toString());
	}
}
