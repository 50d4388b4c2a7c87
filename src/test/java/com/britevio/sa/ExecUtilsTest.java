/*
 * Runs a shell command past a timeout of 1 through ExecUtils.exec2 and expects Integer.MAX_VALUE
 * as its result code. It then checks that the process whose PID the command wrote has ended within
 * 5 seconds, and destroys it in any case.
 */
package com.britevio.sa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Commands run by the agent, server jobs and actions through ExecUtils.exec2. */
class ExecUtilsTest {

	@Test
	void commandPastItsTimeoutIsStopped(@TempDir Path dir) throws Exception {
		// exec makes sleep replace the shell, so the PID from $$ is the very process that must
		// have been stopped.
		ExecResult er = ExecUtils.exec2("sh -c \"echo $$ > pid; exec sleep 30\"", dir.toFile(), 1);
		assertEquals(Integer.MAX_VALUE, er.resultCode);
		Optional<ProcessHandle> child = ProcessHandle.of(Long.parseLong(Files.readString(dir.resolve("pid")).trim()));
		try {
			child.ifPresent(p -> p.onExit().completeOnTimeout(p, 5, TimeUnit.SECONDS).join());
			assertFalse(child.isPresent() && child.get().isAlive(), "the command still runs after its timeout");
		} finally {
			child.ifPresent(ProcessHandle::destroy);
		}
	}
}
