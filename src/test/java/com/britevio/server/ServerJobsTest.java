/*
 * Writes indications, job files, a mail notifier, a slave file and two perf tables in the
 * LocalServer before hook, then checks what the running server does with them. Jobs are driven
 * over a logged-in Session: a command such as SJOBS_TRIGGER and the job name are written as UTF
 * strings, "T" is read back, and the test then polls the database or the SJOBS_LIST status,
 * because the job runs in the background. A loopback ServerSocket plays the mail server, answering
 * the SMTP dialogue itself and collecting the message. All tests share one server and its data, so
 * each uses its own random IDs and its own job, folder, group and table names.
 */
package com.britevio.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.britevio.ctrl.sc.in.ScActionCfgUpdate;
import com.britevio.ctrl.sc.in.ScGetSlaves;
import com.britevio.ctrl.sc.in.ScPolicyTreeUpdate_Add;
import com.britevio.ctrl.sc.in.ScPolicyTreeUpdate_Move;
import com.britevio.ctrl.sc.in.ScPushIndi2Notifier;
import com.britevio.ctrl.sc.in.ScUpdateActionTree_AddGrp;
import com.britevio.shared.Action;
import com.britevio.shared.Cryptor;
import com.britevio.shared.ext.SSCLite;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The server's own jobs on indications made for the run: a job from srv/jobs run by SJOBS_TRIGGER,
 * a mail notifier, the JSON and status pages.
 */
class ServerJobsTest {

	/**
	 * Written as both node and agent node of every inserted indication; the mail test expects it
	 * quoted in the subject.
	 */
	private static final String NODE = "jobs.test";
	/**
	 * Random IDs keep these rows apart from any other rows in the shared database, and the job
	 * filters match only them.
	 */
	private static final String ACTIVE_ID = UUID.randomUUID().toString();
	private static final String CLOSED_ID = UUID.randomUUID().toString();
	/**
	 * Each job name is used three ways: as the file name prefix under srv/jobs, as the name sent
	 * with SJOBS_TRIGGER, and as the start of its line in SJOBS_LIST.
	 */
	private static final String JOB = "Archive test";
	private static final String OLD_ID = UUID.randomUUID().toString();
	private static final String FRESH_ID = UUID.randomUUID().toString();
	private static final String MINUTES_JOB = "Archive minutes test";
	private static final String SYNC_JOB = "Sync agents test";
	/**
	 * Names the mail properties file under srv/etc/ext and is the notifier name passed to
	 * ScPushIndi2Notifier.
	 */
	private static final String NOTIFIER = "testmail";
	private static final String AD_JOB = "AD sync test";
	private static final String PMS_JOB = "PMS export test";
	/**
	 * Opened in the before hook so its port can be written into the mail properties; the mail test
	 * accepts the server's connection on it later.
	 */
	private static ServerSocket s_smtp;

