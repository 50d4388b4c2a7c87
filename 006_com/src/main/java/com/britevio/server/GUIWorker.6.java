package com.britevio.server;

import com.britevio.ctrl.sc.CMD;
import com.britevio.log.RTLogger;
import com.britevio.server.utils.BkpFile;
import com.britevio.shared.AgentInventoryCard;
import com.britevio.shared.Assignment;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.ArchiveDetails;
import com.britevio.shared.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GUIWorker extends CMDS implements Runnable {

	private final ServerEngine m_serverEngine;
	private String m_login;

	private StringBuilder buildString(Set<String> map) {
		StringBuilder sb = new StringBuilder();
		if (map == null || map.isEmpty())
			return sb;
		for (String value : map) {
			sb.append(value).append('|');
		}
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		return sb;
	}

	private void processGetArchived(SDataOutputStream out, SDataInputStream in) throws IOException {
		long from = in.readLong();
		long limit = in.readLong();
		String where = in.readUTF();

		ArchiveDetails ad = null;
		if (!m_serverEngine.getDB().getConnectorArchive().isReady()) {
			if (!m_serverEngine.getDB().getConnectorArchive().onOpen()) {
				ad = new ArchiveDetails();
				SEventFwd se = SMessage.createMessage(5, 0, "Operation", "Error", "Processing",
						"Database is offline.");
				ad.m_events.add(se);
				ad.m_minStime = System.currentTimeMillis();
				ad.m_restRecords = 0;
			}
		}

		if (ad == null) {
			ad = new ArchiveDetails();
			try {
				LinkedList<Map<String, Object>> row = m_serverEngine.getDB().getConnectorArchive()
						.query("SELECT count(*) AS COUNT, min(STIME) as MINSTIME FROM EVENTS_A WHERE STIME<" + from);
				Map<String, Object> r = row.get(0);
				ad.m_restRecords = Integer.parseInt("" + r.get("COUNT"));
				Object MINSTIME = r.get("MINSTIME");
				if (MINSTIME != null) {
					ad.m_minStime = Long.parseLong("" + MINSTIME);
				} else {
					ad.m_minStime = 0;
				}
				GUIWorkerMethods gm = new GUIWorkerMethods(m_serverEngine, m_login);
				try (PreparedStatement ps = gm.getArchivedQuery(where, from, limit);
						ResultSet rs = ps.executeQuery();) {
					ResultSetMetaData rsMD = rs.getMetaData();
					while (rs.next()) {
						SEventFwd sef0 = m_serverEngine.getDB().getConnectorArchive().initSEventFwd(rs, rsMD);
						ad.m_events.add(sef0);
						if (ad.m_events.size() > 100) {
							send_SEF_Block(out, in, ad);
						}
					}
				}
			} catch (Throwable e) {
				SEventFwd se = SMessage.createMessage(5, 0, "Operation", "Error", "Processing", e.getMessage());
				ad.m_events.add(se);
				ad.m_minStime = System.currentTimeMillis();
				ad.m_restRecords = 0;
			}
		}
		try {
			if (ad.m_events.size() > 0) {
				send_SEF_Block(out, in, ad);
			}
			out.writeInt(0);
			out.writeInt(ad.m_restRecords);
			out.writeLong(ad.m_minStime);
			out.writeUTF("T");
		} catch (Throwable e) {

		}
	}

	private void send_SEF_Block(SDataOutputStream out, SDataInputStream in, ArchiveDetails ad) throws IOException {
		Iterator<SEventFwd> it = ad.m_events.iterator();
		ByteArrayOutputStream bbb = new ByteArrayOutputStream();
		SDataOutputStream sdo = new SDataOutputStream(bbb, in.getLastProtocolVersion());
		sdo.writeBoolean(it.hasNext());
		while (it.hasNext()) {
			SEventFwd sef = it.next();
			sef.sendSv2(sdo);
			sdo.writeBoolean(it.hasNext());
		}
		sdo.close();
		bbb.close();
		byte[] arr = bbb.toByteArray();
		out.writeInt(arr.length);
		out.write(arr);
		ad.m_events.clear();
	}

	private void processTriggerAgentInventoryCard(SDataOutputStream out, SDataInputStream in) throws IOException {
		String id = in.readUTF();
		if ("*".equals(id)) {
			for (String s : m_serverEngine.getAgentRepository().getAgentCards().keySet()) {
				triggerInventory(s);
			}
		} else if (id.indexOf(',') != -1) {
			String[] ids = id.split("\\s*,\\s*");
			for (String s : ids) {
				triggerInventory(s);
			}
		} else {
			triggerInventory(id);
		}
		out.writeUTF("T");
	}

	private void triggerInventory(String id) {
		if (id == null)
			return;
		AgentCard ac = m_serverEngine.getAgentRepository().getAgentCardByID(id);
		if (ac != null && ac.getAgentPort() > 0) {
			if (ac.getRelatedServer() != null) {
				SlaveServerCard ssc = m_serverEngine.getSlave(ac.getRelatedServer());
				if (ssc != null) {
					if (ssc.getScenario() < 3) {
						ssc.getServerClient().start("TRIGGER_AGENT_INVENTORY_CARD", id, new String[0]);
						ServerEngine.getInstance().getAuditLog().logRunOnAgent(m_login, id,
								"BOOM_AGENT GET_DETAILS");
					}
				}
			} else {
				ac.triggerInventory();
				ServerEngine.getInstance().getAuditLog().logRunOnAgent(m_login, id,
						"BOOM_AGENT GET_DETAILS");
			}
		}
	}

	private void processGetAgentInventoryCard(SDataOutputStream out, SDataInputStream in) throws IOException {
		String id = in.readUTF();
		AgentCard ac = m_serverEngine.getAgentRepository().getAgentCardByID(id);
		if (ac != null) {
			if (ac.getRelatedServer() != null) {
				SlaveServerCard ssc = m_serverEngine.getSlave(ac.getRelatedServer());
				if (ssc != null) {
					ServerClient serverClient = ssc.getServerClientStandAlone();
					boolean isOK = serverClient.run("GET_AGENT_INVENTORY_CARD", id, new String[0]);
					if (isOK) {
						Object result = serverClient.getResultObject();
						if (result instanceof AgentInventoryCard) {
							AgentInventoryCard aciSlave = (AgentInventoryCard) result;
							aciSlave.send(out);
						} else {
							new AgentInventoryCard("").send(out);
						}
					} else {
						new AgentInventoryCard("").send(out);
					}
				} else {
					new AgentInventoryCard("").send(out);
				}
			} else {
				AgentInventoryCard aci = ac.getAgentInventoryCard();
				aci.send(out);
				if (!aci.isDiscovered())
					ac.triggerInventory();
			}
		} else {
			AgentInventoryCard aci = new AgentInventoryCard("");
			aci.send(out);
		}
		out.writeUTF("T");
	}

	private void processCheckUpdate(SDataOutputStream out, SDataInputStream io) throws IOException {
		String version = io.readUTF();
		String res = "Unknown version";
		try {
			String[] vv = version.split("\\Q.\\E");
			int major = Integer.parseInt(vv[0]);
			int minor = Integer.parseInt(vv[1]);
			int last = 0;
			if (vv.length == 3) {
				last = Integer.parseInt(vv[2]);
			}
			int total = major * 100000 + minor * 1000 + last;
			m_serverEngine.checkGUIUpdate();
			if (m_serverEngine.getUIVersionBestFit() > total) {
				res = getUIVersionAsString(m_serverEngine.getUIVersionBestFit());
			} else {
				res = "NoUpdates";
			}
		} catch (Throwable e) {
			RTLogger.print(5, "check update failed", e);
		}
		out.writeUTF(res);
		out.writeUTF("T");
	}

	private void processGUIUpdate(SDataOutputStream out) throws IOException {
		sendFile(out, m_serverEngine.getUIFileBestFit());
		out.writeUTF("T");
	}

	private void processPutFile(SDataOutputStream out, SDataInputStream io) throws IOException {
		String path = io.readUTF();
		try {
			if (!path.contains("srv/packages/")
					&& path.endsWith(".xml")) {
				// backup
				BkpFile.backup(path);
			}

			if (path.endsWith(NodeGroupRepository.getInstance().getNodeGroupXMLFile())) {
				processIncomingNodeGroupsXML(out, io, path);
			} else {
				RTLogger.print(5, "put file: " + path);
				io.readFile(path);
				out.writeUTF("T");

				ServerEngine.getInstance().getBinariesRepository().notifyUI();

				ServerEngine.getInstance().getAuditLog().log(m_login, "PUFILE", path,
						"BOOM_SERVER");

				if (path.contains("srv/packages/")) {
					for (SlaveServerCard ssc : m_serverEngine.getSlaves()) {
						if (ssc.getScenario() > 1 && 8 != ssc.getScenario()) {
							continue;
						}
						ServerClient sc = ssc.getServerClient();
						sc.start("PUT_FILE", path, new String[] { path });
					}
				}
			}

		} catch (Throwable e) {
			RTLogger.print(4, e.getMessage(), e);
			try {
				out.writeUTF((e.getMessage() == null ? "F" : e.getMessage()));
			} catch (Throwable e1) {
			}
		}
	}

	private void processPutFileSlave(SDataOutputStream out, SDataInputStream io) throws IOException {
		String path = io.readUTF();
		String server = io.readUTF();
		try {
			SlaveServerCard ssc = m_serverEngine.getSlave(server);
			if (ssc != null) {
				String tmpfilename = ssc.getSlaveDir() + UUID.randomUUID();
				io.readFile(tmpfilename);

				if (ssc.getScenario() <= 1 || 8 == ssc.getScenario()) {
					ServerClient sc = ssc.getServerClientStandAlone();
					if (sc.run("PUT_FILE", path, new String[] { tmpfilename })) {
						out.writeUTF("T");
					}
				}
			}
		} catch (Throwable e) {
			try {
				io.close();
			} catch (Throwable e1) {
			}
			RTLogger.print(4, e.getMessage(), e);
			out.writeUTF("F");
		}
	}

	// -----------------------------------------------------------------------------
	// process Change to node groups -----------------------------------------------------------
	private static final Object m_nodeGroupLock = new Object();

	public static final String IMAGE_FOLDER_CUT_STR = "IMAGE_FOLDER_CUT";

	private void processIncomingNodeGroupsXML(SDataOutputStream out, SDataInputStream io, String tmpPath)
			throws Exception {
		tmpPath += ".tmp";
		NodeGroupRepository ngr = NodeGroupRepository.getInstance();
		if (UserManager.getInstance().isUserNodeGroupFiltered(m_login)) {
			io.readFileToNULL(tmpPath);
			out.writeUTF("F");
		} else {
			List<String> before = ngr.getAllOIDs();
			synchronized (m_nodeGroupLock) {
				io.readFile(tmpPath);
				out.writeUTF("T");
				ngr.loadFile(tmpPath);
				List<String> after = ngr.getAllOIDs();
				// remove all assignments for removed nodegroups
				if (before.removeAll(after)) {
					// delete rest of OIDs to remove assignments from assignment tree and DB
					for (String oid : before) {
						m_serverEngine.getAssignmentRepository().deleteAgent(oid);
						m_serverEngine.getDB().deleteAgentAssignments(oid);
						RTLogger.print(2, "Deleting assignments for NodeGroup oid:" + oid);
					}
				}
				m_serverEngine.getForwardManager().cleanNodeGroupCache();
				m_serverEngine.getEventsRouter().notifyNodeGroupChange();
				try {
					Files.deleteIfExists(Paths.get(tmpPath));
				} catch (Exception e) {
					RTLogger.print(5, "can't delete temp file: " + tmpPath);
				}
				ServerEngine.getInstance().getAuditLog().log(m_login, "UPDATENGFILE", tmpPath,
						"BOOM_SERVER");
			}
			m_serverEngine.getEventsRouter().addPendingToALL("REFRESH_NODEGROUPS");

			for (SlaveServerCard ssc : m_serverEngine.getSlaves()) {
				if (ssc.getScenario() > 1)
					continue;
				ServerEngine.getInstance().getSlaveServerFactory().pushNodeGroupsToSlave(ssc);
			}
		}
	}

	private void processRenameFile(SDataOutputStream out, SDataInputStream io) throws IOException {
		String path = io.readUTF();
		String newpath = io.readUTF();
		try {
			File f = new File(path);
			if (!f.exists())
				throw new RuntimeException("File not exist");
			if (!f.renameTo(new File(newpath)))
				throw new RuntimeException("Rename failed");

			ServerEngine.getInstance().getAuditLog().logRename(m_login, path, newpath);

			for (SlaveServerCard ssc : m_serverEngine.getSlaves()) {
				if (ssc.getScenario() > 1 && 8 != ssc.getScenario()) {
					continue;
				}
				ServerClient sc = ssc.getServerClient();
				sc.start("RENAME_FILE", path, new String[] { newpath });
			}
			out.writeUTF("T");
		} catch (Throwable e) {
			RTLogger.print(4, e.getMessage());
			out.writeUTF("" + e.getMessage());
		}
	}

	private void processRenamePkg(SDataOutputStream out, SDataInputStream io) throws IOException {
		String path = io.readUTF();
		String newpath = io.readUTF();
		try {
			File f = new File(path);
			if (!f.exists() || !f.isDirectory())
				throw new RuntimeException("File not exist");
			String oldName = f.getName();
			File dest = new File(newpath);
			if (!f.renameTo(dest)) {
				if (dest.exists()) {
					throw new RuntimeException("Target already exists");
				} else {
					throw new RuntimeException("Rename failed");
				}
			}
			String newName = dest.getName();

			try {
				SAssignmentRepository sar = m_serverEngine.getAssignmentRepository();
				sar.renameAssignment(oldName, newName, m_login, "pkg");
				sar.getAsnTree().renameElements(oldName, newName, "pkg");
				sar.saveTree();

				ServerEngine.getInstance().getAuditLog().logRename(m_login, path, newpath);

				for (SlaveServerCard ssc : m_serverEngine.getSlaves()) {
					if (ssc.getScenario() > 1 && 8 != ssc.getScenario()) {
						continue;
					}
					ServerClient sc = ssc.getServerClient();
					sc.start("RENAME_PKG", path, new String[] { newpath });
				}
				m_serverEngine.getEventsRouter().addPendingToALL("GETASSIGNMENTS");
			} catch (Throwable e) {
				RTLogger.print(3, "Error update DB. Rename package old=" + oldName + " new=" + newName);
			}
			out.writeUTF("T");
		} catch (Throwable e) {
			RTLogger.print(4, e.getMessage());
			out.writeUTF("" + e.getMessage());
		}
	}

	private void processDeleteFile(SDataOutputStream out, SDataInputStream io) throws IOException {
		String path = io.readUTF();
		try {
			File f = new File(path);
			if (!f.exists())
				throw new RuntimeException("File not exist");
			if (!f.delete())
				throw new RuntimeException("File can't be deleted");

			ServerEngine.getInstance().getAuditLog().logDelete(m_login, path);

			for (SlaveServerCard ssc : m_serverEngine.getSlaves()) {
				if (ssc.getScenario() > 1 && 8 != ssc.getScenario()) {
					continue;
				}
				ServerClient sc = ssc.getServerClient();
				sc.start("DELETE_FILE", path, new String[] {});
			}
			out.writeUTF("T");
		} catch (Throwable e) {
			RTLogger.print(4, e.getMessage());
			out.writeUTF("" + e.getMessage());
		}
	}

	private void processCreateFile(SDataOutputStream out, SDataInputStream io) throws IOException {
		String path = io.readUTF();
		try {
			File f = new File(path);
			if (f.exists())
				throw new RuntimeException("File already exists");
			RTLogger.print(5, "create file: " + path);
			Files.createFile(f.toPath());

			if (path.contains("srv/packages")) {
				ServerEngine.getInstance().getBinariesRepository().notifyUI();
			}

			ServerEngine.getInstance().getAuditLog().logCreate(m_login, path);

			for (SlaveServerCard ssc : m_serverEngine.getSlaves()) {
				if (ssc.getScenario() > 1 && 8 != ssc.getScenario()) {
					continue;
				}
				ServerClient sc = ssc.getServerClient();
				sc.start("CREATE_FILE", path, new String[] {});
			}
			out.writeUTF("T");
		} catch (Throwable e) {
			RTLogger.print(4, e.getMessage());
			out.writeUTF("" + e.getMessage());
		}
	}

	private void processDeleteFolder(SDataOutputStream out, SDataInputStream io) throws IOException {
		String path = io.readUTF();
		try {
			File f = new File(path);
			if (!f.exists())
				throw new RuntimeException("Folder not exist");

			String parentPath = f.getParentFile().getCanonicalPath();

			if (parentPath.equalsIgnoreCase(m_serverEngine.getBinariesRepository().getPackageDirectoryPath())) {
				// remove all assignments for toplevel folder and subfolders.
				SAssignmentRepository sar = m_serverEngine.getAssignmentRepository();
				AsnDbUpdate adu = new AsnDbUpdate();
				sar.unlinkAll(f.getName(), "pkg");
				sar.deleteAssignment(adu, m_login, f.getName(), "pkg", false);
				sar.saveTree();
				for (String asnID : adu.getAllAssignmentIDs()) {
					Assignment as = m_serverEngine.getAssignmentRepository().getAssignment(asnID);
					if (as != null) {
						m_serverEngine.getBinariesRepository().zipDeletedPackage(as);
					}
				}
				adu.saveDB(m_serverEngine);
			}
			FileUtils.deleteDirectoryRecursive(path);

			m_serverEngine.getBinariesRepository().getXmlFile(true);

			ServerEngine.getInstance().getAuditLog().logDelete(m_login, path);

			for (SlaveServerCard ssc : m_serverEngine.getSlaves()) {
				if (ssc.getScenario() > 1 && 8 != ssc.getScenario()) {
					continue;
				}
				ServerClient sc = ssc.getServerClient();
				sc.start("DELETE_FOLDER", path, new String[] {});
			}
			out.writeUTF("T");

			m_serverEngine.getEventsRouter().addPendingToALL("GETASSIGNMENTS");
			m_serverEngine.getEventsRouter().addPendingToALL("GETASSIGNED");

			CMD cmd2 = new CMD("GETFILE", null,
					new String[] { "boom_packages.xml", "file" });
			m_serverEngine.getEventsRouter().addPendingToALL(cmd2);
		} catch (Throwable e) {
			RTLogger.print(4, "Error create file", e.getMessage());
			out.writeUTF("" + e.getMessage());
		}
	}

	private void processCreateFolder(SDataOutputStream out, SDataInputStream io) throws IOException {
		String path = io.readUTF();
		try {

			Path dirPath = Paths.get(path);
			if (!Files.exists(dirPath)) {
				RTLogger.print(5, "create dir: " + path);
				Files.createDirectories(dirPath);

				if (path.contains("srv/packages")) {
					m_serverEngine.getBinariesRepository().getXmlFile(true);
					ServerEngine.getInstance().getBinariesRepository().notifyUI();
				}

				ServerEngine.getInstance().getAuditLog().logCreate(m_login, path);

				for (SlaveServerCard ssc : m_serverEngine.getSlaves()) {
					if (ssc.getScenario() > 1 && 8 != ssc.getScenario()) {
						continue;
					}
					ServerClient sc = ssc.getServerClient();
					sc.start("CREATE_FOLDER", path, new String[] {});
				}
			}
			out.writeUTF("T");
		} catch (Throwable e) {
			RTLogger.print(4, "error create folder", e.getMessage());
			out.writeUTF("" + e.getMessage());
		}
	}

	private void processUpdateActionTree(SDataOutputStream out, SDataInputStream io) throws IOException {
		String action = io.readUTF();
		int size = io.readInt();
		ArrayList<String> arr = new ArrayList<String>(size);
		for (int i = 0; i < size; i++) {
			arr.add(io.readUTF());
		}
		ActionsRepository ar = m_serverEngine.getActionRepository();
		String actID;
		switch (action) {
		case "ADD_GRP":
			String newName = arr.get(0);
			ar.addGroup(newName);
			ServerEngine.getInstance().getAuditLog().logCreate(m_login, "ActionGrp=" + newName);
			m_serverEngine.getEventsRouter().addPendingToALL("GET_USERS");
			break;
		case "RENAME_GRP":
			String oldName = arr.get(0);
			newName = arr.get(1);
			ar.renameGroup(oldName, newName);
			ServerEngine.getInstance().getAuditLog().log(m_login, "RENAME", "ActionGrp=" + oldName,
					"ActionGrp=" + newName);
			m_serverEngine.getEventsRouter().addPendingToALL("GET_USERS");
			break;
		case "DELETE_GRP":
			oldName = arr.get(0);
			ar.removeGroup(oldName);
			ServerEngine.getInstance().getAuditLog().logDelete(m_login, "ActionGrp=" + oldName);
			m_serverEngine.getEventsRouter().addPendingToALL("GET_USERS");
			break;
		case "DELETE":
			actID = arr.get(0);
			ar.removeAction(actID);
			ServerEngine.getInstance().getAuditLog().logDelete(m_login, "ActionID=" + actID);
			break;
		case "MOVE":
			actID = arr.get(0);
			String newGroup = arr.get(1);
			ar.moveAction(actID, newGroup);
			ServerEngine.getInstance().getAuditLog().log(m_login, "MOVEACTION", "ActionID=" + actID,
					newGroup);
			break;
		}
		m_serverEngine.getEventsRouter().addPendingToALL("GETACTIONS");
		out.writeUTF("T");
		// sending to scenario clients
		for (SlaveServerCard ssc : m_serverEngine.getSlaves()) {
			if (ssc.getScenario() > 1)
				continue;
			ServerClient sc = ssc.getServerClient();
			sc.start("UPDATEACTIONTREE", action, arr.toArray(new String[] {}));
		}
	}

}
