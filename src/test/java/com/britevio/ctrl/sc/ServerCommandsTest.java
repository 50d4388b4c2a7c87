/*
 * All tests share one LocalServer registered as a JUnit extension, seeded with two active
 * indications before the tests run. Each test builds ServerClient commands with admin credentials,
 * runs them through SERVER.run and checks isSuccess or a result that is mostly "T". Some tests
 * speak the wire protocol directly, through a login Session or byte buffers, to prove that each
 * reply leaves the stream in step for the next read. The server's data is shared across tests, so
 * created objects carry an "sctest" prefix, and most tests delete what they create.
 */
package com.britevio.ctrl.sc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.britevio.ctrl.sc.auth.ScDeleteUser;
import com.britevio.ctrl.sc.auth.ScDeleteUserRole;
import com.britevio.ctrl.sc.auth.ScGetUItems;
import com.britevio.ctrl.sc.auth.ScGetUserRole;
import com.britevio.ctrl.sc.auth.ScGetUserRoles;
import com.britevio.ctrl.sc.auth.ScGetUsers;
import com.britevio.ctrl.sc.auth.ScPutUser;
import com.britevio.ctrl.sc.auth.ScPutUserRole;
import com.britevio.ctrl.sc.in.*;
import com.britevio.server.LocalServer;
import com.britevio.server.utils.XMLTree;
import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.AgentCardCM;
import com.britevio.shared.AgentInventoryCard;
import com.britevio.shared.Assignment;
import com.britevio.shared.Cryptor;
import com.britevio.shared.IODataStream;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.Policy;
import com.britevio.shared.PolicyFactory;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.UItem;
import com.britevio.shared.User;
import com.britevio.shared.UserRight;
import com.britevio.shared.UserRole;
import com.britevio.shared.ext.AgentOutagePolicy;
import com.britevio.shared.ext.ExtendedServerPolicy;
import com.britevio.shared.ext.IPluginIO;
import com.britevio.shared.ext.IPluginSt;
import com.britevio.shared.ext.OutagePolicy;
import com.britevio.shared.ext.TimeInterval;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.notify.NovelConfig;
import com.britevio.shared.pg.PowerGroup;
import com.britevio.shared.utils.ArchiveDetails;
import com.dalsano.server.AgentCardB2B;
import com.dalsano.server.cli.Credentials;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console's ServerClient commands (ctrl.sc.auth, ctrl.sc.in) run against the started server:
 * each group reads the server's data or changes it, and the wire stays in step with GUIWorker.
 */
class ServerCommandsTest {

	/**
	 * Random IDs keep these agents and indications apart from each other and from rows the server
	 * already holds.
	 */
	private static final String AGENT_ID = UUID.randomUUID().toString();
	private static final String DEPLOY_AGENT_ID = UUID.randomUUID().toString();
	private static final String OUTAGE_AGENT_ID = UUID.randomUUID().toString();
	private static final String INDI_1 = UUID.randomUUID().toString();
	private static final String INDI_2 = UUID.randomUUID().toString();
	/**
	 * Used as NODE and AGENTNODE of the seeded rows, and as the prefix of their MSGKEY.
	 */
	private static final String NODE = "sctest.node";

	@RegisterExtension
	static final LocalServer SERVER = new LocalServer()
			.before(s -> {
				// One timestamp fills TIME, STIME and FTIME of both rows.
				long now = System.currentTimeMillis();
				for (String id : new String[] {INDI_1, INDI_2}) {
					s.update("DB", "INSERT INTO EVENTS (ID, SERVICE, NODE, APPLICATION, OBJECT, MSGGRP, TIME, MSGKEY, ACKKEY, SEVERITY, DUPL,"
							+ " STATE, INSTRUCTIONID, AUTOACTION, OPACTION, STIME, SOURCE, VALUE, MONITOR, AGENTNODE, ANNOT, TYPE_A, TYPE_K,"
							+ " FTIME, MSGTEXT) VALUES (?, '', ?, 'App', 'obj', 'Grp', ?, ?, '', 4, 0, '-', '', '', '', ?, 'Monitor:sc', 1,"
							+ " 'sc', ?, 0, 0, 0, ?, ?)", id, NODE, now, NODE + ":" + id, now, NODE, now, "sctest " + id);
				}
			});

	private static IServerAuth auth() {
		return SERVER.credentials("admin", "admin");
	}

	/**
	 * The command object itself is returned, with its concrete type kept, so the caller can read
	 * getResultObject or isSuccess without a cast.
	 */
	private static <T extends ServerClient> T run(T sc) {
		return SERVER.run(sc);
	}

	/** Runs the command until its result passes, for changes the server makes after replying. */
	private static <T> T until(Supplier<T> get, Predicate<T> done) throws InterruptedException {
		// Polls every 250 ms for up to 20 s. On timeout it returns the last result instead of
		// throwing, so the caller's assertion shows what came back.
		long end = System.currentTimeMillis() + 20_000;
		T res = get.get();
		while (!done.test(res) && System.currentTimeMillis() < end) {
			Thread.sleep(250);
			res = get.get();
		}
		return res;
	}

	/** A firewalled agent card (never contacted) on a port nobody listens on. */
	private static void createAgent(String id) throws IOException {
		int port;
		// Binding port 0 and closing the socket at once yields a port that was free a moment ago;
		// the card points there.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The card is approved and firewalled, with SERVER.host() as its IP. Its host
		// "sctest-agent" is what parentGroupFollowsLinksInItsSubgroup looks for in a sync result.
		String json = "{\"id\":\"" + id + "\",\"ip\":\"" + SERVER.host() + "\",\"host\":\"sctest-agent\",\"label\":\"sctest\","
				+ "\"approved\":true,\"firewalled\":true,\"port\":" + port + "}";
		ScJobCreateAgents create = run(new ScJobCreateAgents(auth(), new String[] {json}));
		assertEquals("T", create.getResultObject());
	}

	private static File storePolicy(Path dir, String name, String version) {
		// A minimal monitor policy: it runs "uptime" every 30s and carries the version given,
		// which tests later read back as history or as POLICY_VERSION.
		Policy p = Policy.createNewPolicy();
		p.setName(name);
		p.setMonprog("uptime");
		p.setIntervalStr("30s");
		p.setVersion(version);
		// storePolicy writes the policy into dir and returns the path it chose, wrapped as a File
		// for upload commands.
		return new File(new PolicyFactory().storePolicy(dir.toString(), p));
	}

	/** The console edits assignment groups with ASSIGNMENTTREEUPDATE2 through its own client. */
	private static final class AsnTreeEdit extends ServerClient {
		AsnTreeEdit(String parent, String element, String action) {
			super(auth());
			setCommand("ASSIGNMENTTREEUPDATE2", action, new String[] {parent, element});
		}

		@Override
		protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException {
			// Wire order: command, a count of 1, parent, element, action, then an empty string.
			// The reply is the result string followed by a status, which must be "T" for success.
			os.writeUTF(m_command);
			os.writeInt(1);
			os.writeUTF(m_parameters[0]);
			os.writeUTF(m_parameters[1]);
			os.writeUTF(m_action);
			os.writeUTF("");
			m_result = is.readUTF();
			isOKFinished = T.equals(is.readUTF());
		}
	}

