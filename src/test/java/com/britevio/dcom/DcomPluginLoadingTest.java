package com.britevio.dcom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitorExt;
import com.britevio.ext.IMonitorExtPerf;
import com.britevio.ext.test.NullMonSubmitter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent loads both DCOM plug-ins from a JAVA policy (static getInstance(String, String[]) by
 * reflection, then the submitters) and they start their per-host work. The host is 127.0.0.1, where
 * no DCOM/SMB port is open: the connection fails and each reports it as its warning message.
 */
class DcomPluginLoadingTest {

	private static Object load(String cls, String monitor, String... params) throws Exception {
		return Class.forName(cls).getMethod("getInstance", String.class, String[].class).invoke(null, monitor, params);
	}

	private static String waitFor(List<String> messages, String start) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			for (String m : messages) {
				if (m.startsWith(start)) {
					return m;
				}
			}
			Thread.sleep(100);
		}
		return "no message starting with " + start + " in " + messages;
	}

	@Test
	void agentLoadsBothPlugins(@TempDir Path dir) throws Exception {
		List<String> messages = new CopyOnWriteArrayList<>();
		IMessage sink = (node, app, grp, object, text, severity, opts) -> messages.add(severity + "|" + app + "|" + object + "|" + text);
		Path props = dir.resolve("winosperf.props");
		Files.writeString(props, "Win32_PerfRawData_PerfOS_Processor | PercentProcessorTime | cpu_busy | COUNTER=_Total | PERF\n");

		IMonitorExtPerf wop = (IMonitorExtPerf) load("com.britevio.dcom.WinOSPerf", "winos", props.toString(), "127.0.0.1 administrator secret");
		wop.setMessageSubmitter(sink);
		wop.setInterval(60000);
		wop.setMonitorSubmitter(new NullMonSubmitter());
		wop.setPerfSubmitter(new NullPerfSubmitter());
		assertEquals("winos=0", wop.runMonitor());

		IMonitorExt listener = (IMonitorExt) load("com.britevio.dcom.REventLogListener", "ntlog", "127.0.0.1 administrator secret");
		listener.setMessageSubmitter(sink);
		listener.setInterval(60000);
		listener.setMonitorSubmitter(new NullMonSubmitter());
		assertEquals("ntlog=0", listener.runMonitor());

		assertTrue(waitFor(messages, "warning|JRWIN_MPI|127.0.0.1|Error: ").startsWith("warning|"), messages.toString());
		assertTrue(waitFor(messages, "warning|NTLog|null|EventListener for host: 127.0.0.1 has been unexpectedly stopped").startsWith("warning|"),
				messages.toString());
		wop.stop();
		listener.stop();
	}
}
