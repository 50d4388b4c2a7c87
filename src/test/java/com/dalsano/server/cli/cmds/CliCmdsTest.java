package com.dalsano.server.cli.cmds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.server.cli.cmds.agt.GetAgentCards;
import com.dalsano.server.cli.cmds.agt.LinkAgentToNodeGroup;
import com.dalsano.server.cli.cmds.agt.UnLinkAgentToNodeGroup;
import com.dalsano.server.cli.cmds.indi.IndicationCommandUtil;
import com.dalsano.server.cli.exceptions.CommandProcessingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * CLI commands against a server reply written beforehand into a byte array.
 */
class CliCmdsTest {

	private static final String GROUPS = "<GROUP name=\"_Groups\" type=\"\"><GROUP name=\"web\" type=\"\">"
			+ "<ELEMENT name=\"a1\" type=\"agent\"/><ELEMENT name=\"a2\" type=\"agent\"/></GROUP></GROUP>";

	/** Two agents with the same label in one node group are both listed. */
	@Test
	void agentsWithTheSameLabelAreBothListed() throws Exception {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		SDataOutputStream server = new SDataOutputStream(wire, 1);
		server.writeInt(2);
		card(server, "a1");
		card(server, "a2");
		server.writeUTF("T");
		groups(server);
		GetAgentCards cmd = new GetAgentCards();
		cmd.initialize("GETAGENTCARDS", "ngname", List.of("web"), null, "\t", null);
		String out = cmd.executeCommand(client(wire), new SDataOutputStream(OutputStream.nullOutputStream(), 1)).getOutput();
		assertEquals(2, out.lines().count(), out);
	}

	/** An unknown path among several fails before any part of the unlink request is sent. */
	@Test
	void unlinkWithAnUnknownPathSendsNoRequest() throws Exception {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		groups(new SDataOutputStream(wire, 1));
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		UnLinkAgentToNodeGroup cmd = new UnLinkAgentToNodeGroup();
		cmd.initialize("UNLINK_AGENT", null, List.of("/web/a1", "/web/gone"), null, "\t", null);
		assertThrows(CommandProcessingException.class, () -> cmd.executeCommand(client(wire), new SDataOutputStream(sent, 1)));
		SDataInputStream request = client(sent);
		assertEquals("GETFILE", request.readUTF());
		request.readUTF();
		request.readUTF();
		assertThrows(IOException.class, request::readUTF);
	}

	/** Linking two agents reads the server's answer to each request, so a refused second link is a failure. */
	@Test
	void linkOfTwoAgentsFailsWhenTheSecondIsRefused() throws Exception {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		SDataOutputStream server = new SDataOutputStream(wire, 1);
		server.writeInt(2);
		card(server, "a1");
		card(server, "a2");
		server.writeUTF("T");
		server.writeUTF("T");
		server.writeUTF("Insufficient rights. Operation not permitted.");
		LinkAgentToNodeGroup cmd = new LinkAgentToNodeGroup();
		cmd.initialize("LINK_AGENT", "/root/_Groups/web", List.of("a1", "a2"), null, "\t", null);
		assertThrows(CommandProcessingException.class, () -> cmd.executeCommand(client(wire), new SDataOutputStream(OutputStream.nullOutputStream(), 1)));
	}

	/** A connection that drops during an indication command is a failure, not a success. */
	@Test
	void indicationCommandOnADroppedConnectionFails() {
		SDataInputStream dropped = new SDataInputStream(InputStream.nullInputStream());
		CommandResult r = IndicationCommandUtil.processIndication(dropped, new SDataOutputStream(OutputStream.nullOutputStream(), 1), "CLOSE_INDI", "id1");
		assertEquals(-99, r.getCode());
	}

	/** An agent card as the server sends it: all agents are labelled "web1". */
	private static void card(SDataOutputStream os, String id) throws IOException {
		os.writeInt(0);
		os.writeUTF(id);
		os.writeUTF("");
		os.writeUTF("localhost");
		os.writeUTF("host-" + id + ":23021");
		os.writeUTF("web1");
		os.writeUTF("Linux");
		os.writeBoolean(true);
		os.writeBoolean(false);
	}

	/** The reply to GETFILE of the node groups file. */
	private static void groups(SDataOutputStream os) throws IOException {
		byte[] xml = GROUPS.getBytes();
		os.writeUTF("nodeGroups.xml");
		os.writeLong(xml.length);
		os.writeInt(xml.length);
		os.write(xml);
		os.writeInt(0);
		os.writeUTF("T");
	}

	private static SDataInputStream client(ByteArrayOutputStream wire) {
		return new SDataInputStream(new ByteArrayInputStream(wire.toByteArray()));
	}
}
