/*
 * Drives the command-line client against a LocalServer started by a JUnit extension, with a real
 * agent process registered to it. Before the server starts, the extension stores one policy in its
 * directory. startAgent then launches the agent, waits until the status command shows it online
 * and approves it, so every test can address AGENT_ID. Each test covers one command group and
 * marks what it creates with MARK. waitFor polls for effects that the server or the agent apply
 * after a command has already returned.
 */
package com.dalsano.server.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.britevio.server.LocalServer;
import com.britevio.shared.Policy;
import com.britevio.shared.PolicyFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The CLI against the local server, with a real agent (003_com/dist) registered to it: one test per
 * command group, run in-process through Cli.main with System.exit turned off.
 */
class CliTest {

	/**
	 * A new random id for each run, so this agent is not mixed up with one left over from an
	 * earlier run.
	 */
	private static final String AGENT_ID = UUID.randomUUID().toString();
	/** Message group of the indications made here, and the name of the node groups and policies. */
	private static final String MARK = "clitest" + AGENT_ID.substring(0, 8);

	@RegisterExtension
	static final LocalServer SERVER = new LocalServer().before(s -> {
		// IMPORT_POLICIES wants a server that already holds a policy
		Policy shipped = Policy.createNewPolicy();
		// The file is named after the name that createNewPolicy gave the policy, under
		// srv/policies with the .mon.xml ending.
		new PolicyFactory().storePolicy(shipped, s.dir().resolve("srv/policies/" + shipped.getName() + ".mon.xml").toFile());
	});

	/**
	 * Shared by all tests: the agent's directory also holds the files the tests create, and
	 * stopAgent deletes it.
	 */
	private static Path s_agentDir;
	private static Process s_agent;

	/** Starts the agent beside the server and approves it once it shows online. */
	@BeforeAll
	static void startAgent() throws Exception {
		s_agentDir = Files.createTempDirectory("boom-agent");
		s_agent = SERVER.startAgent(s_agentDir, AGENT_ID);
		// Approval is tried only once the status line for this agent shows online.
		waitFor(() -> cli("-c", "GET_AGENTS_STATUS", "-cc", "agtid", "-a", AGENT_ID).contains(" online"));
		assertEquals("1 Agents approved.", cli("-c", "APPROVE_AGENT", "-a", AGENT_ID));
	}

	@AfterAll
	static void stopAgent() throws Exception {
		// Stays null if starting the agent failed in startAgent.
		if (s_agent != null) {
			s_agent.destroy();
			// Waits up to 30 seconds for the process to end, so its directory is not deleted under
			// a running agent.
			s_agent.waitFor(30, TimeUnit.SECONDS);
		}
		LocalServer.deleteTree(s_agentDir);
	}

	@Test
	void agents() throws Exception {
		String card = cli("-c", "GETAGENTCARDS");
		// A card is tab separated and starts with the agent id; its second field, given to
		// GETAGENTID, must lead back to the same id.
		assertTrue(card.startsWith(AGENT_ID + "\t"), card);
		assertEquals(AGENT_ID, cli("-c", "GETAGENTID", "-cc", card.split("\t")[1]));
		assertTrue(cli("-c", "GET_AGENTS_STATUS", "-cc", "agtid", "-a", AGENT_ID).endsWith(" approved enabled not_firewalled online"));
		assertEquals("Successfully set attribute for agent: " + AGENT_ID, cli("-c", "SET_AGENT_ATTR", "-cc", AGENT_ID, "-a", "VARCHAR1", "-a", MARK));
		// The attribute is read straight from AGENTS_EXT in the database, not only from the CLI's
		// answer.
		assertEquals(MARK, SERVER.queryValue("DB", "SELECT VARCHAR1 FROM AGENTS_EXT WHERE ID = ?", AGENT_ID));
		// ACTION runs the given command on the agent, here its status, and on BOOM_SERVER, whose
		// log level is then read.
		assertTrue(cli("-c", "ACTION", "-cc", "BOOM_AGENT STATUS", "-a", AGENT_ID, "-a", "20").contains("ID: " + AGENT_ID));
		assertTrue(cli("-c", "ACTION", "-cc", "GET_LOGLEVEL", "-a", "BOOM_SERVER", "-a", "20").endsWith("Current loglevel: 1"));
	}

