/*
 * Drives EsxiTop end to end against a vSphere simulator built and started the same way as in
 * EsxiStatusTest. Most tests call run with connection arguments from args, then pattern-match the
 * text output. Monitor operations print one "object=...;metric=...;value=..." row per object,
 * which monitor() parses into a map. The last test loads EsxiTop by reflection as an agent would,
 * sets the submitters and runs a policy, once with a good login and once with a bad one.
 */
package com.britevio.esxi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitorExt;
import com.britevio.ext.IMonitorSubmitter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * EsxiTop against the vSphere stand-in (stubs/vcsim, the govmomi simulator's default vCenter
 * inventory: hosts DC0_H0 and DC0_C0_H0..H2 in cluster DC0_C0, two VMs each on DC0_H0 and the
 * cluster), which the test builds with go into target/vcsim and starts on a free loopback port.
 */
class EsxiTopTest {

	private static final String USER = "esxuser", PASS = "esx-pass";
	/**
	 * The fourth group is an optional tail starting with ';' that holds extra fields such as UNIT
	 * and ENTITY.
	 */
	private static final Pattern ROW = Pattern.compile("object=([^;]*);metric=([^;]*);value=([^;]*)(;.*)?");
	private static Process vcsim;
	private static String url;

	@BeforeAll
	static void startStandIn() throws Exception {
		File dir = new File("target/vcsim").getAbsoluteFile();
		File bin = new File(dir, "vcsim"), src = new File("stubs/vcsim/main.go");
		if (!bin.exists() || bin.lastModified() < src.lastModified()) {
			ProcessBuilder go = new ProcessBuilder("go", "build", "-o", bin.getPath(), ".")
					.directory(src.getParentFile()).redirectErrorStream(true)
					.redirectOutput(new File(dir.getParentFile(), "vcsim-build.log"));
			dir.mkdirs();
			go.environment().put("GO111MODULE", "off");
			go.environment().put("GOPATH", "/usr/share/gocode");
			go.environment().put("GOCACHE", new File(dir, "gocache").getPath());
			assertEquals(0, go.start().waitFor(), "go build of stubs/vcsim, see target/vcsim-build.log");
		}
		vcsim = new ProcessBuilder(bin.getPath(), "-port", "0", "-user", USER, "-pass", PASS)
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		url = new BufferedReader(new InputStreamReader(vcsim.getInputStream())).readLine();
		// Checks that the first line is an https loopback URL. Otherwise every test would fail
		// with a less clear error.
		assertTrue(url != null && url.startsWith("https://127.0.0.1:"), "stand-in URL: " + url);
	}

	@AfterAll
	static void stopStandIn() throws Exception {
		if (vcsim != null) {
			vcsim.destroy();
			vcsim.waitFor(10, TimeUnit.SECONDS);
		}
	}

	private static String[] args(String pass, String... more) {
		List<String> a = new ArrayList<>(List.of("-u", USER, "-p", pass, "-url", url, "-ic", "-host", "127.0.0.1"));
		a.addAll(Arrays.asList(more));
		return a.toArray(new String[0]);
	}

	private static String run(String... more) {
		return new EsxiTop().run(args(PASS, more), 60);
	}

	/** The monitor rows as object -> value, checking each row names the metric as the action does. */
	private static HashMap<String, Double> monitor(String type, String key, String entityType) {
		// Every output line must match ROW. A repeated object would overwrite its entry, so the
		// map size counts distinct objects.
		String out = run("-op", "monitor", "-mt", type, "-mn", key, "-et", entityType, "-en", "*");
		HashMap<String, Double> rows = new HashMap<>();
		for (String line : out.split("\n")) {
			Matcher m = ROW.matcher(line);
			assertTrue(m.matches(), out);
			rows.put(m.group(1), Double.valueOf(m.group(3)));
		}
		return rows;
	}

	@Test
	void listHosts() {
		String out = run("-op", "list_hosts");
		for (String host : new String[] { "DC0_H0", "DC0_C0_H0", "DC0_C0_H1", "DC0_C0_H2" }) {
			// (?s) lets ".*" span lines. Each host must start a line, be padded, and be followed
			// by "|poweredOn ".
			assertTrue(out.matches("(?s).*\\n" + host + " +\\|poweredOn .*"), out);
		}
	}

	@Test
	void listVms() {
		String out = run("-op", "list_vms");
		assertTrue(out.matches("(?s).*\\nDC0_H0_VM0 +\\|DC0_H0 +\\|poweredOn +\\|gray +\\|toolsNotInstalled.*"), out);
		// The output is exactly six lines.
		assertEquals(6, out.split("\n").length, out);
	}

	@Test
	void perfInfo() {
		String out = run("-op", "perf_info");
		// Each counter is listed with its unit, padded between the two.
		assertTrue(out.matches("(?s).*\\ncpu\\.usage\\.average +percent\\n.*"), out);
		assertTrue(out.matches("(?s).*\\nmem\\.consumed\\.average +kiloBytes\\n.*"), out);
	}

	@Test
	void clusterInfo() {
		String out = run("-op", "cluster_info");
		assertTrue(out.startsWith("Cluster: DC0_C0\n"), out);
		// 2 VMs of 32 MB in the cluster's pool: overhead 2*16, consumed 2*8, swapped 2*2, ballooned 2*4
		for (String line : new String[] { "VMs Running/Total: 2/2", "Hosts Effective/Total: 3/3",
				"OverheadMemory: 32 MB", "ConsumedOverheadMemory: 16 MB", "SwappedMemory: 4 MB",
				"BalloonedMemory: 8 MB", "CpuFairness: 0", "MemoryFairness: 0" }) {
			// Every cluster line carries the "[DC0_C0] " prefix.
			assertTrue(out.contains("\n[DC0_C0] " + line + "\n"), out);
		}
		assertTrue(!out.contains("Error:"), out);
	}