	@Test
	void authUsersRolesItemsAndConnectedUsers() {
		// The pattern match yields null for any other result type, so assertNotNull reports it
		// instead of a ClassCastException.
		UserRole admin = run(new ScGetUserRole(auth(), "admin")).getResultObject() instanceof UserRole r ? r : null;
		assertNotNull(admin);
		assertEquals("Administrator", admin.getName());
		// The assertion messages name right 1004 as users and 2014 as notifications; the admin
		// role holds level 3 on both.
		assertEquals(3, admin.getRightLevel(1004), "users");
		assertEquals(3, admin.getRightLevel(2014), "notifications");
		List<UItem> items = run(new ScGetUItems(auth())).getResultObject();
		assertTrue(items.stream().anyMatch(i -> i.id == 1002), "agents item");
		// The admin role holds exactly one right per UI item, so the counts match.
		assertEquals(admin.getRights().size(), items.size());

		UserRole role = UserRole.createNewRole();
		role.setName("sctest-role");
		// The new role gets level 2 on every item; the getRightLevel(1004) below reads this back
		// through the user.
		items.forEach(i -> role.addRight(new UserRight(role.getID(), i.id, 2)));
		assertEquals("T", run(new ScPutUserRole(auth(), new UserRole[] {role})).getResultObject());
		assertTrue(run(new ScGetUserRoles(auth())).getResultObject().stream().anyMatch(r -> "sctest-role".equals(r.getName())));
		User user = User.createNewUser();
		user.setLoginName("sctest");
		user.setRoleID(role.getID());
		user.setRoleName(role.getName());
		user.setEncryptedPwd(Cryptor.encrypt2("sctest"));
		assertEquals("T", run(new ScPutUser(auth(), new User[] {user})).getResultObject());
		assertTrue(run(new ScGetUsers(auth())).getResultObject().stream().anyMatch(u -> "sctest".equals(u.getLoginName())));
		// Given a login name, ScGetUserRole returns the role of that user, so the level must be
		// the 2 set above.
		ScGetUserRole ofUser = run(new ScGetUserRole(auth(), "sctest"));
		assertEquals(2, ((UserRole) ofUser.getResultObject()).getRightLevel(1004));

		PowerGroup pg = new PowerGroup("sctest-pg", "power group");
		assertTrue(run(new ScPutPowerGroups(auth(), role.getID(), List.of(pg))).isSuccess());
		Map<PowerGroup, String> groups = run(new ScGetPowerGroups(auth(), role.getID())).getResultObject();
		// The values of the map are role IDs, so one group saved for this role gives a single
		// value equal to its ID.
		assertEquals(List.of(role.getID()), List.copyOf(groups.values()));
		// Deletion uses m_ID of the group returned by the server, not that of the local pg object.
		assertTrue(run(new ScDeletePowerGroup(auth(), role.getID(), List.of(groups.keySet().iterator().next().m_ID))).isSuccess());
		assertTrue(run(new ScGetPowerGroups(auth(), role.getID())).getResultObject().isEmpty());

		assertTrue(run(new ScGetConnectedUsers(auth())).getResultObject().contains("admin"));
		assertTrue(run(new ScGetUsersConnected(auth())).isSuccess());
		assertTrue(run(new ScGetUserAttributes(auth())).isSuccess());

		assertEquals("T", run(new ScDeleteUser(auth(), new User[] {user})).getResultObject());
		assertEquals("T", run(new ScDeleteUserRole(auth(), new UserRole[] {role})).getResultObject());
		assertFalse(run(new ScGetUsers(auth())).getResultObject().stream().anyMatch(u -> "sctest".equals(u.getLoginName())));
	}

	@Test
	void nodeGroupsAddRenameLinkUnlinkDelete(@TempDir Path tmp) throws Exception {
		// This ID is never created as an agent. Linking it still succeeds and shows up as a link
		// attribute in the group XML.
		String agent = UUID.randomUUID().toString();
		assertEquals("T", run(new ScAddNodeGroup(auth(), "/root/_Groups/sctest")).getResultObject());
		assertEquals("T", run(new ScRenameNodeGroup(auth(), "/root/_Groups/sctest", "/root/_Groups/sctest2")).getResultObject());
		assertEquals("T", run(new ScLinkAgent2NodeGroup(auth(), "/root/_Groups/sctest2", List.of(agent))).getResultObject());
		// ScGetNodeGroupXml writes the node group tree into tmp and returns the file it wrote.
		String xml = Files.readString(run(new ScGetNodeGroupXml(auth(), tmp.toString())).getResultObject().toPath());
		assertTrue(xml.contains("name=\"sctest2\"") && xml.contains("link=\"" + agent + "\""), xml);
		GroupTreeObject perms = run(new ScGetNodeGroupPermissionTree(auth())).getResultObject();
		assertEquals("root", perms.getName());

		// An agent is unlinked by its path as a child of the group it was linked to.
		assertEquals("T", run(new ScUnlinkAgentFromNodeGroup(auth(), List.of("/root/_Groups/sctest2/" + agent))).getResultObject());
		assertEquals("T", run(new ScDeleteNodeGroup(auth(), List.of("/root/_Groups/sctest2"))).getResultObject());
		// ScRefreshNodes also returns a file of node group XML, which after the delete must lack
		// sctest2.
		xml = Files.readString(run(new ScRefreshNodes(auth(), tmp.toString())).getResultObject().toPath());
		assertFalse(xml.contains("sctest2"), xml);
	}

	/** A parent group's OID stands for the agents linked in its subgroups, as at load time. */
	@Test
	void parentGroupFollowsLinksInItsSubgroup(@TempDir Path tmp) throws Exception {
		String agent = UUID.randomUUID().toString();
		createAgent(agent);
		// Adding the nested path "sctestP/sub" creates the parent group as well, since the
		// parent's OID is looked up later.
		assertEquals("T", run(new ScAddNodeGroup(auth(), "/root/_Groups/sctestP/sub")).getResultObject());
		assertEquals("T", run(new ScLinkAgent2NodeGroup(auth(), "/root/_Groups/sctestP/sub", List.of(agent))).getResultObject());
		GroupTreeObject tree;
		try (InputStream in = Files.newInputStream(run(new ScGetNodeGroupXml(auth(), tmp.toString())).getResultObject().toPath())) {
			tree = new XMLTree().parseXML(in, true);
		}
		// The OID of the parent group is passed to the @@SYNC_AGTS server action, although the
		// agent is linked only under sub.
		String sync = "@@SYNC_AGTS " + tree.searchPath("/root/_Groups/sctestP", "").getTreeObject().getOID();
		String res = run(new ScRemoteActionServer(auth(), null, sync, 20)).getResultObject();
		assertTrue(res.contains(agent), res);

		assertEquals("T", run(new ScUnlinkAgentFromNodeGroup(auth(), List.of("/root/_Groups/sctestP/sub/" + agent))).getResultObject());
		res = run(new ScRemoteActionServer(auth(), null, sync, 20)).getResultObject();
		// After the unlink, the check looks for the card's host name set in createAgent, not for
		// its ID.
		assertFalse(res.contains("sctest-agent"), res);
		assertEquals("T", run(new ScDeleteNodeGroup(auth(), List.of("/root/_Groups/sctestP"))).getResultObject());
		assertEquals("T", run(new ScJobDeleteAgents(auth(), new String[] {agent})).getResultObject());
	}