	@RegisterExtension
	static final LocalServer SERVER = new LocalServer()
			.before(s -> {
				// Port 0 picks a free port on the loopback address, with a backlog of 5.
				s_smtp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
				// Makes accept give up after 30 s instead of blocking the test if no mail
				// connection comes.
				s_smtp.setSoTimeout(30_000);
				long now = System.currentTimeMillis();
				// Tests treat state "-" as an active indication and "A" as a closed one. 7,200,000
				// ms sets the closed one two hours in the past.
				insertIndication(s, ACTIVE_ID, "-", now, "Disk almost full");
				insertIndication(s, CLOSED_ID, "A", now - 7_200_000L, "Disk was full");
				// archives the closed indications whose ID matches, at any age
				Files.writeString(Files.createDirectories(s.dir().resolve("srv/jobs")).resolve(JOB + ".job.xml"), """
						<?xml version="1.0" encoding="UTF-8"?>
						<group><name>CONFIG</name>
						  <group><name>JOB</name>
						    <attribute><name>jobname</name><type>text</type><value>%s</value></attribute>
						    <attribute><name>scheduling</name><type>text</type><value>d0:23:55:00</value></attribute>
						    <attribute><name>active</name><type>check</type><value>true</value></attribute>
						    <attribute><name>class</name><type>text</type><value>com.britevio.server.jobs.AutoArchiveJobFiltered</value></attribute>
						    <attribute><name>MAXHOURS</name><type>text</type><value>0</value></attribute>
						  </group>
						  <group><name>FILTER_MAP</name>
						    <attribute><name>PATTERNS</name><type>map</type>
						      <value><row><key>&lt;$IID&gt;</key><val>%s</val></row></value></attribute>
						  </group>
						</group>
						""".formatted(JOB, CLOSED_ID));
				// OLD_ID is 120 minutes old and FRESH_ID 0 minutes old. With MAXMINUTES 60 only
				// OLD_ID is past the limit, although the filter matches both.
				insertIndication(s, OLD_ID, "A", now - 7_200_000L, "Disk was full");
				insertIndication(s, FRESH_ID, "A", now, "Disk was full");
				// archives the closed indications whose ID matches, once older than 60 minutes
				Files.writeString(s.dir().resolve("srv/jobs/" + MINUTES_JOB + ".job.xml"), """
						<?xml version="1.0" encoding="UTF-8"?>
						<group><name>CONFIG</name>
						  <group><name>JOB</name>
						    <attribute><name>jobname</name><type>text</type><value>%s</value></attribute>
						    <attribute><name>scheduling</name><type>text</type><value>d0:23:55:00</value></attribute>
						    <attribute><name>active</name><type>check</type><value>true</value></attribute>
						    <attribute><name>class</name><type>text</type><value>com.britevio.server.jobs.AutoArchiveJobFiltered</value></attribute>
						    <attribute><name>MAXHOURS</name><type>text</type><value>0</value></attribute>
						    <attribute><name>MAXMINUTES</name><type>text</type><value>60</value></attribute>
						  </group>
						  <group><name>FILTER_MAP</name>
						    <attribute><name>PATTERNS</name><type>map</type>
						      <value><row><key>&lt;$IID&gt;</key><val>%s|%s</val></row></value></attribute>
						  </group>
						</group>
						""".formatted(MINUTES_JOB, OLD_ID, FRESH_ID));
				// The sync job has only the JOB group and no settings of its own.
				Files.writeString(s.dir().resolve("srv/jobs/" + SYNC_JOB + ".job.xml"), """
						<?xml version="1.0" encoding="UTF-8"?>
						<group><name>CONFIG</name>
						  <group><name>JOB</name>
						    <attribute><name>jobname</name><type>text</type><value>%s</value></attribute>
						    <attribute><name>scheduling</name><type>text</type><value>d0:23:55:00</value></attribute>
						    <attribute><name>active</name><type>check</type><value>true</value></attribute>
						    <attribute><name>class</name><type>text</type><value>com.britevio.server.jobs.SyncAgentsJob</value></attribute>
						  </group>
						</group>
						""".formatted(SYNC_JOB));
				// The mail settings point at the loopback socket's port. The mail test expects the
				// subject's <$IID> and <$HOST> filled with the indication ID and the quoted node,
				// and <$TEXT> filled with the message text.
				Files.writeString(Files.createDirectories(s.dir().resolve("srv/etc/ext")).resolve(NOTIFIER + ".mail.properties"), String.join("\n",
						"mail.smtp.host=" + s.host(),
						"mail.smtp.port=" + s_smtp.getLocalPort(),
						"from=server@jobs.test",
						"to=operator@jobs.test",
						"subject=Indication <$IID> on <$HOST>",
						"message=<$TEXT>",
						"start=true") + "\n");
				// a slave as ADD_SLAVE stores one with scenario 0
				Files.writeString(Files.createDirectories(s.dir().resolve("srv/slaves")).resolve("jobs-slave.slp"), String.join("\n",
						"HOST=" + s.host(), "PORT=1", "USER=jobs-slave", "PASSWORD=" + Cryptor.encrypt2("slave"), "SCENARIO=0", "TLS=false") + "\n");
				// The job starts with a mapping for "adtest-stale"; the AD test replaces it with
				// one for "adtest-fresh" through SJOBS_SETCONFIG.
				Files.writeString(s.dir().resolve("srv/jobs/" + AD_JOB + ".job.xml"), adSyncJob("adtest-stale"));
				// two perf tables mapped to one external class, each with its own pre-processing SQL
				StringBuilder tables = new StringBuilder();
				// Each table gets one row with VAL 1, and its preprocessingSQL sets VAL to 2, so
				// finding 2 afterwards proves that this table's own SQL ran.
				for (String table : List.of("PMS_A", "PMS_B")) {
					s.update("DB_PERF", "CREATE TABLE " + table + " (_TIME BIGINT, NE VARCHAR(20), VAL INT)");
					s.update("DB_PERF", "INSERT INTO " + table + " VALUES (0, 'ne1', 1)");
					// %1$s reuses the single argument as group name, table name and the table in
					// the UPDATE.
					tables.append("""
							  <group><name>%1$s</name>
							    <attribute><name>tableName</name><type>text</type><value>%1$s</value></attribute>
							    <attribute><name>preprocessingSQL</name><type>text</type><value>UPDATE %1$s SET VAL = 2</value></attribute>
							    <attribute><name>map</name><type>map</type>
							      <value><row><key>NE</key><val>EXT.NE_ID</val></row><row><key>VAL</key><val>EXT.VAL</val></row></value></attribute>
							  </group>
							""".formatted(table));
				}
				// Both table groups map to EXT columns and so feed the same external class. The
				// working directory is placed under the server's directory.
				Files.writeString(s.dir().resolve("srv/jobs/" + PMS_JOB + ".job.xml"), """
						<?xml version="1.0" encoding="UTF-8"?>
						<group><name>CONFIG</name>
						  <group><name>JOB</name>
						    <attribute><name>jobname</name><type>text</type><value>%s</value></attribute>
						    <attribute><name>scheduling</name><type>text</type><value>d0:23:55:00</value></attribute>
						    <attribute><name>active</name><type>check</type><value>true</value></attribute>
						    <attribute><name>class</name><type>text</type><value>com.britevio.server.jobs.PMSExport</value></attribute>
						  </group>
						  <group><name>PMSExport</name>
						    <attribute><name>workingDir</name><type>text</type><value>%s</value></attribute>
						    <attribute><name>maxHistoryMin</name><type>text</type><value>60</value></attribute>
						    <attribute><name>ignoreLastMin</name><type>text</type><value>5</value></attribute>
						    <attribute><name>intervalMin</name><type>text</type><value>5</value></attribute>
						    <attribute><name>fileMask</name><type>text</type><value>&lt;$DATE&gt;_&lt;$EXTCLASS&gt;</value></attribute>
						    <attribute><name>fileMaskDateFormat</name><type>text</type><value>yyMMddHHmm</value></attribute>
						  </group>
						  <group><name>PMSTablesMapping</name>
						%s  </group>
						</group>
						""".formatted(PMS_JOB, s.dir().resolve("pms"), tables));
			});

