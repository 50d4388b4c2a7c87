/*
 * Runs the cluster report and a single entity's overall status against a vSphere simulator. The
 * simulator is built with go into target/vcsim when the binary is missing or older than its
 * source, then started on a free port. The URL it prints first is shared by every test, along with
 * one ServiceInstance that the status test passes to OverallStatus. The process is destroyed after
 * all tests.
 */
package com.britevio.esxi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.britevio.esxi.command.CommandConfig;
import com.britevio.esxi.command.OverallStatus;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Cluster report and entity status against the vSphere stand-in (stubs/vcsim), started as EsxiTopTest does. */
class EsxiStatusTest {

	/**
	 * The same credentials start the simulator and log the clients in.
	 */
	private static final String USER = "esxuser", PASS = "esx-pass";
	private static Process vcsim;
	private static String url;
	private static ServiceInstance si;

	@BeforeAll
	static void startStandIn() throws Exception {
		File dir = new File("target/vcsim").getAbsoluteFile();
		File bin = new File(dir, "vcsim"), src = new File("stubs/vcsim/main.go");
		// Rebuilds only when the binary is missing or older than main.go, so repeated runs skip
		// the go build.
		if (!bin.exists() || bin.lastModified() < src.lastModified()) {
			ProcessBuilder go = new ProcessBuilder("go", "build", "-o", bin.getPath(), ".")
					.directory(src.getParentFile()).redirectErrorStream(true)
					.redirectOutput(new File(dir.getParentFile(), "vcsim-build.log"));
			dir.mkdirs();
			// Module mode is off, GOPATH points at the system tree, and the build cache stays
			// under target.
			go.environment().put("GO111MODULE", "off");
			go.environment().put("GOPATH", "/usr/share/gocode");
			go.environment().put("GOCACHE", new File(dir, "gocache").getPath());
			assertEquals(0, go.start().waitFor(), "go build of stubs/vcsim, see target/vcsim-build.log");
		}
		// Port 0 lets the simulator pick a free port, and its first stdout line is the URL read
		// below.
		vcsim = new ProcessBuilder(bin.getPath(), "-port", "0", "-user", USER, "-pass", PASS)
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		url = new BufferedReader(new InputStreamReader(vcsim.getInputStream())).readLine();
		// The fourth argument (true) makes the client ignore the simulator's certificate.
		si = new ServiceInstance(new URL(url), USER, PASS, true);
	}

	@AfterAll
	static void stopStandIn() throws Exception {
		// vcsim stays null if startup failed before the process began, so there is nothing to
		// stop.
		if (vcsim != null) {
			vcsim.destroy();
			vcsim.waitFor(10, TimeUnit.SECONDS);
		}
	}

	@Test
	void clusterInfoSeparatesTheHostNames() {
		// The output must join the three cluster host names with ", ".
		String out = new EsxiTop().run(new String[] { "-u", USER, "-p", PASS, "-url", url, "-ic", "-host", "localhost",
				"-op", "cluster_info" }, 60);
		assertTrue(out.contains("\n[DC0_C0] Hosts: DC0_C0_H0, DC0_C0_H1, DC0_C0_H2\n"), out);
	}

	@Test
	void overallStatusOfTheNamedHost() throws Exception {
		List<String> messages = new ArrayList<>();
		// Each message is recorded as node plus text, and a healthy host reports "green".
		new OverallStatus((node, app, grp, object, text, severity, opts) -> messages.add(node + " " + text),
				new CommandConfig(si, null, "status", "status", "HostSystem", "DC0_H0")).execute();
		assertEquals(List.of("DC0_H0 green"), messages);
	}
}