	@Test
	void agentsAndAgentJobs() throws Exception {
		createAgent(AGENT_ID);
		Map<String, AbstractAgentCard> cards = run(new ScGetAgentCards(auth(), AgentCardB2B.class)).getResultObject();
		AbstractAgentCard card = cards.get(AGENT_ID);
		assertEquals("sctest", card.getLabel());
		card.setLabel("sctest-renamed");
		// ScPutAgent writes the whole card back, carrying the new label that the single-card read
		// then returns.
		assertEquals("T", run(new ScPutAgent(auth(), new AbstractAgentCard[] {card})).getResultObject());
		assertEquals("sctest-renamed", run(new ScGetAgentCardSingle(auth(), AgentCardB2B.class, AGENT_ID)).getResultObject().getLabel());

		assertTrue(run(new ScSetAgentAttribute(auth(), AGENT_ID, AgentCardCM.EMAIL, "ops@sctest")).isSuccess());
		// The CM read with an agent ID and the later read without one both return a map keyed by
		// agent ID.
		assertEquals("ops@sctest", run(new ScGetAgentsCM(auth(), AGENT_ID)).getResultObject().get(AGENT_ID).getAttributes().get(AgentCardCM.EMAIL));
		AgentCardCM cm = new AgentCardCM(AGENT_ID);
		cm.add(AgentCardCM.CONTACT, "Operator");
		// ScPutAgentsCM sends a whole AgentCardCM built locally; only the CONTACT attribute is
		// checked afterwards.
		assertTrue(run(new ScPutAgentsCM(auth(), List.of(cm))).isSuccess());
		assertEquals("Operator", run(new ScGetAgentsCM(auth())).getResultObject().get(AGENT_ID).getAttributes().get(AgentCardCM.CONTACT));
		assertTrue(run(new ScGetAgentCMLabels(auth())).isSuccess());

		AgentInventoryCard inventory = run(new ScGetAgentInventoryCard(auth(), AGENT_ID)).getResultObject();
		assertNotNull(inventory);
		// The inventory trigger answers "T" for this firewalled card, which createAgent describes
		// as never contacted.
		assertEquals("T", run(new ScAgentInventoryTrigger(auth(), AGENT_ID)).getResultObject());
		assertTrue(run(new ScGetAgentVersions(auth())).isSuccess());

		String[] ids = {AGENT_ID};
		assertEquals("T", run(new ScJobApproveAgents(auth(), ids)).getResultObject());
		assertEquals("T", run(new ScJobRestartAgents(auth(), ids)).getResultObject());
		assertEquals("T", run(new ScJobRedeployAgents(auth(), ids)).getResultObject());
		// Delete runs last, after approve, restart and redeploy, so the next read can check that
		// the card is gone.
		assertEquals("T", run(new ScJobDeleteAgents(auth(), ids)).getResultObject());
		assertFalse(run(new ScGetAgentCards(auth(), AgentCardB2B.class)).getResultObject().containsKey(AGENT_ID));
	}

	@Test
	void deploymentOfAPolicyToAnAgent(@TempDir Path tmp) throws Exception {
		createAgent(DEPLOY_AGENT_ID);
		File policy = storePolicy(tmp, "sctest_deploy", "1.0");
		// The policy is uploaded as type "mon" into /root/Policies before it can be deployed.
		assertTrue(run(new ScUpdatePolicy(auth(), "sctest_deploy", "mon", policy.getPath(), "/root/Policies")).isSuccess());
		ScDeploy.NameType[] mon = {new ScDeploy.NameType("sctest_deploy", "mon")};
		// Each call re-reads all assignments and returns the one for this agent and policy, or
		// null if none exists yet.
		Supplier<Assignment> asn = () -> run(new ScGetAllAsn(auth(), null)).getResultObject().stream()
				.filter(a -> DEPLOY_AGENT_ID.equals(a.getAgentID()) && "sctest_deploy".equals(a.getName())).findFirst().orElse(null);

		assertTrue(run(new ScDeploy(auth(), DEPLOY_AGENT_ID, mon)).isSuccess());
		// The assignment appears some time after ScDeploy replies, so the test polls for it.
		Assignment deployed = until(asn, a -> a != null);
		// The lock values checked below are 1 (taken % 100), 0, 3 and 103, for the states named in
		// each message; for example 103 % 100 = 3.
		assertEquals(1, deployed.getLock() % 100, "new");
		assertEquals("T", run(new ScDeploymentTriggerFiltered(auth(), new String[] {deployed.getID()})).getResultObject());
		// After the virtual deploy, the next read already shows lock 0 without any polling.
		assertTrue(run(new ScDeployVirtual(auth(), DEPLOY_AGENT_ID, mon)).isSuccess());
		assertEquals(0, asn.get().getLock(), "deployed");
		assertTrue(run(new ScUndeployDelayed(auth(), DEPLOY_AGENT_ID, mon)).isSuccess());
		assertEquals(3, asn.get().getLock(), "to undeploy");
		assertTrue(run(new ScUndeploy(auth(), DEPLOY_AGENT_ID, mon)).isSuccess());
		// Reaching 103 takes some time after ScUndeploy replies, so the test polls until it does.
		assertEquals(103, until(asn, a -> a.getLock() == 103).getLock(), "undeploying");
		assertEquals("T", run(new ScUndeployAll(auth(), List.of(DEPLOY_AGENT_ID))).getResultObject());

		// An assignment group is added first; ScAsnTreeUpdate then links the policy into it as
		// type "mon".
		assertTrue(run(new AsnTreeEdit("/root/Assignments", "sctest_asn", "add")).isSuccess());
		ScAsnTreeUpdate link = run(new ScAsnTreeUpdate(auth(), new ScAsnTreeUpdate.AsnUpdateActionAddLink[] {
				new ScAsnTreeUpdate.AsnUpdateActionAddLink("/root/Policies/sctest_deploy", "/root/Assignments/sctest_asn", "mon")}));
		assertTrue(link.isSuccess(), link.getResultObject());
		String asnXml = run(new ScGetFileAsString(auth(), "srv/policies/assignmentGroups.xml", "file")).getResultObject();
		// (?s) lets .* cross line breaks; the group's name must appear before the policy's name in
		// the file.
		assertTrue(asnXml.matches("(?s).*name=\"sctest_asn\".*name=\"sctest_deploy\".*"), asnXml);
		assertEquals("root", run(new ScGetAsnPermissionTree(auth())).getResultObject().getName());
		// "del" with an empty element removes the group itself.
		assertTrue(run(new AsnTreeEdit("/root/Assignments/sctest_asn", "", "del")).isSuccess());

		assertTrue(run(new ScDeletePolicy(auth(), new ScDeletePolicy.DeletePolicyRequest[] {
				new ScDeletePolicy.DeletePolicyRequest("sctest_deploy", "mon")})).isSuccess());
		assertEquals("T", run(new ScJobDeleteAgents(auth(), new String[] {DEPLOY_AGENT_ID})).getResultObject());
	}

