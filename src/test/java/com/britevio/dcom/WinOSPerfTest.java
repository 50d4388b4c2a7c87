/*
 * Tests how WinOSPerf parses its pipe-separated config and how its WMI classes turn property
 * values into monitor values and perf rows. Parsing goes through getInstance on a file in a temp
 * dir. The resulting WMIClass objects are then fed HashMaps of WMI values, with a 10 s interval
 * for rates. Monitor values accumulate in one list across all classes. Because field order follows
 * HashMap iteration, the helpers sort perf columns and each instance's monitor values before
 * comparing.
 */
package com.britevio.dcom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.britevio.ext.IPerfMetric;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * WinOSPerf's configuration file and the value computation of its WMI classes, on WMI property
 * values made for the test (no Windows host here).
 */
class WinOSPerfTest {

	/**
	 * Columns are class, property, monitor, type with optional masks, and PERF. An empty monitor
	 * column gives a null monitor name. A bare PERF uses the property as the perf name. A quoted
	 * mask may hold a comma, and a leading "!" negates it. The two-field last line adds no class.
	 */
	private static final String CONFIG = String.join("\n",
			"# Class[=perf] | prop | monitor | type[=masks] | PERF[=name]",
			"Win32_PerfRawData_PerfOS_Processor=% CPU | PercentProcessorTime | cpu_busy | COUNTER=_Total | PERF=busy",
			"Win32_PerfRawData_PerfOS_Processor | Frequency_Object | | GAUGE | PERF",
			"Win32_PerfRawData_Tcpip_NetworkInterface=Net | BytesTotalPersec | net_mbps | RAW_BPS=\"Intel(R) PRO, 1000*\",\"!*loopback*\" | PERF=mbps",
			"Win32_PerfRawData_Tcpip_NetworkInterface | BytesReceivedPersec | net_kbps | RAW_KBPS | NOPERF",
			"Win32_LogicalDisk | FreeSpace | disk_free | GAUGE=C:,D* | NOPERF",
			"short | line");