	@Test
	void nodeGroups() throws Exception {
		// CREATE_NODEGROUP takes a path below the node group root, which the server lists under
		// /root/_Groups.
		String group = "/root/_Groups/" + MARK + "/sub";
		assertEquals("Created node group: /" + MARK + "/sub", cli("-c", "CREATE_NODEGROUP", "-a", "/" + MARK + "/sub"));
		assertTrue(cli("-c", "GETNODEGROUPS", "-cc", "listpaths").contains(group));
		assertEquals("Successfully linked Agent: " + AGENT_ID, cli("-c", "LINK_AGENT", "-cc", group, "-a", AGENT_ID));
		assertEquals(AGENT_ID, cli("-c", "GETAGENTIDS4NG", "-cc", group));
		assertTrue(cli("-c", "GETAGENTCARDS", "-cc", "ngname", "-a", "sub").startsWith(AGENT_ID));
		// UNLINK_AGENT names a link as the group path followed by the agent id.
		assertEquals("Successfully unlinked Agents: " + group + "/" + AGENT_ID, cli("-c", "UNLINK_AGENT", "-a", group + "/" + AGENT_ID));
		// The rename's answer is not checked; checkpath below proves the new path exists.
		cli("-c", "RENAME_NODEGROUP", "-a", group, "-a", "/" + MARK + "/renamed");
		assertEquals("/root/_Groups/" + MARK + "/renamed", cli("-c", "GETNODEGROUPS", "-cc", "checkpath", "-a", "/" + MARK + "/renamed"));
		assertEquals("node groups deleted", cli("-c", "DELETE_NODEGROUP", "-a", "/" + MARK));
		// Deleting /MARK must also remove the group name, so looking it up now fails with this
		// message.
		assertEquals("NodeGroup not found: " + MARK, cli("-c", "GETNODEGROUPS", "-cc", "checkname", "-a", MARK));
	}

	@Test
	void policiesAndDeployment() throws Exception {
		// IMPORT_POLICIES is given a directory, so the file goes into a directory of its own.
		Path file = Files.createDirectories(s_agentDir.resolve("import")).resolve(MARK + ".mon.xml");
		Policy p = Policy.createNewPolicy();
		p.setName(MARK);
		p.setMonprog("#true");
		p.setIntervalStr("1h");
		new PolicyFactory().storePolicy(p, file.toFile());
		// The answer line ends with the file name, ok, and the versions found locally, on the
		// server and after import.
		assertTrue(cli("-c", "IMPORT_POLICIES", "-a", file.getParent().toString()).endsWith(MARK + ".mon.xml\tok\tlocal=1.0\tsrv=X\timported=1.0"));

		assertTrue(cli("-c", "GETPOLICIES", "-cc", "list").contains("/root/Policies/" + MARK + " mon 1.0"));
		Path export = s_agentDir.resolve("export");
		// Exports only the monitor policy MARK into export/, and the file it writes is then
		// checked for its NAME line.
		cli("-c", "EXPORT_POLICIES", "-cc", "policy", "-a", export.toString(), "-a", "mon", "-a", MARK);
		assertTrue(Files.readString(export.resolve(MARK + ".mon.xml")).contains("NAME=" + MARK));

		assertEquals("Deployment successful!", cli("-c", "DEPLOY", "-cc", AGENT_ID, "-a", "mon", "-a", MARK));
		// Deployment reaches the agent later, so its policy list is polled until MARK with type
		// mon and version 1.0 comes first.
		waitFor(() -> cli("-c", "GET_AGENT_POLICIES", "-cc", AGENT_ID).startsWith(MARK + "\tmon\t1.0"));
		assertEquals("UnDeployment successful!", cli("-c", "UNDEPLOY", "-cc", AGENT_ID, "-a", "mon", "-a", MARK));
		waitFor(() -> cli("-c", "GET_AGENT_POLICIES", "-cc", AGENT_ID).equals("No policies deployed on " + AGENT_ID));
		// Only the success prefix is checked, since other assignments may exist on the server.
		assertTrue(cli("-c", "GET_ALL_ASSIGNMENTS").startsWith("Getting Assignments successful."));
	}