	@Test
	void policyTreeFoldersPoliciesAndVersions(@TempDir Path tmp) throws Exception {
		assertTrue(run(new ScPolicyTreeUpdate_Add(auth(), "/root/Policies", "sctestA", "")).isSuccess());
		assertTrue(run(new ScPolicyTreeUpdate_Add(auth(), "/root/Policies", "sctestB", "")).isSuccess());
		// The policy is uploaded straight into the sctestA folder, not into the root of the policy
		// tree.
		ScUpdatePolicy upload = run(new ScUpdatePolicy(auth(), "sctest_tree", "mon", storePolicy(tmp, "sctest_tree", "1.0").getPath(),
				"/root/Policies/sctestA"));
		assertTrue(upload.isSuccess(), upload.getResultObject());
		File groups = tmp.resolve("policyGroups.xml").toFile();
		// The command writes the groups XML to the given path; its result object is not used.
		run(new ScGetPolicyGroupsXml(auth(), groups.getPath()));
		// The folder must come before its policy, and the policy entry must carry type="mon".
		assertTrue(Files.readString(groups.toPath()).matches("(?s).*name=\"sctestA\".*name=\"sctest_tree\" type=\"mon\".*"));

		assertTrue(run(new ScPolicyTreeUpdate_Rename(auth(), "/root/Policies/sctestB", "sctestC", "")).isSuccess());
		// Move takes the policy's path, the target folder and the policy type.
		assertTrue(run(new ScPolicyTreeUpdate_Move(auth(), "/root/Policies/sctestA/sctest_tree", "/root/Policies/sctestC", "mon")).isSuccess());
		// The MD5 tree lists its leaves with paths; after the move, the leaf must sit under
		// /sctestC/.
		assertTrue(run(new ScGetPolicyTreeMD5(auth())).getResultObject().getAllGTOLs().stream()
				.anyMatch(l -> "sctest_tree".equals(l.getName()) && l.getPath().contains("/sctestC/")));
		assertEquals("root", run(new ScGetPolicyPermissionTree(auth())).getResultObject().getName());

		// A second upload with version 1.1 replaces the current policy, and 1.0 then shows up as
		// the only history version.
		assertTrue(run(new ScUpdatePolicy(auth(), "sctest_tree", "mon", storePolicy(tmp, "sctest_tree", "1.1").getPath(),
				"/root/Policies/sctestC")).isSuccess());
		// The details map is keyed by policy name, and element 0 holds the current version.
		assertEquals("1.1", run(new ScGetPoliciesDetails(auth())).getResultObject().get("sctest_tree")[0]);
		assertEquals(List.of("1.0"), run(new ScGetHistoryVersions(auth(), "sctest_tree", "mon")).getResultObject());
		ScGetHistoryVersions none = run(new ScGetHistoryVersions(auth(), "sctest_tree", "pkg"));
		assertEquals(List.of(), none.getResultObject(), "no versions, stream in step");
		// Read with type "mon", the file text carries the current version as POLICY_VERSION=1.1.
		assertTrue(run(new ScGetFileAsString(auth(), "sctest_tree", "mon")).getResultObject().contains("POLICY_VERSION=1.1"));

		assertTrue(run(new ScDeletePolicy(auth(), new ScDeletePolicy.DeletePolicyRequest[] {
				new ScDeletePolicy.DeletePolicyRequest("sctest_tree", "mon")})).isSuccess());
		assertTrue(run(new ScPolicyTreeUpdate_Delete(auth(), "/root/Policies/sctestA", "")).isSuccess());
		assertTrue(run(new ScPolicyTreeUpdate_DeleteRecursive(auth(), "/root/Policies/sctestC", "")).isSuccess());
		run(new ScGetPolicyGroupsXml(auth(), groups.getPath()));
		// With the policy and both folders deleted, the groups file must hold nothing with the
		// sctest prefix.
		assertFalse(Files.readString(groups.toPath()).contains("sctest"));
	}

	/** A role that may read policies, not change them, gets them listed on the web. */
	@Test
	void readOnlyRoleSeesPoliciesOnTheWeb(@TempDir Path tmp) throws Exception {
		assertTrue(run(new ScUpdatePolicy(auth(), "sctest_read", "mon", storePolicy(tmp, "sctest_read", "1.0").getPath(),
				"/root/Policies")).isSuccess());
		UserRole role = UserRole.createNewRole();
		role.setName("sctest-reader");
		// Every item gets level 2, the same level the auth test gives its role.
		run(new ScGetUItems(auth())).getResultObject().forEach(i -> role.addRight(new UserRight(role.getID(), i.id, 2)));
		assertEquals("T", run(new ScPutUserRole(auth(), new UserRole[] {role})).getResultObject());
		User user = User.createNewUser();
		user.setLoginName("sctestr");
		user.setRoleID(role.getID());
		user.setRoleName(role.getName());
		user.setEncryptedPwd(Cryptor.encrypt2("sctestr"));
		assertEquals("T", run(new ScPutUser(auth(), new User[] {user})).getResultObject());

		// The new user logs in over HTTP and reads the JSON policy list, which must include the
		// policy uploaded above.
		String json = SERVER.web().login("sctestr", "sctestr").get("/json/policies");
		assertTrue(json.contains("sctest_read"), json);
		assertEquals("T", run(new ScDeleteUser(auth(), new User[] {user})).getResultObject());
		assertEquals("T", run(new ScDeleteUserRole(auth(), new UserRole[] {role})).getResultObject());
		assertTrue(run(new ScDeletePolicy(auth(), new ScDeletePolicy.DeletePolicyRequest[] {
				new ScDeletePolicy.DeletePolicyRequest("sctest_read", "mon")})).isSuccess());
	}

	/** A slave takes the policy groups from its master with MASTER_UPDATE POLICIES, which reloads the policies. */
	@Test
	void policyWhoseFileIsGoneLeavesTheTreeOnReload(@TempDir Path tmp) throws Exception {
		assertTrue(run(new ScUpdatePolicy(auth(), "sctest_gone", "mon", storePolicy(tmp, "sctest_gone", "1.0").getPath(),
				"/root/Policies")).isSuccess());
		File groups = tmp.resolve("policyGroups.xml").toFile();
		run(new ScGetPolicyGroupsXml(auth(), groups.getPath()));
		assertTrue(Files.readString(groups.toPath()).contains("name=\"sctest_gone\""));
		// The server stores the policy as srv/policies/<name>.<type>.xml; deleting this file
		// leaves the tree entry that was read before.
		Path file = SERVER.dir().resolve("srv/policies/sctest_gone.mon.xml");
		Files.delete(file);

		// The client sends the MASTER_UPDATE command and the "POLICIES" action, streams the
		// exported groups XML as a file, and reads one status string.
		ServerClient reload = run(new ServerClient(auth()) {
			{
				setCommand("MASTER_UPDATE", "POLICIES", new String[0]);
			}

			@Override
			protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException {
				os.writeUTF(m_command);
				os.writeUTF(m_action);
				try (InputStream in = Files.newInputStream(groups.toPath())) {
					os.writeFile(in);
				}
				isOKFinished = T.equals(is.readUTF());
			}
		});
		assertTrue(reload.isSuccess());
		run(new ScGetPolicyGroupsXml(auth(), groups.getPath()));
		// After the reload, the policy whose file is gone has dropped out of the tree.
		assertFalse(Files.readString(groups.toPath()).contains("sctest_gone"));
		assertFalse(Files.exists(file), "not written back from memory");
	}