	@Test
	void singleMonitor() {
		// The object is "entity:counter", the value must be positive, and the tail must name the
		// unit and the entity.
		String out = run("-op", "monitor", "-mt", "single_monitor", "-mn", "mem.consumed.average", "-et", "HostSystem", "-en", "DC0_H0");
		Matcher m = ROW.matcher(out.trim());
		assertTrue(m.matches() && m.group(1).equals("DC0_H0:mem.consumed.average") && Double.parseDouble(m.group(3)) > 0, out);
		assertTrue(m.group(4).contains(";UNIT=kiloBytes") && m.group(4).contains(";ENTITY=DC0_H0;"), out);
	}

	@Test
	void multiMonitor() {
		// There are four VM rows with keys like host:vm::counter, and each value is a percentage
		// from 0 to 100.
		HashMap<String, Double> rows = monitor("multi_monitor", "cpu.usage.average", "VirtualMachine");
		assertEquals(4, rows.size(), rows.toString());
		assertTrue(rows.containsKey("DC0_H0:DC0_H0_VM0::cpu.usage.average"), rows.toString());
		rows.values().forEach(v -> assertTrue(v >= 0 && v <= 100, rows.toString()));
	}

	@Test
	void overallStatusMonitor() {
		HashMap<String, Double> rows = monitor("overall_status_mon", "status", "HostSystem");
		assertEquals(4, rows.size(), rows.toString());
		// Green status maps to 0.0.
		assertEquals(0.0, rows.get("DC0_H0:status"), rows.toString()); // green
	}

	@Test
	void vmToolsMonitor() {
		HashMap<String, Double> rows = monitor("vm_tools_mon", "tools", "VirtualMachine");
		assertEquals(4, rows.size(), rows.toString());
		// toolsNotInstalled maps to 2.0.
		assertEquals(2.0, rows.get("DC0_H0:DC0_H0_VM1:tools"), rows.toString()); // toolsNotInstalled
	}

	@Test
	void vmHeartBeatMonitor() {
		HashMap<String, Double> rows = monitor("vm_heart_beat_mon", "hb", "VirtualMachine");
		assertEquals(4, rows.size(), rows.toString());
		// A gray heartbeat maps to 1.0.
		assertEquals(1.0, rows.get("DC0_C0_H1:DC0_C0_RP0_VM0:hb"), rows.toString()); // gray
	}

	@Test
	void datastoreMonitor() {
		String out = run("-op", "monitor", "-mt", "multi_monitor", "-mn", "datastore_monitoring", "-et", "HostSystem", "-en", "DC0_H0");
		// The datastore row carries -1.0 as its value, with free space and capacity in the tail.
		// Free space must be positive and no greater than capacity.
		Matcher m = Pattern.compile("object=DC0_H0:LocalDS_0:OTHER:;metric=DC0_H0;value=-1.0;.*freespace=(\\d+);.*capacity=(\\d+)\\s*").matcher(out);
		assertTrue(m.matches(), out);
		assertTrue(Long.parseLong(m.group(1)) > 0 && Long.parseLong(m.group(1)) <= Long.parseLong(m.group(2)), out);
	}

	@Test
	void wrongPassword() {
		String out = new EsxiTop().run(args("wrong", "-op", "list_hosts"), 60);
		// A bad login is reported in the output text, which starts with "Connection failed. ", not
		// as an exception.
		assertTrue(out.startsWith("Connection failed. ") && out.contains("Login failure"), out);
	}

	@Test
	void agentRunsTheMonitorFromAPolicy() throws Exception {
		List<String> values = new ArrayList<>(), messages = new ArrayList<>();
		IMonitorSubmitter mon = (monitor, value, object, opts) -> values.add(monitor + " " + object + " " + value + " " + opts.get("USER"));
		IMessage msg = (node, app, grp, object, text, severity, opts) -> messages.add(severity + " " + text);
		// as the agent does: static getInstance(String, String[]) found by reflection, then the submitters
		IMonitorExt esx = (IMonitorExt) Class.forName("com.britevio.esxi.EsxiTop")
				.getMethod("getInstance", String.class, String[].class)
				.invoke(null, "esx_cpu", args(PASS, "-op", "monitor", "-mt", "multi_host_monitor", "-mn", "cpu.usage.average", "-et", "HostSystem", "-en", "*"));
		esx.setMessageSubmitter(msg);
		esx.setInterval(20000);
		esx.setMonitorSubmitter(mon);
		assertEquals("esx_cpu=0", esx.runMonitor());
		assertEquals(4, values.size(), values.toString());
		assertTrue(values.stream().anyMatch(v -> v.startsWith("esx_cpu DC0_H0::cpu.usage.average ") && v.endsWith(" " + USER)), values.toString());
		esx.stop();
		assertEquals(List.of("normal Successfully disconnect from ESXi host 127.0.0.1"), messages);

		IMonitorExt bad = EsxiTop.getInstance("esx_bad", args("wrong", "-op", "monitor", "-mt", "vm_tools_mon", "-mn", "t", "-et", "VirtualMachine", "-en", "*"));
		bad.setMessageSubmitter(msg);
		bad.setMonitorSubmitter(mon);
		assertEquals("esx_bad=0", bad.runMonitor());
		assertTrue(messages.get(1).startsWith("critical Could not initialise reason: ") && messages.get(1).contains("Login failure"), messages.toString());
	}
}