	/** An AD sync job whose one mapping, of role to an empty AD group, is skipped without an LDAP server. */
	private static String adSyncJob(String role) {
		// Only the role key changes between calls, so two configs differ just in their mapping,
		// which lets the AD test tell the old run from the new one in the status text.
		return """
				<?xml version="1.0" encoding="UTF-8"?>
				<group><name>CONFIG</name>
				  <group><name>JOB</name>
				    <attribute><name>jobname</name><type>text</type><value>%s</value></attribute>
				    <attribute><name>scheduling</name><type>text</type><value>d0:23:55:00</value></attribute>
				    <attribute><name>active</name><type>check</type><value>true</value></attribute>
				    <attribute><name>class</name><type>text</type><value>com.britevio.server.jobs.ActiveDirectorySyncJob</value></attribute>
				  </group>
				  <group><name>CONNECTION</name>
				    <attribute><name>LDAP_BASE</name><type>text</type><value>dc=jobs,dc=test</value></attribute>
				    <attribute><name>LDAP_SEARCH_BASE</name><type>text</type><value>dc=jobs,dc=test</value></attribute>
				    <attribute><name>LDAP_URL</name><type>text</type><value>ldap://127.0.0.1:1</value></attribute>
				    <attribute><name>LDAP_USER</name><type>text</type><value>cn=admin</value></attribute>
				    <attribute><name>LDAP_PASS</name><type>password</type><value></value></attribute>
				  </group>
				  <group><name>USER-GROUP-MAPPING</name>
				    <attribute><name>GROUPS</name><type>map</type>
				      <value><row><key>%s</key><val></val></row></value></attribute>
				  </group>
				</group>
				""".formatted(AD_JOB, role);
	}

