/*
 * Checks the Windows event log listener and a polled WMI class on inputs built in memory, with no
 * Windows host. Each record is an IJIDispatch proxy that answers from a map. Submitters are
 * lambdas that collect what the code under test emits, so each assertion compares the collected
 * list. The WMI tests go through a helper that writes a one-line config to a temp file, builds a
 * WinOSPerf, sets its submitter and interval, and hands back the parsed class so instances can be
 * fed to processInstance directly.
 */
package com.britevio.dcom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jinterop.dcom.core.JIFlags;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIUnsignedFactory;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.automation.IJIDispatch;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The event log listener and a polled WMI class on records and values made for the test (no Windows host here). */
class DcomTest {

	/** A record written at 03:15 local time of a host 60 minutes east of UTC happened at 02:15 UTC. */
	@Test
	void recordTimeHonoursItsUtcOffset() throws Exception {
		// The EventType is built as an unsigned byte holding 4, and TimeGenerated carries a +060
		// minute offset, so 03:15 less 60 minutes gives the expected 02:15 UTC.
		Map<String, JIVariant> props = Map.of(
				"LogFile", new JIVariant(new JIString("System")),
				"Message", new JIVariant(new JIString("text")),
				"SourceName", new JIVariant(new JIString("source")),
				"RecordNumber", new JIVariant(1),
				"EventCode", new JIVariant(1),
				"EventType", new JIVariant(JIUnsignedFactory.getUnsigned(Short.valueOf((short) 4), JIFlags.FLAG_REPRESENTATION_UNSIGNED_BYTE)),
				"TimeGenerated", new JIVariant(new JIString("20261217031500.000000+060")));
		// Every call on the proxy looks up its first argument in props, so get("Message") returns
		// the Message variant and an unknown property name yields null.
		IJIDispatch record = (IJIDispatch) Proxy.newProxyInstance(IJIDispatch.class.getClassLoader(), new Class<?>[] { IJIDispatch.class },
				(proxy, method, args) -> props.get(args[0]));
		REventLogListener listener = new REventLogListener();
		List<Object> times = new ArrayList<>();
		// Only the "time" option is kept, so the assertion checks the offset handling alone.
		listener.setMessageSubmitter((node, app, grp, object, text, severity, opts) -> times.add(opts.get("time")));
		listener.sendEvent(record);
		SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmm");
		utc.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Both sides are Date.toString of one instant, rendered in the JVM's default zone, so the
		// test holds whatever zone the build runs in.
		assertEquals(List.of(utc.parse("202612170215").toString()), times);
	}

	/** stop() on the listener getInstance returns ends the listeners of every host, not just the last. */
	@Test
	void stopEndsTheListenersOfAllHosts() throws Exception {
		REventLogListener.m_msgSubmitter = null; // the listeners wait for it
		// One host is loopback and one uses the reserved .invalid domain, so the listeners of both
		// hosts must be stopped.
		REventLogListener listener = REventLogListener.getInstance("ntlog",
				new String[] { "localhost administrator secret", "nohost.invalid administrator secret" });
		listener.stop();
		BlockingQueue<String> texts = new LinkedBlockingQueue<>();
		listener.setMessageSubmitter((node, app, grp, object, text, severity, opts) -> texts.add(text));
		// Five seconds with no text shows that neither host's listener reported a stop after
		// stop() returned.
		assertNull(texts.poll(5, TimeUnit.SECONDS));
	}

	/**
	 * Writes the config into the temp dir, loads it through getInstance, and sets a 1500 ms
	 * interval that counter rates divide by.
	 */
	private static WinOSPerf winos(Path dir, String config, List<String> values) throws Exception {
		Path props = dir.resolve("winosperf.props");
		Files.writeString(props, config);
		WinOSPerf wop = WinOSPerf.getInstance("winos", new String[] { props.toString() });
		wop.setMonitorSubmitter((monitor, value, object, opts) -> values.add(monitor + " " + object + " " + value));
		wop.setInterval(1500);
		return wop;
	}

	/** Masks on a class whose instances have no Name, and a mask with a leading wildcard only. */
	@Test
	void instanceMasks(@TempDir Path dir) throws Exception {
		List<String> values = new ArrayList<>();
		// The mask "*data" has only a leading wildcard, so "old_data" matches and "data_old" does
		// not.
		WMIClass disk = winos(dir, "Win32_LogicalDisk | FreeSpace | disk_free | GAUGE=*data | NOPERF", values).m_classes.get("Win32_LogicalDisk");
		// An instance with no Name produces no value even though the class has a mask.
		disk.processInstance("winhost", new HashMap<>(Map.of("FreeSpace", "5")));
		disk.processInstance("winhost", new HashMap<>(Map.of("Name", "data_old", "FreeSpace", "6")));
		disk.processInstance("winhost", new HashMap<>(Map.of("Name", "old_data", "FreeSpace", "7")));
		assertEquals(List.of("disk_free old_data 7.0"), values);
	}

	/**
	 * A counter's first reading is 1000, so its value is 0.0. The next reading is 4000, a delta of
	 * 3000 over 1.5 s, which gives 2000.0 per second.
	 */
	@Test
	void counterRateOfAnIntervalInMilliseconds(@TempDir Path dir) throws Exception {
		List<String> values = new ArrayList<>();
		WMIClass cpu = winos(dir, "Win32_PerfRawData_PerfOS_Processor | PercentProcessorTime | cpu_busy | COUNTER | NOPERF", values)
				.m_classes.get("Win32_PerfRawData_PerfOS_Processor");
		cpu.processInstance("winhost", new HashMap<>(Map.of("Name", "_Total", "PercentProcessorTime", "1000")));
		cpu.processInstance("winhost", new HashMap<>(Map.of("Name", "_Total", "PercentProcessorTime", "4000")));
		assertEquals(List.of("cpu_busy _Total 0.0", "cpu_busy _Total 2000.0"), values);
	}
}