	@Test
	void packagesAndFiles() throws Exception {
		Path local = Files.writeString(s_agentDir.resolve(MARK + ".txt"), "first");
		// CREATE_PACKAGE answers with the package path relative to the server directory.
		assertEquals("srv/packages/" + MARK, cli("-c", "CREATE_PACKAGE", "-a", MARK));
		assertEquals("File created: srv/packages/" + MARK + "/" + MARK + ".txt", cli("-c", "CREATE_FILE", "-cc", MARK, "-a", local.toString()));
		Files.writeString(local, "second");
		// PUT_FILE replaces the content, so the copy on the server must read "second" and no
		// longer "first".
		cli("-c", "PUT_FILE", "-cc", MARK, "-a", local.toString());
		assertEquals(MARK + "/" + MARK + ".txt", cli("-c", "LIST_PACKAGES", "-cc", MARK));
		assertEquals("second", Files.readString(SERVER.dir().resolve("srv/packages/" + MARK + "/" + MARK + ".txt")));

		// deployed to the agent's spi/ and fetched back from there to the server's side
		assertEquals("Deployment successful!", cli("-c", "DEPLOY", "-cc", AGENT_ID, "-a", "pkg", "-a", MARK));
		Path onAgent = s_agentDir.resolve("spi/" + MARK + ".txt");
		// Deployment is applied later, so the test waits for the file to appear on the agent.
		waitFor(() -> Files.exists(onAgent));
		Path fetched = s_agentDir.resolve("fetched.txt");
		// The local target path comes first, then the path on the agent.
		cli("-c", "BOOM_AGENT_GETFILE", "-cc", AGENT_ID, "-a", fetched.toString(), "-a", onAgent.toString());
		assertEquals("second", Files.readString(fetched));
		assertEquals("UnDeployment successful!", cli("-c", "UNDEPLOY", "-cc", AGENT_ID, "-a", "pkg", "-a", MARK));

		assertEquals("File deleted: " + MARK + "/" + MARK + ".txt", cli("-c", "DELETE_FILE", "-cc", MARK, "-a", MARK + ".txt"));
		assertEquals("Successfully deleted folder: srv/packages/" + MARK, cli("-c", "DELETE_FOLDER", "-cc", "srv/packages/" + MARK));
		// This expects the server to hold no other packages once MARK's folder is gone.
		assertEquals("Packages not found", cli("-c", "LIST_PACKAGES"));
	}