	/** A policy groups file the server can't read comes to the client as an error, the stream in step. */
	@Test
	void policyGroupsFileUnreadableOnServer(@TempDir Path tmp) throws Exception {
		// The server half writes into a byte buffer as a version 1 stream, which the client half
		// replays below.
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		SDataOutputStream server = new SDataOutputStream(wire, 1);
		server.writeUTF(ServerClient.T); // the answer to VALIDATE_CMD
		// The server side runs with a file that does not exist, so its reply in the buffer is the
		// error path.
		new ScGetPolicyGroupsXml().runCommandOnServer(tmp.resolve("missing.xml").toFile(), server);
		// "EXIT" follows the reply, so the test can check that the client consumed exactly that
		// reply and nothing more.
		server.writeUTF("EXIT");
		ScGetPolicyGroupsXml get = new ScGetPolicyGroupsXml(auth(), tmp.resolve("in.xml").toString());
		SDataInputStream client = new SDataInputStream(new ByteArrayInputStream(wire.toByteArray()));
		// runDirect plays the client against the recorded bytes, and its own writes are discarded.
		get.runDirect(client, new SDataOutputStream(OutputStream.nullOutputStream(), 1));
		assertFalse(get.isSuccess());
		assertTrue(get.getLastException().getMessage().contains("missing.xml"), get.getLastException().getMessage());
		assertEquals("EXIT", client.readUTF());
	}

	@Test
	void indicationsListAnnotateArchiveDelete() throws Exception {
		// Each call fetches the current list of active indications, with the two seeded rows among
		// them.
		Supplier<List<SEventFwd>> active = () -> run(new ScGetActiveIndications(auth(), null)).getResultObject();
		List<SEventFwd> list = active.get();
		SEventFwd first = list.stream().filter(e -> INDI_1.equals(e.getID())).findFirst().orElse(null);
		assertNotNull(first, "active: " + list);
		assertEquals("sctest " + INDI_1, first.getText());
		assertTrue(list.stream().anyMatch(e -> INDI_2.equals(e.getID())));

		assertEquals("T", run(new ScPutAnnotation(auth(), INDI_1, "looked at")).getResultObject());
		// Custom attribute CA1 is set by name and read back through getCA1 on the next fetch.
		assertEquals("T", run(new ScUpdateIndicationAttribute(auth(), INDI_1, "CA1", "sc-value")).getResultObject());
		first = active.get().stream().filter(e -> INDI_1.equals(e.getID())).findFirst().orElseThrow();
		assertEquals("sc-value", first.getCA1());
		assertTrue(first.getAnnotationFlag());
		// The event is sent back as fetched, with its annotation flag and CA1 value.
		assertEquals("T", run(new ScUpdateIndications(auth(), new SEventFwd[] {first})).getResultObject());

		assertTrue(run(new ScArchiveIndications(auth(), new String[] {INDI_1})).isSuccess());
		// Archiving finishes after the reply, so the test polls a window from 0 to a minute ahead,
		// which covers the seeded time.
		ArchiveDetails archived = until(() -> run(new ScGetArchived(auth(), 0, System.currentTimeMillis() + 60_000, "")).getResultObject(),
				a -> a.m_events.stream().anyMatch(e -> INDI_1.equals(e.getID())));
		assertTrue(archived.m_events.stream().anyMatch(e -> INDI_1.equals(e.getID())), "archived");
		assertTrue(run(new ScGetClosedIndications(auth(), null)).isSuccess());
		assertTrue(run(new ScGetClosedIndicationIDsUPD(auth(), null)).isSuccess());

		assertTrue(run(new ScDeleteIndications(auth(), new String[] {INDI_2})).isSuccess());
		list = until(active, l -> l.stream().noneMatch(e -> INDI_2.equals(e.getID())));
		// INDI_1 is also absent from the active list, since it was archived above.
		assertFalse(list.stream().anyMatch(e -> INDI_2.equals(e.getID()) || INDI_1.equals(e.getID())));
		assertTrue(run(new ScGetPending(auth())).isSuccess());
	}

	@Test
	void serverOutageModifyAndExtendedPolicies() throws Exception {
		OutagePolicy outage = new OutagePolicy(UUID.randomUUID().toString(), "sctest-outage");
		assertTrue(run(new ScSaveServerPolicies(auth(), List.of(outage))).isSuccess());
		ScGetServerPolicies all = run(new ScGetServerPolicies(auth()));
		assertTrue(all.getServerPolicies().stream().anyMatch(p -> outage.getID().equals(p.getID())));
		assertTrue(all.getStatuses().containsKey(outage.getID()));
		assertEquals("sctest-outage", ((OutagePolicy) run(new ScGetServerPolicy(auth(), outage.getID())).getResultObject()).getName());
		assertTrue(run(new ScEnableServerPolicy(auth(), List.of(outage.getID()), true, "")).isSuccess());
		assertTrue(run(new ScSetServerPoliciesOrder(auth(), List.of(outage.getID()))).isSuccess());
		// No slave named sctest-slave exists, so the result object is the error text and nothing
		// is thrown.
		assertEquals("Slave Server not found: sctest-slave",
				run(new ScSaveServerPoliciesSlave(auth(), List.of(outage), "sctest-slave")).getResultObject());
		assertTrue(run(new ScDeleteServerPolicy(auth(), List.of(outage.getID()), null)).isSuccess());
		assertFalse(run(new ScGetServerPolicies(auth())).getServerPolicies().stream().anyMatch(p -> outage.getID().equals(p.getID())));

		createAgent(OUTAGE_AGENT_ID);
		AgentOutagePolicy agentOutage = new AgentOutagePolicy();
		agentOutage.setID(UUID.randomUUID().toString());
		agentOutage.setAgentID(OUTAGE_AGENT_ID);
		// The interval runs from now to Long.MAX_VALUE, so it has no end.
		agentOutage.setTimeInterval(new TimeInterval(System.currentTimeMillis(), Long.MAX_VALUE));
		assertTrue(run(new ScSaveAgentOutagePolicies(auth(), List.of(agentOutage))).isSuccess());
		assertTrue(run(new ScGetAgentServerPolicies(auth())).getServerPolicies().stream().anyMatch(p -> agentOutage.getID().equals(p.getID())));
		assertEquals(OUTAGE_AGENT_ID, ((AgentOutagePolicy) run(new ScGetAgentOutagePolicy(auth(), agentOutage.getID())).getResultObject()).getAgentID());
		assertTrue(run(new ScEnableAgentOutagePolicy(auth(), List.of(agentOutage.getID()), true, "")).isSuccess());
		assertTrue(run(new ScDeleteAgentOutagePolicy(auth(), List.of(agentOutage.getID()), null)).isSuccess());
		assertEquals("T", run(new ScJobDeleteAgents(auth(), new String[] {OUTAGE_AGENT_ID})).getResultObject());

		ExtendedServerPolicy extended = new ExtendedServerPolicy(UUID.randomUUID().toString(), "sctest-ext");
		assertTrue(run(new ScSaveExtendedPolicies(auth(), List.of(extended))).isSuccess());
		assertTrue(run(new ScGetExtendedServerPolicies(auth())).getExtServerPolicies().stream().anyMatch(p -> extended.getID().equals(p.getID())));
		assertEquals("sctest-ext", ((ExtendedServerPolicy) run(new ScGetExtendedServerPolicy(auth(), extended.getID())).getResultObject()).getName());
		// Beyond the list, flag and string that ScEnableServerPolicy takes, this command takes one
		// more number, 0.
		assertTrue(run(new ScEnableExtendedServerPolicy(auth(), List.of(extended.getID()), true, "", 0)).isSuccess());
		assertTrue(run(new ScSetExtendedServerPoliciesOrder(auth(), List.of(extended.getID()))).isSuccess());
		// the old modify-policy commands see the extended policies read-only
		assertTrue(run(new ScGetModifyServerPolicies(auth())).getServerPolicies().stream().anyMatch(p -> extended.getID().equals(p.getID())));
		assertTrue(run(new ScSetModifyServerPoliciesOrder(auth(), List.of(extended.getID()))).isSuccess());
		assertTrue(run(new ScDeleteExtendedServerPolicy(auth(), List.of(extended.getID()), null)).isSuccess());
		assertFalse(run(new ScGetExtendedServerPolicies(auth())).getExtServerPolicies().stream().anyMatch(p -> extended.getID().equals(p.getID())));
	}