	private static void insertIndication(LocalServer s, String id, String state, long time, String text) throws Exception {
		// The nine bind values fill the ? marks in order: id, NODE, time, MSGKEY, state, time as
		// STIME, NODE as AGENTNODE, time as FTIME, then text. For id X the MSGKEY is
		// "jobs.test:disk:X".
		s.update("DB", "INSERT INTO EVENTS (ID, SERVICE, NODE, APPLICATION, OBJECT, MSGGRP, TIME, MSGKEY, ACKKEY, SEVERITY, DUPL, STATE,"
				+ " INSTRUCTIONID, AUTOACTION, OPACTION, STIME, SOURCE, VALUE, MONITOR, AGENTNODE, ANNOT, TYPE_A, TYPE_K, FTIME, MSGTEXT)"
				+ " VALUES (?, '', ?, 'Disk', '/var', 'OS', ?, ?, '', 4, 0, ?, '', '', '', ?, 'Monitor:disk', 91.5, 'disk', ?, 0, 0, 0, ?, ?)",
				id, NODE, time, NODE + ":disk:" + id, state, time, NODE, time, text);
	}

	/** The archive copies the row to EVENTS_A, then deletes it from EVENTS, in a background task: waits for both. */
	private static void awaitArchived(String id) throws Exception {
		// Both conditions are checked in the same poll, because between the copy and the delete
		// the row sits in both tables; polling for 30.
		LocalServer.waitFor(30, () -> id.equals(SERVER.queryValue("DB", "SELECT ID FROM EVENTS_A WHERE ID = ?", id))
				&& SERVER.queryValue("DB", "SELECT ID FROM EVENTS WHERE ID = ?", id) == null);
	}

	@Test
	void archiveJobFromSrvJobsRunsOnTrigger() throws Exception {
		// Closing the session at the end of the try does not stop the job, which keeps running in
		// the background after "T".
		try (LocalServer.Session admin = SERVER.login("admin", "admin")) {
			// The command comes first, then the job name. "T" acknowledges the trigger, not the
			// end of the run, so awaitArchived polls afterwards.
			admin.out.writeUTF("SJOBS_TRIGGER");
			admin.out.writeUTF(JOB);
			assertEquals("T", admin.in.readUTF());
		}
		awaitArchived(CLOSED_ID);
		assertEquals(CLOSED_ID, SERVER.queryValue("DB", "SELECT ID FROM EVENTS_A WHERE ID = ?", CLOSED_ID), "archived");
		assertEquals(null, SERVER.queryValue("DB", "SELECT ID FROM EVENTS WHERE ID = ?", CLOSED_ID));
		// ACTIVE_ID is not in this job's filter, so its row is still expected in EVENTS.
		assertEquals(ACTIVE_ID, SERVER.queryValue("DB", "SELECT ID FROM EVENTS WHERE ID = ?", ACTIVE_ID), "the active one stays");
	}

	@Test
	void archiveJobKeepsIndicationsYoungerThanMaxMinutes() throws Exception {
		try (LocalServer.Session admin = SERVER.login("admin", "admin")) {
			admin.out.writeUTF("SJOBS_TRIGGER");
			admin.out.writeUTF(MINUTES_JOB);
			assertEquals("T", admin.in.readUTF());
		}
		// Waiting for OLD_ID first shows that the job has run, so FRESH_ID still being in EVENTS
		// is due to the 60-minute limit.
		awaitArchived(OLD_ID);
		assertEquals(FRESH_ID, SERVER.queryValue("DB", "SELECT ID FROM EVENTS WHERE ID = ?", FRESH_ID), "closed 0 minutes ago: stays");
	}