	/**
	 * Pairs alternate name then value, so ("Name", "_Total") becomes one map entry.
	 */
	private static Map<String, Object> wmi(Object... nameValues) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < nameValues.length; i += 2) {
			m.put((String) nameValues[i], nameValues[i + 1]);
		}
		return m;
	}

	/** The perf row as "name=value" sorted by name (the fields come in the order of the WMI values). */
	private static String row(List<IPerfMetric> perf) {
		// Sorting makes the row independent of the order of the WMI values, and quoted values such
		// as HOST="win1" sort with the rest.
		List<String> cols = new ArrayList<>();
		for (IPerfMetric m : perf) {
			cols.add(m.getName() + "=" + m.getValue());
		}
		cols.sort(null);
		return String.join(" ", cols);
	}

	@Test
	void configurationAndValues(@TempDir Path dir) throws Exception {
		Path props = dir.resolve("winosperf.props");
		Files.writeString(props, CONFIG);
		WinOSPerf wop = WinOSPerf.getInstance("winos", new String[] { props.toString() });
		List<String> values = new ArrayList<>();
		wop.setMonitorSubmitter((monitor, value, object, opts) -> values.add(monitor + " " + object + " " + value + " " + opts.get("winhost")));
		// The interval is 10000 ms, so each counter or rate delta is divided by 10 s.
		wop.setInterval(10000);

		// Only three classes come from the config, because the short line is not added as a class.
		assertEquals(3, wop.m_classes.size());
		WMIClass cpu = wop.m_classes.get("Win32_PerfRawData_PerfOS_Processor");
		WMIClass net = wop.m_classes.get("Win32_PerfRawData_Tcpip_NetworkInterface");
		WMIClass disk = wop.m_classes.get("Win32_LogicalDisk");
		// The CPU perf class name "% CPU" is expected back as "CPU". A class declared without
		// "=perf" falls back to its WMI class name.
		assertEquals("CPU", cpu.getPerfClassName());
		assertEquals("Net", net.getPerfClassName());
		assertEquals("Win32_LogicalDisk", disk.getPerfClassName());
		// Disk is marked NOPERF, so it is not a performance class.
		assertTrue(cpu.m_isPerformanceClass && net.m_isPerformanceClass && !disk.m_isPerformanceClass);
		assertEquals(WMIField.TYPE_COUNTER, cpu.getField("PercentProcessorTime").getType());
		assertEquals("busy", cpu.getField("PercentProcessorTime").getPerfName());
		assertNull(cpu.getField("Frequency_Object").getMonitorName());
		assertEquals("Frequency_Object", cpu.getField("Frequency_Object").getPerfName());
		assertEquals(WMIField.TYPE_RAW_BPS, net.getField("BytesTotalPersec").getType());
		assertEquals(WMIField.TYPE_RAW_KBPS, net.getField("BytesReceivedPersec").getType());
		assertTrue(!net.getField("BytesReceivedPersec").isPerf());
		assertEquals(List.of("Intel(R) PRO, 1000*", "!*loopback*"), net.m_instances.get("BytesTotalPersec"));
		assertEquals(List.of("C:", "D*"), disk.m_instances.get("FreeSpace"));

		// A counter's first reading primes it (0), the next gives the rate over the 10 s interval.
		assertEquals("Frequency_Object=2400.0 HOST=\"win1\" INSTANCE=\"_Total\" busy=0.0",
				row(cpu.processInstance("win1", wmi("Name", "_Total", "PercentProcessorTime", "1000", "Frequency_Object", "2400"))));
		// The reading goes from 1000 to 1500, a delta of 500 over 10 s, which gives 50.0.
		assertEquals("Frequency_Object=2400.0 HOST=\"win1\" INSTANCE=\"_Total\" busy=50.0",
				row(cpu.processInstance("win1", wmi("Name", "_Total", "PercentProcessorTime", "1500", "Frequency_Object", "2400"))));
		// An instance outside the masks: no monitor value, -1 in the perf row.
		assertEquals("Frequency_Object=2400.0 HOST=\"win1\" INSTANCE=\"0\" busy=-1.0",
				row(cpu.processInstance("win1", wmi("Name", "0", "PercentProcessorTime", "900", "Frequency_Object", "2400"))));

		// Bytes to MB/s and KB/s; the negated mask keeps loopback out, other instances pass.
		String nic = "Intel(R) PRO, 1000 MT";
		// This first pass primes both rate fields at 0, and both report 0.0.
		net.processInstance("win1", wmi("Name", nic, "BytesTotalPersec", "0", "BytesReceivedPersec", "0"));
		// 104857600 bytes / 1048576 / 10 s gives 10.0 MB/s. The received field's 20480 / 1024 / 10
		// gives 2.0 KB/s but is NOPERF, so it is not in the row.
		assertEquals("HOST=\"win1\" INSTANCE=\"" + nic + "\" mbps=10.0",
				row(net.processInstance("win1", wmi("Name", nic, "BytesTotalPersec", "104857600", "BytesReceivedPersec", "20480"))));
		// "Other NIC" matches neither mask yet passes, so only the negated mask rejects an
		// instance here.
		assertTrue(net.isInstanceMatches("BytesTotalPersec", "Other NIC"));
		// The name is rejected although "Loopback" is capitalised, so here the mask match ignores
		// case.
		assertTrue(!net.isInstanceMatches("BytesTotalPersec", "Software Loopback Interface 1"));

		// A gauge goes as it is, only for instances matching C: or D*; no perf row for the class.
		assertNull(disk.processInstance("win1", wmi("Name", "C:", "FreeSpace", "5368709120")));
		// "E:" matches neither "C:" nor "D*", so it submits nothing. "D:" matches "D*".
		assertNull(disk.processInstance("win1", wmi("Name", "E:", "FreeSpace", "1")));
		assertNull(disk.processInstance("win1", wmi("Name", "D:", "FreeSpace", "7")));

		// 5368709120 as a double prints as 5.36870912E9.
		assertEquals(List.of(
				"cpu_busy _Total 0.0 win1", "cpu_busy _Total 50.0 win1",
				"net_kbps " + nic + " 0.0 win1", "net_mbps " + nic + " 0.0 win1",
				"net_kbps " + nic + " 2.0 win1", "net_mbps " + nic + " 10.0 win1",
				"disk_free C: 5.36870912E9 win1", "disk_free D: 7.0 win1"), sortedPerInstance(values));
	}

	/** Field order within one instance follows the HashMap of WMI values: compare per pass, sorted. */
	private static List<String> sortedPerInstance(List<String> values) {
		// Relies on exactly this order: two CPU values, two net values per pass for two passes,
		// then disk. Only the net pairs are sorted.
		List<String> out = new ArrayList<>(values.subList(0, 2));
		List<String> first = new ArrayList<>(values.subList(2, 4)), second = new ArrayList<>(values.subList(4, 6));
		first.sort(null);
		second.sort(null);
		out.addAll(first);
		out.addAll(second);
		out.addAll(values.subList(6, values.size()));
		return out;
	}

	/**
	 * convertToNativeType is private and static, so it is reached by reflection and invoked with a
	 * null receiver. A string, int and boolean come back as Java values, and an array comes back
	 * as a List.
	 */
	@Test
	void workerConvertsWmiValues() throws Exception {
		Method convert = WMIWorker.class.getDeclaredMethod("convertToNativeType", JIVariant.class);
		convert.setAccessible(true);
		assertEquals("C:", convert.invoke(null, new JIVariant(new JIString("C:"))));
		assertEquals(42, convert.invoke(null, new JIVariant(42)));
		assertEquals(true, convert.invoke(null, new JIVariant(true)));
		assertEquals(List.of(1, 2), convert.invoke(null,
				new JIVariant(new JIArray(new JIVariant[] { new JIVariant(1), new JIVariant(2) }, true))));
	}
}