	@Test
	void serverJobsListConfigActivateReload() {
		// The server job list is one string that must include the auto archive job.
		String list = run(new ScSrvJobList(auth())).getResultObject();
		assertTrue(list.contains("Auto Archive indications"), list);
		String config = run(new ScSrvJobGetConfig(auth(), "Auto Archive indications")).getResultObject();
		assertTrue(config.contains("Auto Archive indications"), config);
		String job = "Certificate expiration check";
		assertTrue(run(new ScSrvJobSetActive(auth(), job, false)).isSuccess());
		// Fields are separated by ►. [^►]* skips the one field between the job name and its active
		// flag, which must read false followed by stopped.
		assertTrue(run(new ScSrvJobList(auth())).getResultObject().matches("(?s).*" + job + "►[^►]*►false►stopped.*"));
		assertTrue(run(new ScSrvJobSetActive(auth(), job, true)).isSuccess());
		// After reactivation, the same fields read true and scheduled.
		assertTrue(run(new ScSrvJobList(auth())).getResultObject().matches("(?s).*" + job + "►[^►]*►true►scheduled.*"));
		assertTrue(run(new ScSrvJobReload(auth())).isSuccess());
	}

	@Test
	void notificationConfigsSaveStartStopTestDelete() {
		Properties props = new Properties();
		props.setProperty(NovelConfig.MAIL_SMTP_HOST, SERVER.host());
		// With SMTP port 1 on the server host, the test mail is not sent. The command still
		// succeeds, and its text starts with "Message was not sent".
		props.setProperty(NovelConfig.MAIL_SMTP_PORT, "1");
		props.setProperty(NovelConfig.FROM, "server@sctest");
		props.setProperty(NovelConfig.TO, "ops@sctest");
		props.setProperty(NovelConfig.SUBJECT, "<$IID>");
		props.setProperty(NovelConfig.MESSAGE, "<$TEXT>");
		NovelConfig mail = new NovelConfig(props, NovelConfig.NovelCgfType.MAIL, "sctest-mail");
		assertTrue(run(new ScSaveNotificationCfg(auth(), mail)).isSuccess());
		NovelConfig saved = run(new ScGetNotificationCfg(auth())).getResultObject().stream()
				.filter(c -> "sctest-mail".equals(c.getId())).findFirst().orElseThrow();
		assertEquals(NovelConfig.NovelCgfType.MAIL, saved.getType());
		assertTrue(run(new ScNotificationStart(auth(), "sctest-mail")).isSuccess());
		assertTrue(run(new ScNotificationStop(auth(), "sctest-mail")).isSuccess());
		ScNotificationTest test = run(new ScNotificationTest(auth(), saved, "ops@sctest"));
		assertTrue(test.isSuccess() && test.getResultObject().startsWith("Message was not sent"), test.getResultObject());
		// No SMS transports are available on this server, so the list is empty.
		assertEquals(List.of(), run(new ScGetNotificationAvailableSMSTransports(auth())).getResultObject());
		// Delete takes the config ID and a type label.
		assertTrue(run(new ScDeleteNotificationCfg(auth(), "sctest-mail", "Mail")).isSuccess());
		assertFalse(run(new ScGetNotificationCfg(auth())).getResultObject().stream().anyMatch(c -> "sctest-mail".equals(c.getId())));
	}

	@Test
	void refusedNotificationConfigKeepsTheStoredOne() throws Exception {
		Properties props = new Properties();
		props.setProperty(NovelConfig.MAIL_SMTP_HOST, SERVER.host());
		props.setProperty(NovelConfig.FROM, "server@sctest");
		// The first save holds the FROM address that must survive the refused save below.
		assertTrue(run(new ScSaveNotificationCfg(auth(), new NovelConfig(props, NovelConfig.NovelCgfType.MAIL, "sctest-keep"))).isSuccess());
		// a user name equal to the password is refused
		props.setProperty(NovelConfig.MAIL_SMTP_USER, "ops@sctest.org");
		props.setProperty(NovelConfig.MAIL_SMTP_PASSWORD, "ops@sctest.org");
		assertFalse(run(new ScSaveNotificationCfg(auth(), new NovelConfig(props, NovelConfig.NovelCgfType.MAIL, "sctest-keep"))).isSuccess());
		// The stored file is named <id>.mail.properties and still holds the first save's FROM, so
		// the refused save did not overwrite it.
		String stored = Files.readString(SERVER.dir().resolve("srv/etc/ext/sctest-keep.mail.properties"));
		assertTrue(stored.contains("server@sctest"), stored);
		assertTrue(run(new ScDeleteNotificationCfg(auth(), "sctest-keep", "Mail")).isSuccess());
	}

	@Test
	void snmpV3UsersWrittenAndRead() {
		// The JSON goes to the server as plain text and must come back unchanged, newlines
		// included.
		String json = "[\n {\"user\":\"sctest\",\"auth\":\"SHA\"}\n]";
		assertTrue(run(new ScSetSNMPV3Users(auth(), json)).isSuccess());
		ScGetSNMPV3Users read = run(new ScGetSNMPV3Users(auth()));
		assertTrue(read.isFileExists());
		assertEquals(json, read.getResultObject());
	}

