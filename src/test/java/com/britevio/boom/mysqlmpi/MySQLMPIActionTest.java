package com.britevio.boom.mysqlmpi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mpiengine.MPIEngine;

/** The action asks the stand-in MPI engine (stubs/mpi-engine) to query the local MariaDB (plugtest). */
class MySQLMPIActionTest {

	@Test
	void actionGetsTheEngineAnswer(@TempDir Path dir) throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Files.writeString(dir.resolve("tsport.cfg"), "" + port);
		try (MPIEngine engine = new MPIEngine(dir.toFile(), "jdbc:mysql://127.0.0.1:3306/plugtest", "plugtest", "plugtest").start()) {
			String out = new MySQLMPIAction().run(new String[] { dir.toString(), "query", "SELECT 6*7 AS ANSWER" }, 30);
			assertTrue(out.equals("ANSWER\t| \n42\t| \n#"), out);
		}
	}
}
