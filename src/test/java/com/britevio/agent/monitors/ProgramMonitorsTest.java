/*
 * Feeds Opm, PerfCollector, Esxtop and Trigger with output from an HTTP page, a shell command or a
 * script, and checks the values, perf rows or messages they derive. Opm and PerfCollector parse
 * lines with a regex whose groups become var and svar variables used in expressions. The Esxtop
 * test puts a script named esxtop first on the PATH through Exec. In finally it restores Exec.envp
 * and removes the log files it created.
 */
package com.britevio.agent.monitors;

import static com.britevio.agent.monitors.PluginRun.closedPort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.britevio.agent.util.Exec;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Monitors that parse what a program or an action gives them: Opm and PerfCollector, Esxtop (with
 * a stand-in esxtop on the PATH) and Trigger.
 */
class ProgramMonitorsTest {

	@Test
	void opmCalculatesValuesFromAnHttpPage() throws Exception {
		HttpServer peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		peer.createContext("/df", ex -> {
			byte[] body = "disk / 40 100\ndisk /var 95 100\n".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		peer.start();
		try {
			String exec = "HttpAction http://127.0.0.1:" + peer.getAddress().getPort() + "/df";
			String line = "disk (\\S+) (\\d+) (\\d+)";
			assertEquals(Map.of("/", 40.0, "/var", 95.0),
					new PluginRun(Opm.class, exec, "LineByLine", line, "svar1 = var2 * 100 / var3").run().values);
			assertEquals(Map.of("used", 135.0, "disks", 2.0, "full", 1.0),
					new PluginRun(Opm.class, exec, "TableSummary", line, "used SUM var2", "disks COUNT svar1", "full COUNT svar1 /var").run().values);
			// a table without matching lines sums to 0
			assertEquals(Map.of("used", 0.0), new PluginRun(Opm.class, exec, "TableSummary", "none (\\d+)", "used SUM var1").run().values);

			PluginRun down = new PluginRun(Opm.class, "HttpAction http://127.0.0.1:" + closedPort() + "/df", "LineByLine", line, "svar1 = var2").run();
			// For a closed port, the action's output is a response code line that has no match,
			// and this turns into a warning.
			assertEquals(List.of("warning mon: Zero matches for the output: \nResponse code: (-5) Connection refused\n"), down.messages);
		} finally {
			peer.stop(0);
		}
	}

	@Test
	void perfCollectorBuildsRowsFromACommandsOutput() throws Exception {
		PluginRun run = new PluginRun(PerfCollector.class, "sh -c \"echo eth0 100 4; echo lo 50 0\"", "LineByLine", "(\\w+) (\\d+) (\\d+)",
				"NET|VARCHAR|IF x svar1", "NET|DOUBLE|PKTPERERR x var2 / var3").run();
		// a division by zero gives 0
		assertEquals(List.of("NET IF=\"eth0\" PKTPERERR=25.0", "NET IF=\"lo\" PKTPERERR=0.0"), run.rows);
		assertEquals(List.of(), run.messages);
	}

	@Test
	void esxtopReadsTheSecondSampleOfEsxtop(@TempDir Path dir) throws Exception {
		// Esxtop opens its log in the working directory when the class is loaded
		Set<Path> logs = esxtopLogs();
		String[] env = Exec.envp;
		try {
			Esxtop.outputFile = dir.resolve("vmstat.tmp").toFile();
			// No esxtop is on the PATH yet, so this run only warns.
			PluginRun kernel = new PluginRun(Esxtop.class, "METRIC", "MEM_KERNELSTATE").run();
			assertTrue(kernel.messages.stream().anyMatch(m -> m.startsWith("warning MONITOR: Failed to execute esxtop")), kernel.messages::toString);

			// A CSV with a header row and two samples; the first sample is all 1s, and the
			// expected numbers come from the second.
			Path esxtop = Files.writeString(dir.resolve("esxtop"), "#!/bin/sh\ncat <<'EOF'\n"
					+ "\"(PDH-CSV 4.0) (UTC)(0)\",\"\\\\h\\Memory\\Free MBytes\",\"\\\\h\\Memory\\Kernel MBytes\",\"\\\\h\\Memory\\Console MBytes\","
					+ "\"\\\\h\\Physical Cpu(0)\\% Processor Time\",\"\\\\h\\Physical Cpu(1)\\% Processor Time\",\"\\\\h\\Group Cpu(1234:vm01)\\% Used\",\n"
					+ "\"12/17/2026 01:00:00\",\"1\",\"1\",\"1\",\"1\",\"1\",\"1\",\n"
					+ "\"12/17/2026 01:00:05\",\"512\",\"2048\",\"1024\",\"20\",\"40\",\"50\",\nEOF\n");
			Files.setPosixFilePermissions(esxtop, PosixFilePermissions.fromString("rwx------"));
			Exec.addEnvVariable("PATH=" + dir + ":" + System.getenv("PATH"));
			// free / (kernel - console) in percent
			assertEquals(Map.of("MEM", 50.0), kernel.run().values);
			// The group's 50 divided by the two physical CPU columns gives 25, keyed by the group
			// name.
			assertEquals(Map.of("vm01", 25.0), new PluginRun(Esxtop.class, "METRIC", "GCPU_USED / PCPU_NUM").run().values);
			// Called without run() so that its returned text can be checked. The header regex
			// captures 1 as svar1, and 40 is Physical Cpu(1) in the second sample.
			assertEquals("mon=40.0 CPU=1\n", new PluginRun(Esxtop.class, ".*Physical Cpu\\((1)\\).*", "CPU=svar1").monitor.runMonitor());
		} finally {
			Exec.envp = env;
			for (Path p : esxtopLogs()) {
				if (!logs.contains(p)) {
					Files.delete(p);
				}
			}
		}
	}

	private static Set<Path> esxtopLogs() throws IOException {
		try (Stream<Path> files = Files.list(Path.of("."))) {
			return files.filter(p -> p.getFileName().toString().startsWith("ESXTOP_")).collect(Collectors.toSet());
		}
	}

	@Test
	void triggerKeepsItsProgramRunning() throws Exception {
		PluginRun run = new PluginRun(Trigger.class, "sh -c \"echo up; exec sleep 30\"").run();
		run.monitor.stop();
		// The object is null, which is recorded as the string "null".
		assertEquals(Map.of("null", 0.0), run.values);
		assertEquals(List.of("normal mon: Binary is running"), run.messages);

		// getInstance itself fails, so the reflective call wraps the exception, whose message
		// holds the exit code and the standard error.
		InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> new PluginRun(Trigger.class, "sh -c \"echo bad >&2; exit 3\""));
		assertEquals("Process exits with result code: 3\nSTDERR:\nbad\n", e.getCause().getMessage());
	}
}