	@Test
	void filesPutGetEmptyZipDelete(@TempDir Path tmp) throws Exception {
		assertTrue(run(new ScPutFileFromString(auth(), "srv/packages/sctestpkg/a.txt", "alpha")).isSuccess());
		// Files are put with their srv/packages path but read by the path under srv/packages, with
		// a leading slash.
		assertEquals("alpha", run(new ScGetFileAsString(auth(), "/sctestpkg/a.txt", "file")).getResultObject());
		Path local = Files.writeString(tmp.resolve("b.txt"), "beta");
		assertTrue(run(new ScPutFile(auth(), "srv/packages/sctestpkg/b.txt", local.toString())).isSuccess());
		// ScGetFile writes the download under tmp/in and returns the local file.
		assertEquals("beta", Files.readString(run(new ScGetFile(auth(), "/sctestpkg/b.txt", "file", tmp.resolve("in").toString())).getResultObject().toPath()));
		// empty files: a package file and a server file come back empty, the stream stays in step
		assertTrue(run(new ScPutFileFromString(auth(), "srv/packages/sctestpkg/empty.txt", "")).isSuccess());
		assertEquals("", run(new ScGetFileAsString(auth(), "/sctestpkg/empty.txt", "file")).getResultObject());
		// A file outside packages is addressed by its srv/ path on both put and get.
		assertTrue(run(new ScPutFileFromString(auth(), "srv/etc/sctest-empty.txt", "")).isSuccess());
		assertEquals(0, run(new ScGetFile(auth(), "srv/etc/sctest-empty.txt", "file", tmp.resolve("in").toString())).getResultObject().length());
		assertTrue(run(new ScDeleteFile(auth(), "srv/etc/sctest-empty.txt")).isSuccess());

		assertTrue(run(new ScGetBinaryXmlAsString(auth())).getResultObject().contains("name=\"sctestpkg\""));
		assertTrue(run(new ScGetBinaryTreeMD5(auth())).getResultObject().getAllGTOLs().stream().anyMatch(l -> "b.txt".equals(l.getName())));
		// The package zip is written into tmp, and its path is returned as the result.
		String zip = run(new ScGetBinPkgZip(auth(), "sctestpkg", tmp.toString())).getResultObject();
		assertTrue(new File(zip).length() > 0, zip);
		assertEquals("Slave Server not found: sctest-slave",
				run(new ScPutFileSlave(auth(), "srv/etc/x.txt", local.toString(), "sctest-slave")).getResultObject());
		assertFalse(run(new ScGetFileSlave(auth(), "sctest-slave", "srv/etc/hosts", "file", tmp.toString())).isSuccess());

		assertTrue(run(new ScDeleteFile(auth(), "srv/packages/sctestpkg/a.txt")).isSuccess());
		// A read after the delete fails instead of returning an empty string.
		assertFalse(run(new ScGetFileAsString(auth(), "/sctestpkg/a.txt", "file")).isSuccess());
		assertTrue(run(new ScDeleteFolder(auth(), "srv/packages/sctestpkg")).isSuccess());
		assertFalse(run(new ScGetBinaryXmlAsString(auth())).getResultObject().contains("sctestpkg"));

		// the console's two reads of the server's settings: the HTTP port and HTTPS keys, no password values
		String props = Files.readString(run(new ScGetFile(auth(), "srv/../boom.props", "file", tmp.resolve("props").toString())).getResultObject().toPath());
		assertTrue(props.contains("HTTP_PORT=" + SERVER.httpPort()) && props.contains("KS_PASS_ENCODED="), props);
		// The pattern fails on any uncommented key containing "pass" (any case) that has a value.
		// KS_PASS_ENCODED= passes because no character follows its "=" on that line.
		assertFalse(Pattern.compile("(?mi)^[^#=]*pass[^=]*=.").matcher(props).find(), props);
		// The package-relative form /../../ reaches the same file, with the same content.
		assertEquals(props, run(new ScGetFileAsString(auth(), "/../../boom.props", "file")).getResultObject());
		assertFalse(run(new ScGetFileAsString(auth(), "srv/../srv/../boom.props", "file")).isSuccess(), "other paths stay inside srv/");
	}

	@Test
	void putFileStaysInsideSrv() {
		// A path without the srv/ prefix is refused, and no file appears at the server's root.
		assertFalse(run(new ScPutFileFromString(auth(), "sctest-put.txt", "alpha")).isSuccess());
		assertFalse(Files.exists(SERVER.dir().resolve("sctest-put.txt")));
	}

	@Test
	void deleteFileStaysInsideSrv() throws Exception {
		// The file sits at the server's root, outside srv/, and must still exist after the refused
		// delete.
		Path kept = Files.writeString(SERVER.dir().resolve("sctest-kept.txt"), "alpha");
		assertFalse(run(new ScDeleteFile(auth(), "sctest-kept.txt")).isSuccess());
		assertTrue(Files.exists(kept));
	}

	@Test
	void renameCreateAndDeleteFolderStayInsideSrv() throws Exception {
		// A folder at the root and a file under srv/etc are prepared. Each command below tries to
		// create, rename, move or delete across the srv/ boundary.
		Path dir = Files.createDirectories(SERVER.dir().resolve("sctest-dir"));
		Path file = Files.writeString(SERVER.dir().resolve("srv/etc/sctest-move.txt"), "alpha");
		try (LocalServer.Session admin = SERVER.login("admin", "admin")) {
			for (String[] cmd : new String[][] {{"CREATE_FOLDER", "sctest-new"}, {"CREATE_FILE", "sctest-new.txt"},
					{"RENAME_FILE", "srv/etc/sctest-move.txt", "sctest-moved.txt"}, {"RENAME_PKG", "sctest-dir", "srv/packages/sctest-dir"},
					{"DELETE_FOLDER", "./sctest-dir"}}) {
				for (String s : cmd) {
					// Each field of the command goes out as one UTF string, and the server answers
					// with one string.
					admin.out.writeUTF(s);
				}
				assertFalse("T".equals(admin.in.readUTF()), cmd[0]);
			}
		}
		// Both originals must remain, and none of the target names may appear at the root.
		assertTrue(Files.exists(dir) && Files.exists(file));
		for (String name : new String[] {"sctest-new", "sctest-new.txt", "sctest-moved.txt"}) {
			assertFalse(Files.exists(SERVER.dir().resolve(name)), name);
		}
	}

