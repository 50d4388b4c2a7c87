package com.dalsano.server.cli.cmds.pol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Policy commands of the CLI on local files and on server replies written beforehand.
 */
class PolicyCmdsTest {

	private static final SDataOutputStream NO_REQUEST = new SDataOutputStream(OutputStream.nullOutputStream(), 1);

	/** A version with a two-digit major part is read and replaced whole. */
	@Test
	void twoDigitMajorVersionIsReadAndReplaced(@TempDir Path tmp) throws Exception {
		File file = Files.writeString(tmp.resolve("p.mon.xml"), "<![CDATA[\tNAME=p\n\tPOLICY_VERSION=12.3\n]]>\n").toFile();
		ImportPolicies cmd = new ImportPolicies();
		assertEquals("12.3", cmd.getLocalPolicyVersion(file));
		assertEquals(0, cmd.updatePolicyVersion(file, "12.4"));
		assertEquals("\tPOLICY_VERSION=12.4", Files.readAllLines(tmp.resolve("p.mon.xml_tmp")).get(1));
	}

	/** An existing policy whose name holds a space is found by path and by name. */
	@Test
	void policyWithASpaceInItsNameIsFound() throws Exception {
		String versions = "/root/Policies/Disk usage mon 1.0";
		assertEquals(0, new GetPolicies().processGetPolicies("checkpath", new String[] { "Disk usage" }, reply(versions), NO_REQUEST).getCode());
		assertEquals(0, new GetPolicies().processGetPolicies("checkname", new String[] { "Disk usage" }, reply(versions), NO_REQUEST).getCode());
	}

	/** A local policy whose name holds a space is matched with its copy on the server. */
	@Test
	void importMatchesAServerPolicyWithASpaceInItsName() {
		String[] params = ImportPolicies.getPolicyParams(new File("Disk usage.mon.xml"), new String[] { "/root/Policies/OS/Disk usage mon 2.0" });
		assertEquals("/root/Policies/OS", params[3]);
		assertEquals("2.0", params[4]);
	}

	/** A policy the server has no file for is reported and counted once. */
	@Test
	void missingPolicyIsCountedOnce(@TempDir Path tmp) throws Exception {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		SDataOutputStream server = new SDataOutputStream(wire, 1);
		server.writeUTF("gone.mon.xml");
		server.writeLong(-1);
		server.writeUTF("F");
		SDataInputStream is = new SDataInputStream(new ByteArrayInputStream(wire.toByteArray()));
		assertEquals(1, new ExportPolicies().requestFile(is, NO_REQUEST, tmp.toString(), "mon", "gone").getCode());
	}

	/** A policy that cannot be saved locally leaves the reply to the next request readable. */
	@Test
	void policyThatCannotBeSavedLeavesTheNextReplyReadable(@TempDir Path tmp) throws Exception {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		SDataOutputStream server = new SDataOutputStream(wire, 1);
		for (String name : new String[] { "a", "b" }) {
			server.writeUTF(name + ".mon.xml");
			server.writeLong(6);
			server.writeBytes(("NAME=" + name).getBytes());
			server.writeUTF("T");
		}
		SDataInputStream is = new SDataInputStream(new ByteArrayInputStream(wire.toByteArray()));
		Path notADir = Files.writeString(tmp.resolve("export"), "");
		assertEquals(1, new ExportPolicies().requestFile(is, NO_REQUEST, notADir.resolve("sub").toString(), "mon", "a").getCode());
		assertEquals(0, new ExportPolicies().requestFile(is, NO_REQUEST, tmp.toString(), "mon", "b").getCode());
		assertEquals("NAME=b", Files.readString(tmp.resolve("b.mon.xml")));
	}

	private static SDataInputStream reply(String text) throws IOException {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		new SDataOutputStream(wire, 1).writeUTF(text);
		return new SDataInputStream(new ByteArrayInputStream(wire.toByteArray()));
	}
}