	@Test
	void syncAgentsJobRunsAgainAfterItWasStopped() throws Exception {
		try (LocalServer.Session admin = SERVER.login("admin", "admin")) {
			// deactivating removes the job from the scheduler, which stops it
			admin.out.writeUTF("SJOBS_SETACTIVE");
			admin.out.writeUTF(SYNC_JOB);
			admin.out.writeUTF("false");
			assertEquals("T", admin.in.readUTF());
			admin.out.writeUTF("SJOBS_TRIGGER");
			admin.out.writeUTF(SYNC_JOB);
			assertEquals("T", admin.in.readUTF());
			// SJOBS_LIST answers with two UTF strings. The first is the status text; the second is
			// read and dropped so the next reply on the stream lines up.
			LocalServer.waitFor(30, () -> {
				admin.out.writeUTF("SJOBS_LIST");
				String status = admin.in.readUTF();
				admin.in.readUTF();
				// (?s) lets .* cross line breaks. The pattern needs a line that starts with the
				// job name and the ► separator and holds "Finish sync of" on that same line.
				return status.matches("(?s).*\\n" + SYNC_JOB + "\u25ba[^\\n]*Finish sync of .*");
			});
		}
	}

	/** Each table's pre-processing SQL runs, also where several tables feed one external class. */
	@Test
	void pmsExportRunsThePreProcessingSqlOfEachTable() throws Exception {
		try (LocalServer.Session admin = SERVER.login("admin", "admin")) {
			admin.out.writeUTF("SJOBS_TRIGGER");
			admin.out.writeUTF(PMS_JOB);
			assertEquals("T", admin.in.readUTF());
			LocalServer.waitFor(30, () -> {
				admin.out.writeUTF("SJOBS_LIST");
				String status = admin.in.readUTF();
				admin.in.readUTF();
				// Waits until the job's status line reads "SFTP-Transfer skipped", which the test
				// takes as the end of the run before checking the tables.
				return status.matches("(?s).*\\n" + PMS_JOB + "\u25ba[^\\n]*SFTP-Transfer skipped.*");
			});
		}
		for (String table : List.of("PMS_A", "PMS_B")) {
			// Both tables must hold VAL 2, so each table's UPDATE ran even though they share one
			// external class.
			assertEquals(2, SERVER.queryValue("DB_PERF", "SELECT VAL FROM " + table), table);
		}
	}

	/** A mapping removed from the AD sync job's config is left out of its next run. */
	@Test
	void adSyncJobDropsAMappingRemovedFromItsConfig() throws Exception {
		try (LocalServer.Session admin = SERVER.login("admin", "admin")) {
			// Sends the whole job XML, now mapping only "adtest-fresh".
			admin.out.writeUTF("SJOBS_SETCONFIG");
			admin.out.writeUTF(adSyncJob("adtest-fresh"));
			assertEquals("T", admin.in.readUTF());
			admin.out.writeUTF("SJOBS_TRIGGER");
			admin.out.writeUTF(AD_JOB);
			assertEquals("T", admin.in.readUTF());
			// A one-element array lets the lambda keep the last status text for the assertion
			// after the wait.
			String[] status = new String[1];
			LocalServer.waitFor(30, () -> {
				admin.out.writeUTF("SJOBS_LIST");
				status[0] = admin.in.readUTF();
				admin.in.readUTF();
				return status[0].contains("adtest-fresh");
			});
			// Once the new mapping shows in the status, the removed one must not show there.
			assertFalse(status[0].contains("adtest-stale"), status[0]);
		}
	}

	/** A slave stored with scenario 0, which ADD_SLAVE accepts, is loaded again when the server starts. */
	@Test
	void slaveOfScenarioZeroIsLoadedAtTheStart() {
		// The slave must be present with the user and scenario 0 written in jobs-slave.slp.
		List<SSCLite> slaves = SERVER.run(new ScGetSlaves(SERVER.credentials("admin", "admin"))).getResultObject();
		assertTrue(slaves.stream().anyMatch(s -> "jobs-slave".equals(s.getUser()) && s.getScenario() == 0), String.valueOf(slaves));
	}

	@Test
	void policyFolderMovedOntoANameTakenStaysWhereItWas() throws Exception {
		// Creates a folder named "moved" under both "from" and "to", so the move below targets a
		// name that is already taken.
		for (String folder : List.of("/root/Policies/from/moved", "/root/Policies/to/moved")) {
			assertTrue(SERVER.run(new ScPolicyTreeUpdate_Add(SERVER.credentials("admin", "admin"), "/root/Policies", folder, "")).isSuccess());
		}
		// The move onto the taken name must fail.
		assertFalse(SERVER.run(new ScPolicyTreeUpdate_Move(SERVER.credentials("admin", "admin"), "/root/Policies/from/moved", "/root/Policies/to", "")).isSuccess());
		// This second move can only succeed if the folder is still at from/moved, so success shows
		// the failed move left it in place.
		ScPolicyTreeUpdate_Move again = SERVER.run(new ScPolicyTreeUpdate_Move(SERVER.credentials("admin", "admin"), "/root/Policies/from/moved", "/root/Policies", ""));
		assertTrue(again.isSuccess(), again.getResultObject());
	}