	@Test
	void validationTimeSlavesAndServerActions() {
		assertTrue(run(new ScValidateCmd(auth(), "GET_SERVER_POLICIES_STATUS_EXT")).isSuccess());
		// An unknown command is answered "F", not with an error.
		assertEquals("F", run(new ScValidateCmd(auth(), "SCTEST_NO_SUCH_COMMAND")).getResultObject());
		String time = run(new ScGetSrvTime(auth())).getResultObject();
		// Expected form: date, time, a zone name and a signed four-digit offset in parentheses.
		assertTrue(time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\S+\\([+-]\\d{4}\\)"), time);
		ScGetSlaves slaves = run(new ScGetSlaves(auth()));
		assertTrue(slaves.isSuccess());
		assertEquals(List.of(), slaves.getResultObject());
		// GET_PID answers with the server's process ID in a fixed text.
		String pid = run(new ScRemoteActionServer(auth(), null, "GET_PID", 20)).getResultObject();
		assertTrue(pid.matches("boom server PID: \\d+"), pid);
		assertTrue(run(new ScRemoteActionServer(auth(), null, "GET_HB_INTERVAL", 20)).getResultObject().startsWith("HB_INTERVAL: "));
	}

	/** A remote action's reply is its result and its status alone: the batch's next command reads its own answer. */
	@Test
	void remoteActionRepliesStayInStep() throws Exception {
		String agent = UUID.randomUUID().toString();
		// Port 0 and no firewalled flag make this card the virtual agent that the reply below
		// names.
		String json = "{\"id\":\"" + agent + "\",\"ip\":\"" + SERVER.host() + "\",\"host\":\"sctest-virtual\",\"label\":\"sctest\","
				+ "\"approved\":true,\"port\":0}";
		assertEquals("T", run(new ScJobCreateAgents(auth(), new String[] {json})).getResultObject());
		IServerAuth auth = auth();
		ServerClientBatch batch = new ServerClientBatch(auth);
		try {
			ScRemoteAction virtual = new ScRemoteAction(auth, null, "uptime", agent, 20);
			// runBatch returns the command's result object. The refused remote action yields the
			// error text and marks the command unsuccessful.
			assertEquals("Virtual Agent does not support remote actions.", batch.runBatch(virtual));
			assertFalse(virtual.isSuccess());
			// Reading the server time right after the error shows that the error reply left no
			// extra data on the connection.
			assertTrue(((String) batch.runBatch(new ScGetSrvTime(auth))).matches("\\d{4}-.*"));
			// The (BS:name) prefix routes the action to a slave, and an unknown slave gives the
			// error text.
			assertEquals("Slave Server not found: sctest-slave", batch.runBatch(new ScRemoteActionServer(auth, null, "(BS:sctest-slave) GET_PID", 20)));
			assertTrue(((String) batch.runBatch(new ScGetSrvTime(auth))).matches("\\d{4}-.*"));
		} finally {
			batch.close();
		}
		// @@INIT_POLICY_TREE answers "done" on a fresh connection outside the batch.
		assertEquals("done", run(new ScRemoteActionServer(auth(), null, "@@INIT_POLICY_TREE", 2)).getResultObject());
		assertEquals("T", run(new ScJobDeleteAgents(auth(), new String[] {agent})).getResultObject());
	}

	/**
	 * These plug-in classes are sent to the server by class name. Each throws, to drive the error
	 * path of its command.
	 */
	public static final class FailingStrings implements IPluginSt {
		@Override
		public List<String> execute(String[] parameters) {
			throw new IllegalStateException("sctest plugin failed");
		}
	}

	public static final class FailingObjects implements IPluginIO {
		@Override
		public List<IODataStream> execute(String[] parameters) {
			throw new IllegalStateException("sctest plugin failed");
		}
	}

	/** A server plug-in that throws ends its list at once with the error. */
	@Test
	void pluginThatThrowsEndsItsList() throws Exception {
		try (LocalServer.Session admin = SERVER.login("admin", "admin")) {
			for (String[] cmd : new String[][] {{"GET_STRINGS", FailingStrings.class.getName()},
					{"GET_IODATASTREAM_OBJECT", FailingObjects.class.getName()}}) {
				admin.out.writeUTF(cmd[0]);
				admin.out.writeUTF(cmd[1]);
				// The int 0 after the class name completes the request.
				admin.out.writeInt(0);
				// The reply is a false boolean followed by the exception's message, with no list
				// items before them.
				assertFalse(admin.in.readBoolean(), cmd[0]);
				assertEquals("sctest plugin failed", admin.in.readUTF());
			}
		}
	}

	@Test
	void closedIndicationFileKeepsTheActiveOnesMovedIntoIt(@TempDir Path tmp) throws Exception {
		// the console's disk storage: a node's active indications move into its closed file while
		// one closed indication of that node still waits in memory
		com.britevio.boom.engine.Repository.setUserDirectory(tmp.toString(), "sctest", SERVER.host());
		Files.createDirectories(Path.of(com.britevio.boom.engine.Repository.getUserTmpDirectory()));
		SEventFwd moved = new SEventFwd();
		moved.setID(UUID.randomUUID().toString());
		moved.setNode("sctest.disk");
		moved.setSource("Monitor:disk");
		// The copy shares the moved event's node and source, so it maps to the same short key;
		// only its ID differs.
		SEventFwd closed = new SEventFwd(moved);
		closed.setID(UUID.randomUUID().toString());
		com.britevio.boom.engine.DiskEventStorage active = com.britevio.boom.engine.DiskEventStorage.getActiveStorage();
		com.britevio.boom.engine.DiskEventStorage closedStorage = com.britevio.boom.engine.DiskEventStorage.getClosedStorage();
		active.addEvents(moved);
		// The active event is flushed to disk before the move, while the closed one stays in
		// memory until the flush below.
		active.flush();
		closedStorage.addEvents(closed);
		String shortKey = active.getShortKey(moved);
		com.britevio.boom.engine.DiskEventStorage.moveActiveToClosed(shortKey, 1);
		closedStorage.flush();

		List<String> ids = new java.util.ArrayList<>();
		// The closed file for the key carries a C_ prefix. Events are read with readSv2 until no
		// bytes remain.
		try (SDataInputStream in = new SDataInputStream(Files.newInputStream(closedStorage.getDefaultFile("C_" + shortKey).toPath()))) {
			while (in.available() > 0) {
				SEventFwd e = new SEventFwd();
				e.readSv2(in);
				ids.add(e.getID());
			}
		}
		// The moved event comes first and the one held in memory second, so the flush kept both.
		assertEquals(List.of(moved.getID(), closed.getID()), ids);
	}

	/** A batch logs in and runs when the protocol version stored for the server is not the one it greets with. */
	@Test
	void batchTakesTheServersProtocolVersion() throws Exception {
		IServerAuth auth = auth();
		// Version 4 is not the version the server greets with; after the batch, auth holds 1.
		auth.setProtocolVersion(4);
		ServerClientBatch batch = new ServerClientBatch(auth);
		try {
			String time = (String) batch.runBatch(new ScGetSrvTime(auth));
			assertTrue(time.matches("\\d{4}-\\d\\d-\\d\\d .*"), time);
		} finally {
			batch.close();
		}
		assertEquals(1, auth.getProtocolVersion());
	}

	/** After the server drops a batch's connection, the batch's next command runs on a new one. */
	@Test
	void batchReconnectsAfterTheServerDroppedItsConnection() throws Exception {
		// A fake server on a free port stands in for the real one, so the test can drop a
		// connection on purpose.
		try (ServerSocket server = new ServerSocket(0)) {
			Thread peer = new Thread(() -> {
				try {
					for (int conn = 1; ; conn++) {
						Socket s = server.accept();
						SDataOutputStream out = new SDataOutputStream(s.getOutputStream(), 1);
						SDataInputStream in = new SDataInputStream(s.getInputStream());
						// Login dialogue: it sends "login" and reads the answer, sends "password"
						// and reads the answer, then sends "OK".
						out.writeUTF("login");
						in.readUTF();
						out.writeUTF("password");
						in.readUTF();
						out.writeUTF("OK");
						// the first connection is dropped at its first command; the others answer each
						for (in.readUTF(); conn > 1; in.readUTF()) {
							out.writeUTF("2026-01-01 00:00:00");
						}
						s.close();
					}
				} catch (IOException e) {
					// the test has ended
				}
			});
			// Daemon, so the thread blocked in accept() does not keep the JVM alive.
			peer.setDaemon(true);
			peer.start();
			Credentials auth = SERVER.credentials("admin", "admin");
			// The port is pointed at the fake server, while the admin credentials are kept for its
			// login dialogue.
			auth.setPort(server.getLocalPort());
			ServerClientBatch batch = new ServerClientBatch(auth);
			try {
				// The first command hits the dropped connection and throws SCException.
				assertThrows(SCException.class, () -> batch.runBatch(new ScGetSrvTime(auth)));
				// The next command runs on a new connection, which the fake server answers with
				// the time string.
				assertEquals("2026-01-01 00:00:00", batch.runBatch(new ScGetSrvTime(auth)));
			} finally {
				batch.close();
			}
		}
	}

	/** A file whose blocks stop short is a read error, not a shorter file. */
	@Test
	void fileCutShortIsAReadError() throws Exception {
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		new SDataOutputStream(sent, 1).writeBytes("inventory".getBytes());
		// Only the first 10 bytes of the encoding are kept, so the data stops before "inventory"
		// is complete, and readFileToNULL must throw IOException.
		byte[] cut = java.util.Arrays.copyOf(sent.toByteArray(), 10);
		org.junit.jupiter.api.Assertions.assertThrows(IOException.class,
				() -> new SDataInputStream(new ByteArrayInputStream(cut)).readFileToNULL("inventory"));
	}
}
