package com.britevio.boom.mysqlmpi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.britevio.agent.monitors.PluginRun;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mpiengine.MPIEngine;

/** The action and the monitor ask the stand-in MPI engine (stubs/mpi-engine) about the local MariaDB (plugtest). */
class MySQLMPIActionTest {

	static MPIEngine engine(Path dir) throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			Files.writeString(dir.resolve("tsport.cfg"), "" + free.getLocalPort());
		}
		return new MPIEngine(dir.toFile(), "jdbc:mysql://127.0.0.1:3306/plugtest", "plugtest", "plugtest").start();
	}

	@Test
	void actionGetsTheEngineAnswer(@TempDir Path dir) throws Exception {
		try (MPIEngine engine = engine(dir)) {
			String out = new MySQLMPIAction().run(new String[] { dir.toString(), "query", "SELECT 6*7 AS ANSWER" }, 30);
			assertTrue(out.equals("ANSWER\t| \n42\t| \n#"), out);
		}
	}

	/** Run as the agent runs it: each metric's value goes to the monitor submitter, an engine error out as a message. */
	@Test
	void monitorSubmitsTheEngineValues(@TempDir Path dir) throws Exception {
		try (MPIEngine engine = engine(dir)) {
			PluginRun threads = new PluginRun(MySQLMPI.class, "Threads_connected", dir.toString()).run();
			PluginRun uptime = new PluginRun(MySQLMPI.class, "Uptime", dir.toString()).run();
			PluginRun unknown = new PluginRun(MySQLMPI.class, "No_such_metric", dir.toString()).run();
			assertTrue(threads.values.getOrDefault("Threads_connected", 0.0) >= 1, threads.values.toString());
			assertTrue(uptime.values.getOrDefault("Uptime", 0.0) > 0, uptime.values.toString());
			assertTrue(unknown.values.isEmpty(), unknown.values.toString());
			assertTrue(unknown.messages.contains("warning No_such_metric: ERROR unknown metric No_such_metric"), unknown.messages.toString());
		}
	}
}