	@Test
	void indicationsAndAnnotations() throws Exception {
		// submit returns what SUBMIT_INDI prints, which is used as the indication id.
		String id = submit("critical");
		// The row shows up once the server has stored the indication; state "-" is checked before
		// later commands change it.
		waitFor(() -> "-".equals(SERVER.queryValue("DB", "SELECT STATE FROM EVENTS WHERE ID = ?", id)));
		// Severity "critical" is stored as 5.
		assertEquals(5, ((Number) SERVER.queryValue("DB", "SELECT SEVERITY FROM EVENTS WHERE ID = ?", id)).intValue());
		assertEquals("Successfully set annotation for indication ID: " + id, cli("-c", "ADD_ANNOTATION", "-cc", id, "-a", "note " + MARK));
		Path note = Files.writeString(s_agentDir.resolve("note.txt"), "file note");
		assertEquals("Successfully set annotation for indication ID: " + id, cli("-c", "ADD_ANNOTATION_FROM_FILE", "-cc", id, "-a", note.toString()));
		assertEquals("Successfully set attribute for indication: " + id, cli("-c", "SET_CA", "-cc", id, "-a", "CA1", "-a", "k=v"));
		assertEquals("Done", cli("-c", "CMD_OWN", "-cc", id));
		assertEquals("Done", cli("-c", "CMD_DISOWN", "-cc", id));
		// Close, archive and delete are only scheduled, so the database is polled afterwards.
		assertEquals("operation scheduled", cli("-c", "CLOSE_INDI", "-cc", id));
		// "O" is the state after closing, and both annotations added above must be stored as well.
		waitFor(() -> "O".equals(SERVER.queryValue("DB", "SELECT STATE FROM EVENTS WHERE ID = ?", id)));
		waitFor(() -> ((Number) SERVER.queryValue("DB", "SELECT COUNT(*) FROM ANNOTATIONS WHERE ID = ?", id)).intValue() == 2);

		String archived = submit("minor");
		String deleted = submit("warning");
		// The test waits until the row exists, so its absence later means it was deleted and not
		// that it was never stored.
		waitFor(() -> SERVER.queryValue("DB", "SELECT ID FROM EVENTS WHERE ID = ?", deleted) != null);
		assertEquals("operation scheduled", cli("-c", "ARCH_INDI", "-cc", archived));
		assertEquals("operation scheduled", cli("-c", "DELETE_INDI", "-cc", deleted));
		// Archived rows are found in EVENTS_A, and the deleted one must be gone from EVENTS.
		waitFor(() -> SERVER.queryValue("DB", "SELECT ID FROM EVENTS_A WHERE ID = ?", archived) != null
				&& SERVER.queryValue("DB", "SELECT ID FROM EVENTS WHERE ID = ?", deleted) == null);
	}

	@Test
	void usersAndMessages() {
		cli("-c", "GET_ONLINE_USERS");
		// getResultCode holds the code of the last call, and 0 means success.
		assertEquals(0, Cli.getResultCode());
		assertEquals("Message sent", cli("-c", "SEND_MESSAGE", "-a", "Hello", "-a", MARK));
		// An offline recipient gives this message and result code -1.
		assertEquals("User is not online: nobody", cli("-c", "SEND_MESSAGE", "-cc", "nobody", "-a", "Hello"));
		assertEquals(-1, Cli.getResultCode());
	}

	@Test
	void loginConfigAndHelp() throws Exception {
		// runCli connects with its own host, port and credentials, and a wrong password gives code
		// -4.
		assertEquals("Username/Password incorrect!", LocalServer.runCli("-s", SERVER.host(), "-t", "" + SERVER.guiPort(), "-u", "admin", "-p", "wrong", "-c", "GETAGENTCARDS"));
		assertEquals(-4, Cli.getResultCode());

		Path cfg = s_agentDir.resolve("boom_cli.cfg");
		// -fs stores the current connection settings in a file that -f can later use without other
		// options.
		assertEquals("Successfully stored config file.", cli("-fs", cfg.toString()));
		assertTrue(LocalServer.runCli("-f", cfg.toString(), "-c", "GETAGENTCARDS").startsWith(AGENT_ID));
		assertEquals(0, Cli.getResultCode());

		String help = LocalServer.runCli("-h");
		// The general help lists each command with its name padded to a column and a short
		// description.
		assertTrue(help.contains("GETAGENTCARDS                 Prints agent cards"), help);
		assertTrue(help.contains("CREATE_NODEGROUP"), help);
		assertTrue(LocalServer.runCli("-h", "CLOSE_INDI").startsWith("CLOSE_INDI\n\tjava -jar boom_cli.jar -f <conffile> -c CLOSE_INDI -cc <commaSeparatedIDs>"));
	}

	/**
	 * Every indication goes to this agent in MARK's message group, and only the severity differs.
	 */
	private static String submit(String severity) {
		return cli("-c", "SUBMIT_INDI", "-cc", AGENT_ID, "--severity", severity, "--host", SERVER.host(), "--group", MARK,
				"--application", "cli", "--object", "disk", "--text", "disk " + severity, "--source", "CliTest");
	}

	/**
	 * Routes every command through the shared server extension.
	 */
	private static String cli(String... args) {
		return SERVER.cli(args);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		LocalServer.waitFor(30, condition);
	}
}