	@Test
	void mailNotifierSendsAnIndication() throws Exception {
		// Pushes the active indication to the testmail notifier, which connects to s_smtp.
		ScPushIndi2Notifier push = SERVER.run(new ScPushIndi2Notifier(SERVER.credentials("admin", "admin"), List.of(ACTIVE_ID), NOTIFIER));
		assertTrue(push.isSuccess(), String.valueOf(push.getResultObject()));

		StringBuilder mail = new StringBuilder();
		// accept waits up to 30 s for the server to connect; the accepted socket gets its own 30 s
		// read timeout.
		try (Socket c = s_smtp.accept()) {
			c.setSoTimeout(30_000);
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = c.getOutputStream();
			// Plays a minimal SMTP server: it greets with 220 and answers 250 to each command.
			// DATA gets 354, and then lines are read up to a lone "."; QUIT gets 221, after which
			// the loop stops.
			out.write("220 jobs.test\r\n".getBytes(StandardCharsets.US_ASCII));
			for (String line; (line = in.readLine()) != null;) {
				String reply = "250 OK";
				if (line.toUpperCase().startsWith("DATA")) {
					out.write("354 end with .\r\n".getBytes(StandardCharsets.US_ASCII));
					// Header and body lines of the message arrive here and are collected until the
					// line holding only ".".
					for (String l; !".".equals(l = in.readLine());) {
						mail.append(l).append('\n');
					}
				} else if (line.toUpperCase().startsWith("QUIT")) {
					reply = "221 bye";
				}
				// After the DATA block this 250 accepts the message.
				out.write((reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
				if (reply.startsWith("221")) {
					break;
				}
			}
		}
		// The subject proves the placeholders were filled: <$IID> with the ID and <$HOST> with the
		// node in quotes.
		assertTrue(mail.toString().contains("Subject: Indication " + ACTIVE_ID + " on \"" + NODE + "\""), mail.toString());
		assertTrue(mail.toString().contains("To: operator@jobs.test"), mail.toString());
		assertTrue(mail.toString().contains("Disk almost full"), mail.toString());
	}

	@Test
	void actionTreePageAnswersAfterAnActionOfTwoGroupsIsDeleted() throws Exception {
		// The same new action is stored in two groups, jobs1 and jobs2.
		Action action = Action.getNew();
		for (String group : List.of("jobs1", "jobs2")) {
			assertTrue(SERVER.run(new ScActionCfgUpdate(SERVER.credentials("admin", "admin"), group, action)).isSuccess());
		}
		// DELETE with the action's ID removes the action that both groups hold. The tree page must
		// still answer 200 afterwards and list jobs2.
		assertTrue(SERVER.run(new ScUpdateActionTree_AddGrp(SERVER.credentials("admin", "admin"), "DELETE", action.m_ID) {}).isSuccess());
		LocalServer.Web web = SERVER.web().login("admin", "admin");
		String json = web.get("/json/actree");
		assertEquals(200, web.status, json);
		assertTrue(json.contains("jobs2"), json);
	}

	@Test
	void jsonAndStatusPagesAnswerWithTheServersData() throws Exception {
		LocalServer.Web web = SERVER.web().login("admin", "admin");
		String json = web.get("/json/indi_list");
		assertEquals(200, web.status, json);
		List<String> ids = new ArrayList<>();
		// Collects the id of each element in the "indis" array of the JSON reply.
		for (JsonElement indi : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("indis")) {
			ids.add(indi.getAsJsonObject().get("id").getAsString());
		}
		assertTrue(ids.contains(ACTIVE_ID), json);

		String status = web.get("/status");
		assertEquals(200, web.status);
		// The pattern accepts only a positive whole number without a leading zero, since at least
		// ACTIVE_ID is active.
		assertTrue(status.matches("(?s).*<td>BOOMActiveEvents</td><td>[1-9]\\d*</td>.*"), status);
	}
}
