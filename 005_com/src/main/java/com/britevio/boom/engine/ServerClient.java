/*
 * Builds one request to the management server and carries it out on a pooled worker thread. Static
 * factories and the constructors record a command name, an optional action string and one payload:
 * string parameters, IODataStream objects or SEvent events. start() hands the instance to a shared
 * executor. run() opens a new socket, logs in, maps the command to a numeric code and calls the
 * matching handler, then schedules a GUI refresh job with the outcome. Handlers share state only
 * through fields: m_result holds the reply object and isOKFinished the success flag. Most handlers
 * write the command and its arguments, read a payload and then read a trailing status string in
 * which "T" means success; some first ask the server whether it knows the command by sending
 * VALIDATE_CMD.
 */
package com.britevio.boom.engine;

import com.britevio.boom.exception.ConnectionException;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.ctrl.sc.IRunnableExt;
import com.britevio.ctrl.sc.in.ScGetAgentOutagePolicy;
import com.britevio.ctrl.sc.in.ScGetAgentServerPolicies;
import com.britevio.ctrl.sc.in.ScGetAssigned;
import com.britevio.ctrl.sc.in.ScGetModifyServerPolicies;
import com.britevio.ctrl.sc.in.ScGetModifyServerPolicy;
import com.britevio.ctrl.sc.in.ScGetServerPolicies;
import com.britevio.ctrl.sc.in.ScGetServerPolicy;
import com.britevio.ctrl.sc.in.ScGetSlaves;
import com.britevio.log.RTLogger;
import com.britevio.shared.AgentInventoryCard;
import com.britevio.shared.Assignment;
import com.britevio.shared.IODataStream;
import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.UItem;
import com.britevio.shared.User;
import com.britevio.shared.UserRole;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.ArchiveDetails;
import com.britevio.shared.utils.VersionComparator;
import com.britevio.shared.utils.ZIP;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ServerClient implements IRunnableExt {
	/**
	 * Command name that detectProtocolVersion sends twice: first as the argument of the
	 * VALIDATE_CMD query, then as the request itself.
	 */
	public final static String CMD_GPV = "GPV";

	/**
	 * Shared by every instance. Starts at 2, and runInUIThread calls detectProtocolVersion only
	 * when this field is null.
	 */
	protected static Integer m_detectedServerProtocolVersion = 2;

	/**
	 * The returned value is the starting version given to each SDataOutputStream. It is 0 while
	 * TLS is active, and otherwise the stored detected version.
	 */
	public static Integer getDetectedServerProtocolVersion() {
		if (BMUI.m_activateTls == true) {
			return Integer.valueOf(0);
		} else {
			return m_detectedServerProtocolVersion;
		}
	}

	public static void setDetectedServerProtocolVersion(int detectedServerProtocolVersion) {
	}

	public static void resetDetectedServerProtocolVersion() {
	}

	/**
	 * No core threads, at most 50 threads, and idle threads end after 5 seconds. A
	 * SynchronousQueue holds no tasks, so execute is rejected whenever all 50 threads are busy;
	 * start() copes with that by retrying.
	 */
	private static ExecutorService m_executor = new ThreadPoolExecutor(0, 50, 5L, TimeUnit.SECONDS,
			new SynchronousQueue());

	/**
	 * Meaning depends on the command: a path, an ID, a name, a message ID or a target directory.
	 * Some handlers replace a null value with a default directory.
	 */
	protected String m_action = null;
	/**
	 * Positional arguments, read by index in each handler, so the order set by the factories
	 * matters.
	 */
	protected String[] m_parameters = null;
	/**
	 * Looked up in CMDS.m_acceptable to choose a handler. Most handlers also write it as the first
	 * string on the wire, and the case-71 path and processRefreshNodeGroups change it.
	 */
	public String m_command = null;
	/**
	 * Type depends on the handler: a String, File, Map, List, ArchiveDetails, AgentInventoryCard
	 * or an Sc* helper object. It is null when no handler set it.
	 */
	protected Object m_result = null;
	/**
	 * Set in the finally block of runInUIThread, so it is true after a failed exchange too.
	 * isFinished() returns this flag.
	 */
	protected boolean isFinished = false;

	/**
	 * Stays false unless the handler reached a success path, so any exception or unknown command
	 * leaves it false.
	 */
	protected boolean isOKFinished = false;
	/**
	 * Only processObjects and updateAction read this field.
	 */
	protected IODataStream[] m_object = null;
	/**
	 * Only processUpdateIndications reads this field.
	 */
	protected SEvent[] m_events = null;
	/**
	 * Set in the finally block of run(), separately from isFinished, which is set inside
	 * runInUIThread.
	 */
	protected boolean m_isFinished = false;

	/**
	 * Zero or a negative value keeps the 60-second read timeout set in runInUIThread.
	 */
	protected int m_timeout = -1;

	/**
	 * Each constructor fills exactly one payload field and leaves the other two null, so the
	 * handler chosen by the command must read the field that was filled.
	 */
	public ServerClient(String command, String action, String[] parameters) {
		m_command = command;
		m_action = action;
		m_parameters = parameters;
	}

	public ServerClient(String command, String action, IODataStream[] objects) {
		m_command = command;
		m_action = action;
		m_object = objects;
	}

	public ServerClient(String command, String action, SEvent[] objects) {
		m_command = command;
		m_action = action;
		m_events = objects;
	}

	/**
	 * The message ID travels as the action and the annotation text as the single parameter.
	 */
	public static ServerClient putAnnotation(String msgID, String annot) {
		return new ServerClient("PUT_ANNOT", msgID, new String[] { annot });
	}

	public static ServerClient deleteFiles(String[] params) {
		return new ServerClient("DELETEPOLICY", null, params);
	}

	/**
	 * Takes several tree changes packed four strings each, in the order assignmentTreeUpdate reads
	 * them.
	 */
	public static ServerClient updateAssignmentTree(String[] params) {
		return new ServerClient("ASSIGNMENTTREEUPDATE2", null, params);
	}

	/**
	 * Packs a single change as path, element, action and type, which is one group of four.
	 */
	public static ServerClient updateAssignmentTree(String treePath, String newElem, String action, String type) {
		return new ServerClient("ASSIGNMENTTREEUPDATE2", null, new String[] { treePath, newElem, action, type });
	}

	/**
	 * Array of name, type and target directory, which matches the indexes requestFile reads.
	 */
	public static ServerClient getFile(String[] name_type_dir) {
		return new ServerClient("GETFILE", null, name_type_dir);
	}

	/**
	 * Array of name, type, slave server and target directory, which matches the indexes
	 * requestFileSlave reads.
	 */
	public static ServerClient getFileSlave(String[] name_type_slave_dir) {
		return new ServerClient("GETFILE_SLAVE", null, name_type_slave_dir);
	}

	/**
	 * All the action-tree factories use the same command. The action string chooses the operation,
	 * and the parameters carry the IDs or group names that operation needs.
	 */
	public static ServerClient deleteAction(String actionID) {
		return new ServerClient("UPDATEACTIONTREE", "DELETE", new String[] { actionID });
	}

	public static ServerClient deleteActionGrp(String name) {
		return new ServerClient("UPDATEACTIONTREE", "DELETE_GRP", new String[] { name });
	}

	public static ServerClient moveAction(String id, String newGroup) {
		return new ServerClient("UPDATEACTIONTREE", "MOVE", new String[] { id, newGroup });
	}

	public static ServerClient renameActionGrp(String oldName, String newName) {
		return new ServerClient("UPDATEACTIONTREE", "RENAME_GRP", new String[] { oldName, newName });
	}

	public static ServerClient addGrp(String newName) {
		return new ServerClient("UPDATEACTIONTREE", "ADD_GRP", new String[] { newName });
	}

	public static ServerClient getAllAssignments() {
		return new ServerClient("GET_ALL_ASSIGNMENTS", null, new String[0]);
	}

	/**
	 * The path travels as the action with an empty parameter array, so handlers that only write
	 * m_action do not index into the parameters.
	 */
	public static ServerClient deleteFile(String path) {
		return new ServerClient("DELETE_FILE", path, new String[] {});
	}

	public static ServerClient createFile(String path) {
		return new ServerClient("CREATE_FILE", path, new String[] {});
	}

	public static ServerClient deleteFolder(String path) {
		return new ServerClient("DELETE_FOLDER", path, new String[] {});
	}

	public static ServerClient createFolder(String path) {
		return new ServerClient("CREATE_FOLDER", path, new String[] {});
	}

	/**
	 * The new path becomes parameter 0, while the current path stays in the action.
	 */
	public static ServerClient renameFile(String path, String newPath) {
		return new ServerClient("RENAME_FILE", path, new String[] { newPath });
	}

	/**
	 * The second argument is a local file; processPutFile opens parameter 0 and streams its bytes.
	 */
	public static ServerClient putFile(String path, String tempFilePath) {
		return new ServerClient("PUT_FILE", path, new String[] { tempFilePath });
	}

	public static ServerClient renamePackage(String path, String newPath) {
		return new ServerClient("RENAME_PKG", path, new String[] { newPath });
	}

	/**
	 * Agent IDs are sent as a counted list of strings.
	 */
	public static ServerClient triggerDelayedDeployments(String[] agentIDs) {
		return new ServerClient("DEPLOYMENT_TRIGGER", null, agentIDs);
	}

	public static ServerClient triggerDelayedDeploymentsFiltered(String[] assignmentsIDs) {
		return new ServerClient("DEPLOYMENT_TRIGGER_FILTERED", null, assignmentsIDs);
	}

	public static ServerClient cancelDelayedDeployments(String[] assignmentsIDs) {
		return new ServerClient("DEPLOYMENT_CANCEL", null, assignmentsIDs);
	}

	public static ServerClient getForwardFilters() {
		return new ServerClient("GET_FORWARD_FILTERS", null, new String[0]);
	}

	public static ServerClient getForwardPolicies() {
		return new ServerClient("GET_FORWARD_POLICIES", null, new String[0]);
	}

	public static ServerClient putForwardFilters(String filters_fgf_xml) {
		return new ServerClient("PUT_FORWARD_FILTERS", filters_fgf_xml, new String[0]);
	}

	public static ServerClient updateForwardPolicy(String name, String filters_fgf_xml) {
		return new ServerClient("UPDATE_FORWARD_POLICIES", name, new String[] { filters_fgf_xml });
	}

	public static ServerClient deleteForwardPolicy(String name) {
		return new ServerClient("DELETE_FORWARD_POLICIES", name, new String[] {});

	}

	/**
	 * The boolean is turned into "true" or "false" here, and processActivateForwardPolicy turns it
	 * back with Boolean.parseBoolean.
	 */
	public static ServerClient activateForwardPolicy(String name, boolean active) {
		return new ServerClient("ACTIVATE_FORWARD_POLICIES", name, new String[] { active + "" });
	}

	public static ServerClient getMIBS() {
		return new ServerClient("GET_MIBS", null, new String[0]);
	}

	/**
	 * searchPolicies sends a null search text as an empty string and a null property array as a
	 * count of 0.
	 */
	public static ServerClient searchPolicies(String searchText, String[] properties) {
		return new ServerClient("CMD_SEARCH_POLICIES", searchText, properties);
	}

	/**
	 * The IStatus returned by runInUIThread is dropped; the GUI learns the outcome through
	 * isSuccess and getResultObject in the refresh job. If creating or scheduling the job throws,
	 * no job is scheduled, but m_isFinished is still set.
	 */
	@Override
	public void run() {
		try {

			runInUIThread(null);
			GUIJob job = GUIJob.getRepositoryRefresh(m_command, isSuccess(), getResultObject());
			Repository.getUIJobManager().schedule(job);
		} catch (Throwable e) {
			return;
		} finally {
			m_isFinished = true;
		}
	}

	/**
	 * Blocks the caller until the executor accepts the task, retrying every 10 ms while all pool
	 * threads are busy. Being synchronized, a second start() on the same instance waits until the
	 * first has submitted.
	 */
	@Override
	public synchronized void start() {
		boolean started = false;
		do {
			try {
				m_executor.execute(this);
				started = true;
			} catch (RejectedExecutionException e) {
				try {
					Thread.sleep(10);
				} catch (Throwable e1) {
				}
			}
		} while (started == false);
	}

	/**
	 * Performs blocking network I/O on the thread that calls it. The monitor argument is not used.
	 * It returns OK_STATUS after EXIT is sent, even when the handler recorded a failure in
	 * isOKFinished.
	 */
	public IStatus runInUIThread(IProgressMonitor monitor) {
		Socket sock = null;
		SDataOutputStream os = null;
		SDataInputStream is = null;

		try {

			sock = new Socket();

			// Binding to null picks an ephemeral local port on any local address before
			// connecting.
			sock.bind(null);
			// The 60-second read timeout is the default. A positive m_timeout replaces it, and the
			// linger setting lets close() wait up to 1 second for unsent data.
			sock.setSoTimeout(60000);
			sock.setTcpNoDelay(true);
			sock.setSoLinger(true, 1);
			if (m_timeout > 0) {
				sock.setSoTimeout(m_timeout);
			}
			// The connect attempt itself is limited to 20 seconds, separately from the read
			// timeout.
			sock.connect(new InetSocketAddress(BMUI.localhost, BMUI.port), 20000);
			is = new SDataInputStream(sock.getInputStream());
			// The plain stream is created first so its version can be copied to the new stream
			// built after the TLS upgrade replaces the socket.
			os = new SDataOutputStream(sock.getOutputStream(), getDetectedServerProtocolVersion());
			if (BMUI.m_activateTls) {
				sock = TlsUtils.upgradeToTLS(sock);
				is = new SDataInputStream(sock.getInputStream());
				os = new SDataOutputStream(sock.getOutputStream(), os.getVersion());
			}
			// The server's first message is a greeting, "login" or "valid". Reading it also
			// records the protocol version the server used, which is copied to the output stream
			// before anything else is written.
			String str = is.readUTF();
			os.setVersion(is.getLastProtocolVersion());
			// processServerQuestion, as written here, returns 0 or throws ConnectionException. A
			// throw goes to the catch below and becomes a warning status.
			int res = processServerQuestion(str, os, is);
			if (res != 0) {
				return new Status(IStatus.WARNING, "com.britevio.boom.gui", "Server connection failed 2.");
			}
			if (m_detectedServerProtocolVersion == null) {
				detectProtocolVersion(os, is);
			}
			// EXIT is written only when the handler returns normally; exceptions skip straight to
			// the catch.
			runCommand(is, os);
			os.writeUTF("EXIT");
		} catch (Throwable e) {
			RTLogger.print(1, "", e);
			return new Status(IStatus.WARNING, "com.britevio.boom.gui", e.getMessage());
		} finally {
			// Runs on every path. Each close has its own guard because os, is or sock can still be
			// null when connecting failed, and a failure in one close must not prevent the others.
			isFinished = true;

			try {
				// A single 0 byte is written before closing the output stream.
				os.write(0);
				os.close();
			} catch (Throwable e) {
			}
			try {
				is.close();
			} catch (Throwable e) {
			}
			RTLogger.print(3, m_command + " is finished");
			try {
				sock.close();
			} catch (Throwable e) {
			}

		}
		return Status.OK_STATUS;
	}

	/**
	 * Asks the server whether it knows GPV. Only when the answer is "T" does it send GPV and read
	 * the int reply, which keeps the stream in step for the command that follows. Errors are
	 * logged and not rethrown.
	 */
	public static void detectProtocolVersion(SDataOutputStream os, SDataInputStream is) {
		try {
			os.writeUTF("VALIDATE_CMD");
			os.writeUTF(CMD_GPV);
			String status = is.readUTF();
			if (status.equals("T")) {
				os.writeUTF(CMD_GPV);
				is.readInt();
			}
		} catch (Throwable e) {
			RTLogger.print(1, "Error protocol version detection.", e);
		}
	}

	/**
	 * Takes effect only if set before start(), because runInUIThread reads the value when it opens
	 * the socket.
	 */
	public void setTimeout(int milliseconds) {
		m_timeout = milliseconds;
	}

	/**
	 * A command name missing from CMDS.m_acceptable becomes -1 and reaches the default branch. Of
	 * those names, only REFRESH_NODEGROUPS is handled afterwards; for any other unknown name
	 * nothing is sent and isOKFinished stays false.
	 */
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		RTLogger.print(3, m_command + " is started");
		Integer codeI = CMDS.m_acceptable.get(m_command);
		int code = -1;
		if (codeI != null) {
			code = codeI.intValue();
		}
		boolean processed = true;
		switch (code) {
		case 17:
			requestJOB(is, os);
			break;
		case 24:
			requestAgentCards(is, os);
			break;
		case 27:
			requestPolicies(is, os);
			break;
		case 28:
			requestAssignments(is, os);
			break;
		case 29:
			requestAllAssignments(is, os);
			break;
		case 30:
		case 204:
			pushFile(is, os);
			break;
		case 31:
			deleteFile(is, os);
			break;
		case 32:
			policyTreeUpdate(is, os);
			break;
		case 34:
			assignmentTreeUpdate(is, os);
			break;
		case 35:
			// When boom_packages.xml is requested with only a name and a type, the user directory
			// is added as the third entry, because requestFile reads a target directory from
			// parameter 2.
			if (m_parameters != null && m_parameters.length == 2 && "boom_packages.xml".equals(m_parameters[0])) {
				m_parameters = new String[] { m_parameters[0], m_parameters[1], Repository.getUserDirectory() };
			}
			requestFile(is, os);
			break;
		case 36:
			requestFileSlave(is, os);
			break;
		case 37:
			requestActions(is, os);
			break;
		case 47:
		case 48:
		case 49:
		case 50:
		case 117:
			deploy(is, os);
			break;
		case 51:
		case 127:
			processDeploymentTrigger(is, os);
			break;
		case 52:
			processDeploymentCancel(is, os);
			break;
		case 53:
		case 54:
		case 55:
			acknmsg(is, os);
			break;
		case 56:
			// ScGetAssigned carries out the exchange itself, and this branch sets neither m_result
			// nor isOKFinished.
			ScGetAssigned sc = new ScGetAssigned(Repository.getInstance(), m_action);
			sc.processAssigned(is, os);
			break;
		case 58:
			updateAction(is, os);
			break;
		case 59:
			processUpdateActionTree(is, os);
			break;
		case 65:
			processPutFile(is, os);
			break;
		case 66:
			processRenameFile(is, os);
			break;
		case 67:
			processDeleteFile(is, os);
			break;
		case 68:
			processCreateFile(is, os);
			break;
		case 69:
			processCreateFolder(is, os);
			break;
		case 70:
			processRenameFile(is, os);
			break;
		case 71: {
			// The command is renamed before the call, so getAcknIDsA writes GET_ACKN_IDSA on the
			// wire and the refresh job in run() sees that name.
			m_command = "GET_ACKN_IDSA";
			getAcknIDsA(is, os);
		}
			break;
		case 73:
			getAcknIDs(is, os);
			break;
		case 74:
			getAcknIDsA(is, os);
			break;
		case 76:
			getHelps(is, os);
			break;
		case 77:
			getHelp(is, os);
			break;
		case 78:
			getVersions(is, os);
			break;
		case 79:
			getUserRole(is, os);
			break;
		case 80:
			getUsers(is, os);
			break;
		case 81:
			getUserRoles(is, os);
			break;
		case 82:
			getUItems(is, os);
			break;
		case 83:
		case 84:
		case 85:
			processObjects(is, os);
			break;
		case 89:
			processGetAnnotation(is, os);
			break;
		case 90:
			processPutAnnotation(is, os);
			break;
		case 91:
			processGetForwardFilters(is, os);
			break;
		case 92:
			processPutForwardFilters(is, os);
			break;
		case 93:
			processGetForwardPolicies(is, os);
			break;
		case 94:
			processUpdateForwardPolicies(is, os);
			break;
		case 95:
			processDeleteForwardPolicies(is, os);
			break;
		case 96:
			processActivateForwardPolicy(is, os);
			break;
		case 98:
			processCheckUpdate(is, os);
			break;
		case 99:
			processGUIUpdate(is, os);
			break;
		case 100:
			processGetArchived(is, os);
			break;
		case 101:
			getAgentInventoryCard(is, os);
			break;
		case 102:
			processTriggerAgentInventory(is, os);
			break;
		case 103:
			processAnyUpdate(is, os);
			break;
		case 104:
			getPoliciesDetails(is, os);
			break;
		case 108:
			requestMIBS(is, os);
			break;
		case 109:
			getUIProfile(is, os);
			break;
		case 110:
			processUpdateIndications(is, os);
			break;
		case 111:
			triggerMasterUpdate(is, os);
			break;
		case 113:
			getAgentVersions(is, os);
			break;
		case 115:
			getBinPkgZip(is, os);
			break;
		case 116:
			processValidate(is, os);
			break;
		case 118:
			processDeleteFolder(is, os);
			break;
		case 119:
			processSJobList(is, os);
			break;
		case 120:
			processSetSJobReload(is, os);
			break;
		case 121:
			processSJobSetActive(is, os);
			break;
		case 122:
			processSJobTrigger(is, os);
			break;
		case 123:
			processGestSJobConfig(is, os);
			break;
		case 124:
			processSetSJobConfig(is, os);
			break;
		case 125:
			sendCmdToOtherUIs(is, os);
			break;
		case 126:
			getConnectedUsers(is, os);
			break;
		case 130:
			searchPolicies(is, os);
			break;

		case 131:
		case 132:
			processOwnDisown(is, os);
			break;
		case 134:
			// For every Sc* branch, m_result is the helper object itself, so callers read the
			// reply from it, and the success flag is copied from its isSuccess().
			ScGetServerPolicy scgsop = new ScGetServerPolicy(null, m_action);
			m_result = scgsop;
			scgsop.runDirect(is, os);
			this.isOKFinished = scgsop.isSuccess();
			break;
		case 138:
			ScGetServerPolicies scsps = new ScGetServerPolicies(null);
			m_result = scsps;
			scsps.runDirect(is, os);
			this.isOKFinished = scsps.isSuccess();
			break;
		case 139:
			ScGetAgentOutagePolicy scgaop = new ScGetAgentOutagePolicy(null, m_action);
			m_result = scgaop;
			scgaop.runDirect(is, os);
			this.isOKFinished = scgaop.isSuccess();
			break;
		case 143:
			ScGetAgentServerPolicies scaos = new ScGetAgentServerPolicies(null);
			m_result = scaos;
			scaos.runDirect(is, os);
			this.isOKFinished = scaos.isSuccess();
			break;
		case 144:
			ScGetModifyServerPolicy scm = new ScGetModifyServerPolicy(null, m_action);
			m_result = scm;
			scm.runDirect(is, os);
			this.isOKFinished = scm.isSuccess();
			break;
		case 148:
			ScGetModifyServerPolicies scmps = new ScGetModifyServerPolicies(null);
			m_result = scmps;
			scmps.runDirect(is, os);
			this.isOKFinished = scmps.isSuccess();
			break;
		case 157:
			ScGetSlaves scSL = new ScGetSlaves(null);
			m_result = scSL;
			scSL.runDirect(is, os);
			this.isOKFinished = scSL.isSuccess();
			break;
		case 201:
			putFileSlave(is, os);
			break;
		case 205:
			// Throwing here skips EXIT. runInUIThread logs the exception and returns a warning
			// status.
			throw new RuntimeException("deprecated");
		case 211:
			throw new RuntimeException("deprecated");
		case 203:
			processReopenIndi(is, os);
			break;
		default:
			processed = false;
			break;
		}
		// Reached only when the command has no code in CMDS, so REFRESH_NODEGROUPS takes effect
		// only while it is absent from that table.
		if (processed == false) {
			if (m_command.equals("REFRESH_NODEGROUPS")) {
				processRefreshNodeGroups(is, os);
			}
		}

	}

	private void getPoliciesDetails(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF("VALIDATE_CMD");
		os.writeUTF("GET_POLICIES_DETAILS");
		String validation = is.readUTF();
		if (validation.equals("F") == false) {
			os.writeUTF("GET_POLICIES_DETAILS");
			int size = is.readInt();
			Map<String, String[]> details = new HashMap<String, String[]>();
			for (int i = 0; i < size; i++) {
				String line = is.readUTF();
				String rr[] = line.split("\u25ba");
				String arr[] = new String[rr.length - 1];
				System.arraycopy(rr, 1, arr, 0, arr.length);
				details.put(rr[0], arr);
			}
			m_result = details;
			isOKFinished = true;
		} else {
			m_result = null;
		}
	}

	/**
	 * Sent without a VALIDATE_CMD step, together with the GUI version number. The reply string
	 * becomes the result, and any exception is caught and only clears the success flag.
	 */
	private void processAnyUpdate(SDataInputStream is, SDataOutputStream os) {
		try {
			os.writeUTF("GET_ANYUPDATE");
			os.writeInt(BMUI.GUI_VERSION_INT);
			m_result = is.readUTF();
			isOKFinished = true;
		} catch (Throwable e) {
			isOKFinished = false;
		}
	}

	/**
	 * The profile is written to the fixed name profile.xml in the user's temp directory. The
	 * filename the server sends is read but not used, and the file is read only when its size is
	 * positive. The result is that File when the trailing status is "T", and null otherwise.
	 */
	private void getUIProfile(SDataInputStream is, SDataOutputStream os) throws IOException, FileNotFoundException {
		os.writeUTF("VALIDATE_CMD");
		os.writeUTF("GET_UI_PROFILE");
		String validation = is.readUTF();
		if (validation.equals("F")) {
			m_result = null;
		} else {
			os.writeUTF("GET_UI_PROFILE");
			String fullPath = Repository.getUserTmpDirectory() + File.separator + "profile.xml";
			is.readUTF();
			long size = is.readLong();
			if (size > 0) {
				is.readFile(fullPath);
			}
			String status = is.readUTF();
			if (status.equals("T")) {
				isOKFinished = true;
				m_result = new File(fullPath);
			} else {
				isOKFinished = false;
				m_result = null;
			}
		}
	}

	/**
	 * An empty or null event array counts as success without sending the command. Otherwise each
	 * event is preceded by true and the list ends with false. SEventFwd instances use sendSv2 and
	 * other events use sendS. The reply string is consumed but not checked.
	 */
	private void processUpdateIndications(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF("VALIDATE_CMD");
		os.writeUTF("UPDATE_INDICATION");
		String validation = is.readUTF();
		if (validation.equals("F")) {
			m_result = null;
		} else {
			if (m_events == null || m_events.length == 0) {
				isOKFinished = true;
				return;
			}
			os.writeUTF("UPDATE_INDICATION");
			for (int i = 0; i < m_events.length; i++) {
				os.writeBoolean(i < m_events.length);
				SEvent se = m_events[i];
				if (se instanceof SEventFwd) {
					SEventFwd sef = (SEventFwd) se;
					sef.sendSv2(os);
				} else {
					se.sendS(os);
				}
			}
			os.writeBoolean(false);
			is.readUTF();
			isOKFinished = true;
		}
	}

	/**
	 * Sent without a VALIDATE_CMD step: the action and parameter 0 follow the command name. The
	 * reply is read, and neither m_result nor isOKFinished is changed.
	 */
	private void triggerMasterUpdate(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF("TRIGGER_MASTER_UPDATE");
		os.writeUTF(m_action);
		os.writeUTF(m_parameters[0]);
		String validation = is.readUTF();
		if (validation.equals("T")) {

		}
	}

	/**
	 * The reply is one string of "|"-separated tokens, each a 36-character agent ID followed
	 * directly by its version. Tokens shorter than 37 characters are skipped. A second reply
	 * string is consumed but not checked.
	 */
	private void getAgentVersions(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF("VALIDATE_CMD");
		os.writeUTF("GET_AGENT_VERSIONS");
		String validation = is.readUTF();
		if (validation.equals("T")) {
			os.writeUTF("GET_AGENT_VERSIONS");
			String versions = is.readUTF();
			is.readUTF();
			StringTokenizer st = new StringTokenizer(versions, "|");
			Map<String, String> verMap = new HashMap<String, String>();
			String id;
			while (st.hasMoreTokens()) {
				String idplusver = st.nextToken();
				if (idplusver.length() < 37) { // 36 is length of agent ID
					continue;
				}
				// For example, a 36-character ID followed by "4.1" maps that ID to "4.1". intern()
				// lets agents with the same version share one String instance.
				id = idplusver.substring(0, 36);
				String ver = idplusver.substring(36).intern();
				verMap.put(id, ver);
			}
			m_result = verMap;
			isOKFinished = true;
		} else {
			m_result = null;
			isOKFinished = false;
		}
	}

	/**
	 * After a positive validation the server sends a status and a message, and the message is the
	 * result unless a file follows. With status "T" and size 0 the result is null but the call
	 * still counts as a success.
	 */
	private void getBinPkgZip(SDataInputStream is, SDataOutputStream os) throws IOException, FileNotFoundException {
		os.writeUTF("VALIDATE_CMD");
		os.writeUTF("GET_BINPKG_ZIP");
		String validation = is.readUTF();
		if (validation.equals("T") == false) {
			m_result = null;
			isOKFinished = false;
		} else {
			os.writeUTF("GET_BINPKG_ZIP");
			os.writeUTF(m_action);
			String status = is.readUTF();
			String message = is.readUTF();
			m_result = message;
			if ("T".equals(status)) {
				String filename = is.readUTF();
				long size = is.readLong();
				// resolveInside throws IOException for a server filename such as "../x" that would
				// land outside the temp directory, so nothing is written in that case.
				String tmpFile = resolveInside(new File(Repository.getUserTmpDirectory()), filename).getPath();
				if (size > 0) {
					is.readFile(tmpFile);
					m_result = tmpFile;
				} else {
					m_result = null;
				}
				isOKFinished = true;
			} else {
				isOKFinished = false;
			}
		}
	}

	/**
	 * The first reply is the job list, which becomes the result. The second reply is the status.
	 */
	private void processSJobList(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF("SJOBS_LIST");
		m_result = is.readUTF();
		String res = is.readUTF();
		if ("T".equals(res)) {
			isOKFinished = true;
		} else {
			isOKFinished = false;
		}
	}

	/**
	 * A single reply string serves as both the result and the status.
	 */
	private void processSetSJobReload(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF("SJOBS_RELOAD");
		m_result = is.readUTF();
		if ("T".equals(m_result)) {
			isOKFinished = true;
		} else {
			isOKFinished = false;
		}
	}

	/**
	 * Sends the action and parameter 0. The single reply serves as both the result and the status.
	 */
	private void processSJobSetActive(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF("SJOBS_SETACTIVE");
		os.writeUTF(m_action);
		os.writeUTF(m_parameters[0]);
		m_result = is.readUTF();
		if ("T".equals(m_result)) {
			isOKFinished = true;
		} else {
			isOKFinished = false;
		}
	}

	/**
	 * Sends the action; the single reply serves as both the result and the status.
	 */
	private void processSJobTrigger(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF("SJOBS_TRIGGER");
		os.writeUTF(m_action);
		m_result = is.readUTF();
		if ("T".equals(m_result)) {
			isOKFinished = true;
		} else {
			isOKFinished = false;
		}
	}

	/**
	 * The first reply is the configuration text, which becomes the result; the second reply is the
	 * status.
	 */
	private void processGestSJobConfig(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF("SJOBS_GETCONFIG");
		os.writeUTF(m_action);
		m_result = is.readUTF();
		String res = is.readUTF();
		if ("T".equals(res)) {
			isOKFinished = true;
		} else {
			isOKFinished = false;
		}
	}

	/**
	 * Sends the action; the single reply serves as both the result and the status.
	 */
	private void processSetSJobConfig(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF("SJOBS_SETCONFIG");
		os.writeUTF(m_action);
		m_result = is.readUTF();
		if ("T".equals(m_result)) {
			isOKFinished = true;
		} else {
			isOKFinished = false;
		}
	}

	/**
	 * Parameter 0 is sent as a plain string, followed by the count and values of the rest. For
	 * example, [a, b, c] is written as a, 2, b, c, and null or empty parameters are written as ""
	 * and 0. When the command fails, the status string becomes the result.
	 */
	private void sendCmdToOtherUIs(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF("SEND_CMD");
		os.writeUTF(m_action);
		if (m_parameters != null && m_parameters.length > 0) {
			os.writeUTF(m_parameters[0]);
			os.writeInt(m_parameters.length - 1);
			for (int i = 1; i < m_parameters.length; i++) {
				os.writeUTF(m_parameters[i]);
			}
		} else {
			os.writeUTF("");
			os.writeInt(0);
		}
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		} else {
			m_result = status;
		}
	}

	/**
	 * Writes the command name, then a count followed by every parameter; m_parameters must not be
	 * null.
	 */
	private void processReopenIndi(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF(m_command);
		os.writeInt(m_parameters.length);
		for (int i = 0; i < m_parameters.length; i++) {
			os.writeUTF(m_parameters[i]);
		}
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
	}

	private void getConnectedUsers(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF("GET_CONNECTED_USERS");
		String users = is.readUTF();
		String arr[] = users.split("\\Q\u25ba\\E");
		ArrayList<String> list = new ArrayList<String>();
		list.addAll(Arrays.asList(arr));
		m_result = list;
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
	}

	/**
	 * Only the keys of the result map carry data; every value is "". A result reported twice
	 * collapses into one entry.
	 */
	private void searchPolicies(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF("CMD_SEARCH_POLICIES");
		if (m_action == null) {
			os.writeUTF("");
		} else {
			os.writeUTF(m_action);
		}
		if (m_parameters == null || m_parameters.length == 0) {
			os.writeInt(0);
		} else {
			os.writeInt(m_parameters.length);
			for (int i = 0; i < m_parameters.length; i++) {
				os.writeUTF(m_parameters[i]);
			}
		}
		int size = is.readInt();
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < size; i++) {
			String result = is.readUTF();
			map.put(result, "");
		}
		m_result = map;
		String status = is.readUTF();
		if ("T".equals(status)) {
			isOKFinished = true;
		} else {
			isOKFinished = false;
		}
	}

	/**
	 * Writes the command name, the action, then a count followed by every parameter.
	 */
	private void processOwnDisown(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		os.writeInt(m_parameters.length);
		for (int i = 0; i < m_parameters.length; i++) {
			os.writeUTF(m_parameters[i]);
		}
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}

	}

	/**
	 * Parameter 0 is the local file to upload, and parameter 1 is sent before the file's bytes.
	 * The result is the action string.
	 */
	private void putFileSlave(SDataInputStream is, SDataOutputStream os) throws IOException, FileNotFoundException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		os.writeUTF(m_parameters[1]);
		FileInputStream fis = new FileInputStream(m_parameters[0]);
		os.writeFile(fis);
		fis.close();
		m_result = m_action;
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
	}

	/**
	 * Temporarily points the command, action and parameters at the node-group file so requestFile
	 * can be reused, then restores the command name so the refresh job sees REFRESH_NODEGROUPS.
	 * The action and parameters keep their new values, and success is set whatever requestFile
	 * reported.
	 */
	private void processRefreshNodeGroups(SDataInputStream is, SDataOutputStream os)
			throws IOException, InterruptedException {
		m_command = "GETFILE";
		m_action = null;
		m_parameters = new String[] { "srv/groups/nodeGroups.xml", BMUI.type_file,
				Repository.getUserTmpDirectory() + "/" };
		requestFile(is, os);
		m_command = "REFRESH_NODEGROUPS";
		isOKFinished = true;
	}

	/**
	 * The archive is saved under a name stamped with the current time in milliseconds and unpacked
	 * into the mibs folder of the user directory. The temporary zip is deleted whether or not
	 * unpacking succeeded. The result is a status message rather than data.
	 */
	private void requestMIBS(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF("VALIDATE_CMD");
		os.writeUTF("GET_MIBS");
		String validation = is.readUTF();
		if (validation.equals("T")) {
			os.writeUTF("GET_MIBS");
			String tmpZip = Repository.getUserTmpDirectory() + File.separator + "mibs"
					+ System.currentTimeMillis() + ".zip";
			is.readFile(tmpZip);
			String ok = is.readUTF();
			if (ok.equals("T")) {
				ZIP zip = new ZIP();
				try {
					zip.unzip(tmpZip, Repository.getUserDirectory() + File.separator + "mibs");
					isOKFinished = true;
					m_result = "mibs are loaded";
				} catch (Throwable e) {
					RTLogger.print(1, "", e);
					isOKFinished = false;
					m_result = "Error unpacking mibs";
				}
				File tz = new File(tmpZip);
				try {
					tz.delete();
				} catch (Throwable e) {
				}
			} else {
				isOKFinished = false;
				m_result = "Error getting mibs from the server";
			}
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append("Server does not support this feature. Please upgrade the ");
			sb.append("BOOM");
			sb.append(" Server!");
			m_result = sb.toString();
			isOKFinished = false;
		}
	}

	/**
	 * Once validated, success is set after any status reply, so the status value has no effect on
	 * the outcome.
	 */
	private void processTriggerAgentInventory(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF("VALIDATE_CMD");
		os.writeUTF("TRIGGER_AGENT_INVENTORY_CARD");
		String validation = is.readUTF();
		if (validation.equals("F")) {
			m_result = null;
		} else {
			os.writeUTF("TRIGGER_AGENT_INVENTORY_CARD");
			os.writeUTF(m_action);
			String status = is.readUTF();
			if (status.equals("T")) {

			}
			isOKFinished = true;
		}
	}

	/**
	 * The card is read straight from the stream between the request and the status, so
	 * AgentInventoryCard.read must consume exactly what the server sends. Success is set after any
	 * status reply.
	 */
	private void getAgentInventoryCard(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF("VALIDATE_CMD");
		os.writeUTF("GET_AGENT_INVENTORY_CARD");
		String validation = is.readUTF();
		if (validation.equals("F")) {
			m_result = null;
		} else {
			os.writeUTF("GET_AGENT_INVENTORY_CARD");
			os.writeUTF(m_action);
			AgentInventoryCard aci = new AgentInventoryCard(m_action);
			aci.read(is);
			String status = is.readUTF();
			if (status.equals("T")) {

			}
			m_result = aci;
			isOKFinished = true;
		}
	}

	/**
	 * Parameters 0 and 1 must be decimal longs, or parseLong throws before anything else is sent,
	 * and parameter 2 is sent as a string. The reply is a run of length-prefixed blocks that ends
	 * at a length of 0 or less, followed by the remaining-record count, the minimum time value and
	 * a status string.
	 */
	private void processGetArchived(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF("VALIDATE_CMD");
		os.writeUTF("GET_ARCHIVED");
		String validation = is.readUTF();
		if (validation.equals("F") == false) {
			ArchiveDetails ad = new ArchiveDetails();

			m_result = ad;
			os.writeUTF("GET_ARCHIVED");
			os.writeLong(Long.parseLong(m_parameters[0]));
			os.writeLong(Long.parseLong(m_parameters[1]));
			os.writeUTF(m_parameters[2]);
			int blockSize = -1;
			while ((blockSize = is.readInt()) > 0) {
				byte[] block = new byte[blockSize];
				// readFully waits until the whole block has arrived, so each block can be parsed
				// on its own in memory. Inside a block, every record is preceded by true and the
				// block ends with false.
				is.readFully(block);

				ByteArrayInputStream bis = new ByteArrayInputStream(block);
				SDataInputStream byteIS = new SDataInputStream(bis);
				while (byteIS.readBoolean()) {
					SEventFwd e = new SEventFwd();
					try {
						e.readSv2(byteIS);
					} catch (Throwable e1) {
						RTLogger.print(4,
								"Reading of an archived SEvent failed " + blockSize);
						// One unreadable record aborts the whole exchange. runInUIThread then
						// reports a warning, and the events already collected stay in m_result.
						throw new RuntimeException("Failed");
					}
					ad.m_events.add(e);
				}

			}

			m_result = ad;
			ad.m_restRecords = is.readInt();
			ad.m_minStime = is.readLong();
			is.readUTF();
		} else {
			m_result = null;
		}

	}

	/**
	 * Sends the action after the command name and sets the success flag from the single status
	 * reply.
	 */
	private void processValidate(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		} else {
			isOKFinished = false;
		}
	}

	/**
	 * The first reply becomes the result. Success is set after any status value.
	 */
	private void processCheckUpdate(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		m_result = is.readUTF();
		String status = is.readUTF();
		if (status.equals("T")) {

		}
		isOKFinished = true;
	}

	/**
	 * The update file is written into the directory that holds the plugin file, and resolveInside
	 * rejects names that would leave it. A size of 0 means the server found no file. The final
	 * reply string is consumed in both cases.
	 */
	private void processGUIUpdate(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF(m_command);
		String filename = is.readUTF();
		long size = is.readLong();
		if (size == 0) {
			RTLogger.print(1, "Update failed. File not found on the server.");
			isOKFinished = false;
		} else {
			String name = resolveInside(Repository.m_pluginFile.getParentFile(), filename).getPath();
			is.readFile(name);
			RTLogger.print(1, "Update GUI file stored: " + name);
			isOKFinished = true;
		}
		is.readUTF();
	}

	/**
	 * Both paths are made canonical first, so ".." parts and symbolic links are resolved before
	 * the check. Path.startsWith compares whole name elements, so a base of /t/u admits /t/u/x but
	 * not /t/ux or /t/x, which is what "../x" resolves to. An empty name resolves to the base
	 * directory itself and is accepted.
	 */
	private static File resolveInside(File base, String name) throws IOException {
		File baseDir = base.getCanonicalFile();
		File target = new File(baseDir, name).getCanonicalFile();
		if (!target.toPath().startsWith(baseDir.toPath())) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}

	/**
	 * Writes the command name followed by a count and the IDs, and sets the success flag from the
	 * status reply.
	 */
	private void processDeploymentTrigger(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF(m_command);
		os.writeInt(m_parameters.length);
		for (int i = 0; i < m_parameters.length; i++) {
			os.writeUTF(m_parameters[i]);
		}
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		} else {
			isOKFinished = false;
		}
	}

	/**
	 * Same layout as the trigger request, but success is set after any status reply.
	 */
	private void processDeploymentCancel(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF(m_command);
		os.writeInt(m_parameters.length);
		for (int i = 0; i < m_parameters.length; i++) {
			os.writeUTF(m_parameters[i]);
		}
		String status = is.readUTF();
		if (status.equals("T")) {

		}
		isOKFinished = true;
	}

	/**
	 * Parameter 0 is the local file whose bytes are streamed after the target path, which is sent
	 * as the action. The result is that target path.
	 */
	private void processPutFile(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		FileInputStream fis = new FileInputStream(m_parameters[0]);
		os.writeFile(fis);
		fis.close();
		m_result = m_action;
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
	}

	/**
	 * This handler and the create, rename and folder handlers below share one shape: the command
	 * name, then the action and any extra parameter. When the status is not "T", that status
	 * string becomes the result, so the GUI can show the server's message.
	 */
	private void processDeleteFile(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		} else {
			m_result = status;
		}
	}

	private void processRenameFile(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		os.writeUTF(m_parameters[0]);
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		} else {
			m_result = status;
		}
	}

	private void processCreateFile(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		} else {
			m_result = status;
		}
	}

	private void processDeleteFolder(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		} else {
			m_result = status;
		}
	}

	private void processCreateFolder(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		} else {
			m_result = status;
		}
	}

	/**
	 * Writes the command name, the action, then a count followed by every parameter.
	 */
	private void processUpdateActionTree(SDataInputStream is, SDataOutputStream os)
			throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		os.writeInt(m_parameters.length);
		for (int i = 0; i < m_parameters.length; i++) {
			os.writeUTF(m_parameters[i]);
		}
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		} else {
			m_result = status;
		}
	}

	/**
	 * The reply list becomes the result even when the status is not "T"; only the success flag
	 * depends on the status.
	 */
	private void processGetAnnotation(SDataInputStream is, SDataOutputStream os)
			throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		int expected = is.readInt();
		ArrayList<String> al = new ArrayList<String>();
		for (int i = 0; i < expected; i++) {
			al.add(is.readUTF());
		}
		m_result = al;
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
	}

	/**
	 * The annotation text is parameter 0, sent after the message ID, which travels as the action.
	 */
	private void processPutAnnotation(SDataInputStream is, SDataOutputStream os)
			throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		os.writeUTF(m_parameters[0]);
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
	}

	/**
	 * Each object serializes itself through its own send method after a count. The result is the
	 * word "Success" or "Failed" rather than data.
	 */
	private void processObjects(SDataInputStream is, SDataOutputStream os)
			throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		os.writeInt(m_object.length);
		for (int i = 0; i < m_object.length; i++) {
			m_object[i].send(os);
		}
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
			m_result = "Success";
		} else {
			m_result = "Failed";
		}
	}

	/**
	 * The map of help texts is stored as the result only when the status is "T", so on failure the
	 * result stays null.
	 */
	@SuppressWarnings("unchecked")
	private void getHelps(SDataInputStream is, SDataOutputStream os)
			throws IOException, InterruptedException {
		os.writeUTF(m_command);
		HashMap helps = new HashMap();
		int size = is.readInt();
		for (int i = 0; i < size; i++) {
			String id = is.readUTF();
			String help = is.readUTF();
			if (help.length() == 0) {
				help = "";
			}
			helps.put(id, help);
		}
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
			m_result = helps;
		}
	}

	/**
	 * The help text becomes the result only when the status is "T".
	 */
	private void getHelp(SDataInputStream is, SDataOutputStream os)
			throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		String help = is.readUTF();
		if (help.length() == 0) {
			help = "";
		}
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
			m_result = help;
		}
	}

	/**
	 * Waits one second after sending before reading the reply. An InterruptedException from the
	 * sleep is not caught here and propagates to runInUIThread.
	 */
	private void requestJOB(SDataInputStream is, SDataOutputStream os)
			throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		os.writeInt(m_parameters.length);
		for (int i = 0; i < m_parameters.length; i++) {
			os.writeUTF(m_parameters[i]);
		}
		try {
			Thread.sleep(1000);
		} catch (RuntimeException e) {
		}
		String OK = is.readUTF();
		if (OK.equals("T")) {
			isOKFinished = true;
			RTLogger.print(3, "JOB is done");
		} else {
			RTLogger.print(3, "JOB FAILED");
		}
	}

	/**
	 * Cards are keyed by agent ID, so if the server sends the same ID twice, the later card
	 * replaces the earlier one.
	 */
	private void requestAgentCards(SDataInputStream is, SDataOutputStream os)
			throws IOException, InterruptedException {
		HashMap<String, AgentCard> al = new HashMap<String, AgentCard>();
		os.writeUTF(m_command);
		int size = is.readInt();
		for (int i = 0; i < size; i++) {
			AgentCard ac = new AgentCard();
			ac.read(is);
			al.put(ac.getAgentID(), ac);

			RTLogger.print(6, "AC: " + ac + " " + ac.getMode());
		}
		m_result = al;
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
	}

	/**
	 * The leading long is consumed without being used. The payload goes straight to the
	 * policy-groups file named by PolicyManager, replacing what was there.
	 */
	private void requestPolicies(SDataInputStream is, SDataOutputStream os)
			throws IOException, InterruptedException {
		os.writeUTF(m_command);
		is.readLong();
		File zipFile = new File(PolicyManager.getInstance().getPolicyGroupsFilename());
		is.readFile(zipFile.getCanonicalPath());
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
	}

	/**
	 * Same shape as requestPolicies. PolicyManager.processResult runs only after a "T" status, so
	 * the new file is processed only after a successful download.
	 */
	private void requestAssignments(SDataInputStream is, SDataOutputStream os)
			throws IOException, InterruptedException {
		os.writeUTF(m_command);
		is.readLong();
		File zipFile = new File(PolicyManager.getInstance().getAssignmentGroupsFilename());
		is.readFile(zipFile.getCanonicalPath());
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
			PolicyManager.getInstance().processResult();
		}
	}

	/**
	 * The list of assignments arrives as records, each preceded by true and ended by false. The
	 * list is stored and passed to the repository only after a "T" status.
	 */
	private void requestAllAssignments(SDataInputStream is, SDataOutputStream os)
			throws IOException, InterruptedException {
		os.writeUTF(m_command);
		ArrayList<Assignment> result = new ArrayList<Assignment>();
		int c = 0;
		while (is.readBoolean()) {
			Assignment asn = new Assignment();
			asn.read(is);
			result.add(asn);
			c++;

		}
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
			m_result = result;
			RTLogger.print(5, "Assignments count: " + c);
			Repository.getInstance().getAllAssignments().processResult(result);
		}
	}

	/**
	 * A null action means the repository's actions directory, and a separator is added so later
	 * joins form a path. Existing files in that directory are deleted before download. If the
	 * directory does not exist, listFiles returns null and the resulting exception is logged, not
	 * thrown. Each received file is confined to the directory by resolveInside.
	 */
	private void requestActions(SDataInputStream is, SDataOutputStream os)
			throws IOException, InterruptedException {
		os.writeUTF(m_command);
		if (m_action == null) {
			m_action = Repository.getInstance().getActionsDirectory();
		}

		if (m_action.endsWith(File.separator) == false) {
			m_action = m_action + File.separator;
		}

		try {
			File tempDir = new File(m_action);
			File[] files = tempDir.listFiles();
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		} catch (Throwable e) {
			RTLogger.print(2, "Can't clean up dir " + m_action);
		}
		int filesCount = is.readInt();
		for (int j = 0; j < filesCount; j++) {
			String filename = is.readUTF();
			long size = is.readLong();
			if (size > 0) {
				File file = resolveInside(new File(m_action), filename);
				is.readFile(file.getCanonicalPath());
			}
		}
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
	}

	public int processServerQuestion(String str, SDataOutputStream os, SDataInputStream is)
			throws IOException, ConnectionException {
		if (str.equalsIgnoreCase("login")) {
			os.writeUTF(Repository.m_user + "\u25ba" + Repository.m_sessionUUID);

			str = is.readUTF();
			if (str.equalsIgnoreCase("password") == false) {
				throw new ConnectionException("login name unknown");
			}

			os.writeUTF(Repository.m_pass);
			str = is.readUTF();
			if (str.equals("OK") == false) {
				throw new ConnectionException(str);
			}
		} else if (str.equalsIgnoreCase("valid")) {
			RTLogger.print(2, "Login is still valid");
		}
		return 0;
	}

	@Override
	public boolean isFinished() {
		return isFinished;
	}

	public boolean isSuccess() {
		return isOKFinished;
	}

	/**
	 * The type of the result depends on which handler ran.
	 */
	public Object getResultObject() {
		return m_result;
	}

	/**
	 * Parameters come in type-and-name pairs, so their count must be even; an odd count makes the
	 * loop index past the end and throw. The first reply becomes the result, and the second is the
	 * status.
	 */
	private void deploy(SDataInputStream is, SDataOutputStream os)
			throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		int size = m_parameters.length / 2; // 2 parameters per object (type and name)
		RTLogger.print(5, "sizeofdeploy=" + size);
		os.writeInt(size);
		for (int i = 0; i < m_parameters.length; i = i + 2) {
			String objectType = m_parameters[i];
			String objectName = m_parameters[i + 1];
			os.writeUTF(objectType);
			os.writeUTF(objectName);
		}

		m_result = is.readUTF();
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		} else {
			isOKFinished = false;
		}
	}

	// sends the IDs in comma separated chunks of at most 10000
	private void acknmsg(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		// Each chunk is a separate request with its own reply, and every ID is followed by a
		// comma, including the last one. For example, 25000 IDs go out as chunks of 10000, 10000
		// and 5000. Sending stops at the first chunk whose status is not "T", and the result holds
		// the last reply. An empty parameter array sends nothing.
		int i = 0;
		int max = 10000;
		while (i < this.m_parameters.length) {
			os.writeUTF(m_command);
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < max; j++) {
				if (i < this.m_parameters.length) {
					sb.append(m_parameters[i]);
					i++;
					sb.append(',');
				} else {
					break;
				}
			}
			os.writeUTF(sb.toString());

			m_result = is.readUTF();
			String status = is.readUTF();
			if (status.equals("T")) {
				isOKFinished = true;
			} else {
				isOKFinished = false;
				break;
			}
		}

	}

	/**
	 * The server filename may include folders; it is split at the last '/' and a leading '/' is
	 * dropped. For example, "a/b/c.xml" with dir "/tmp" becomes the folder /tmp/a/b and the file
	 * c.xml, both confined by resolveInside. A negative size means the server has no file and
	 * nothing is read, and a size of 0 leaves an empty file.
	 */
	private void requestFile(SDataInputStream is, SDataOutputStream os)
			throws IOException, InterruptedException {
		String objectName = m_parameters[0];
		String objectType = m_parameters[1]; // object type
		String dir = m_parameters[2]; // target directory
		os.writeUTF(m_command);
		os.writeUTF(objectName);
		os.writeUTF(objectType);
		String filename = is.readUTF();
		long size = is.readLong();
		File wFile = null;
		if (size >= 0) {
			RTLogger.print(5, "F: " + filename + " size=" + size);
			String addDir = "";
			if (filename.indexOf('/') != -1) {
				addDir = filename.substring(0, filename.lastIndexOf('/'));
				filename = filename.substring(filename.lastIndexOf('/') + 1);
				if (addDir.startsWith("/")) {
					addDir = addDir.substring(1);
				}
			}
			if (dir.endsWith("/") == false && dir.endsWith("\\") == false) {
				dir = dir + "/";
			}
			File dirF = resolveInside(new File(dir), addDir);
			if (dirF.exists() == false) {
				dirF.mkdirs();
			}
			wFile = resolveInside(dirF, filename);
			if (size > 0) {
				is.readFile(wFile.getCanonicalPath());
			} else {
				wFile.delete();
				wFile.createNewFile();
			}

		} else {
			RTLogger.print(5,
					"Requested file not found. Object name: " + objectName + " type=" + objectType);
		}
		// The result and flag are set only after a "T" status. A missing file still gives the null
		// File as the result, with the flag false.
		String status = is.readUTF();
		if (status.equals("T")) {
			if (size < 0) {
				isOKFinished = false; // no file on the server
			} else {
				isOKFinished = true;
			}
			m_result = wFile;
		}
	}

	/**
	 * Same as requestFile, except the slave server is parameter 2 and is sent after the type, and
	 * the target directory moves to parameter 3.
	 */
	private void requestFileSlave(SDataInputStream is, SDataOutputStream os)
			throws IOException, InterruptedException {
		String objectName = m_parameters[0];
		String objectType = m_parameters[1]; // object type
		String slaveServer = m_parameters[2];
		String dir = m_parameters[3]; // target directory
		os.writeUTF(m_command);
		os.writeUTF(objectName);
		os.writeUTF(objectType);
		os.writeUTF(slaveServer);
		String filename = is.readUTF();
		long size = is.readLong();
		File wFile = null;
		if (size >= 0) {
			RTLogger.print(5, "F: " + filename + " size=" + size);
			String addDir = "";
			if (filename.indexOf('/') != -1) {
				addDir = filename.substring(0, filename.lastIndexOf('/'));
				filename = filename.substring(filename.lastIndexOf('/') + 1);
				if (addDir.startsWith("/")) {
					addDir = addDir.substring(1);
				}
			}
			if (dir.endsWith("/") == false && dir.endsWith("\\") == false) {
				dir = dir + "/";
			}
			File dirF = resolveInside(new File(dir), addDir);
			if (dirF.exists() == false) {
				dirF.mkdirs();
			}
			wFile = resolveInside(dirF, filename);
			if (size > 0) {
				is.readFile(wFile.getCanonicalPath());
			} else {
				wFile.delete();
				wFile.createNewFile();
			}

		} else {
			RTLogger.print(5,
					"Requested file not found. Object name: " + objectName + " type=" + objectType);
		}
		String status = is.readUTF();
		if (status.equals("T")) {
			if (size < 0) {
				isOKFinished = false; // no file on the server
			} else {
				isOKFinished = true;
			}
			m_result = wFile;
		}
	}

	/**
	 * Versions are sorted with VersionComparator before being stored. With a "T" status, an empty
	 * list is still stored as the result, but the flag stays false.
	 */
	@SuppressWarnings("unchecked")
	protected void getVersions(SDataInputStream is, SDataOutputStream os)
			throws IOException, InterruptedException {
		String objectName = m_parameters[0];
		String objectType = m_parameters[1]; // object type
		os.writeUTF(m_command);
		os.writeUTF(objectName);
		os.writeUTF(objectType);

		int size = is.readInt();

		ArrayList<String> versions = new ArrayList<String>();
		for (int i = 0; i < size; i++) {
			versions.add(is.readUTF());
		}
		Collections.sort(versions, new VersionComparator());
		String status = is.readUTF();
		if (status.equals("T")) {
			if (size == 0) {
				isOKFinished = false; // no versions on the server
			} else {
				isOKFinished = true;
			}
			m_result = versions;
		}
	}

	/**
	 * Parameters are the object name, the type, the local file path and the tree path. Only the
	 * file's base name and its length are sent before the bytes. The input stream is closed in the
	 * inner finally even if writing fails, and a RuntimeException is rethrown unchanged.
	 */
	private void pushFile(SDataInputStream is, SDataOutputStream os)
			throws IOException, InterruptedException {
		try {
			String objectName = m_parameters[0];
			String objectType = m_parameters[1]; // object type
			String file = m_parameters[2];
			String treePath = m_parameters[3];
			os.writeUTF(m_command);
			os.writeUTF(objectName);
			os.writeUTF(objectType);
			File f = new File(file);
			long size = f.length();
			os.writeUTF(f.getName());
			os.writeUTF(treePath);
			os.writeLong(size);
			@SuppressWarnings("resource")
			FileInputStream fis = new FileInputStream(f);
			try {
				os.writeFile(fis);
				m_result = is.readUTF();
				String status = is.readUTF();
				if (status.equals("T")) {
					isOKFinished = true;
				} else {
					isOKFinished = false;
				}
			} finally {
				try {
					fis.close();
				} catch (Throwable e) {
				}
			}
		} catch (RuntimeException e) {
			throw e;
		}
	}

	/**
	 * Sends parameters 0 to 2 in order. The first reply becomes the result, and the second is the
	 * status.
	 */
	private void policyTreeUpdate(SDataInputStream is, SDataOutputStream os)
			throws IOException, InterruptedException {
		String treePath = m_parameters[0];
		String newElement = m_parameters[1];
		String action = m_parameters[2];
		os.writeUTF(m_command);
		os.writeUTF(treePath);
		os.writeUTF(newElement);
		os.writeUTF(action);

		m_result = is.readUTF();
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
	}

	/**
	 * Parameters form groups of four, so their count must be a multiple of 4. For example, 8
	 * parameters are sent as a count of 2 followed by two groups; with any other count, the loop
	 * indexes past the end and throws.
	 */
	private void assignmentTreeUpdate(SDataInputStream is, SDataOutputStream os)
			throws IOException, InterruptedException {
		os.writeUTF(m_command);
		int size = m_parameters.length;
		os.writeInt(size / 4);
		for (int i = 0; i < size; i = i + 4) {
			String treePath = m_parameters[i];
			String newElement = m_parameters[i + 1];
			String action = m_parameters[i + 2];
			String type = m_parameters[i + 3];
			os.writeUTF(treePath);
			os.writeUTF(newElement);
			os.writeUTF(action);
			os.writeUTF(type);
		}
		m_result = is.readUTF();
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
	}

	/**
	 * Parameters form triples of name, type and filename, so their count must be a multiple of 3.
	 * For example, 6 parameters are sent as a count of 2.
	 */
	private void deleteFile(SDataInputStream is, SDataOutputStream os)
			throws IOException, InterruptedException {
		os.writeUTF(m_command);
		int size = m_parameters.length;
		os.writeInt(size / 3);
		for (int i = 0; i < size; i = i + 3) {
			String name = m_parameters[i];
			String type = m_parameters[i + 1]; // object type
			String filename = m_parameters[i + 2];
			os.writeUTF(name);
			os.writeUTF(type);
			os.writeUTF(filename);
		}
		m_result = is.readUTF();
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
	}

	/**
	 * Only the first entry of m_object is sent, after the action.
	 */
	private void updateAction(SDataInputStream is, SDataOutputStream os)
			throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		m_object[0].send(os);

		m_result = is.readUTF();
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
	}

	/**
	 * The IDs arrive as strings, each preceded by true and ended by false. They are passed to
	 * checkAcknIDs whatever the status reply says.
	 */
	private void getAcknIDs(SDataInputStream is, SDataOutputStream os)
			throws IOException, InterruptedException {
		os.writeUTF(m_command);
		List<String> ids = new LinkedList<String>();
		while (is.readBoolean()) {
			String ID = is.readUTF();
			ids.add(ID);
		}
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
		Repository.getEventStorageSubmit().checkAcknIDs(ids);
	}

	/**
	 * The IDs arrive as one comma-separated string; an empty reply yields a single empty ID. The
	 * list is passed to checkAcknIDs whatever the status is.
	 */
	private void getAcknIDsA(SDataInputStream is, SDataOutputStream os)
			throws IOException, InterruptedException {
		os.writeUTF(m_command);
		String allIDs_separatedByComma = is.readUTF();
		String[] ids = allIDs_separatedByComma.split(",");

		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
		List<String> al = Arrays.asList(ids);

		Repository.getEventStorageSubmit().checkAcknIDs(al);
	}

	/**
	 * The user count from the server also sets the starting capacity of the list, and every user
	 * is logged at level 5.
	 */
	private void getUsers(SDataInputStream is, SDataOutputStream os)
			throws IOException, InterruptedException {
		os.writeUTF(m_command);
		int size = is.readInt();
		List<User> al = new ArrayList<User>(size);
		for (int i = 0; i < size; i++) {
			User u = new User();
			u.read(is);
			al.add(u);

			RTLogger.print(5, "User: " + u);
		}

		m_result = al;
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
	}

	/**
	 * Same shape as getUsers, but every role starts from UserRole.createNewRole() before it reads
	 * itself from the stream.
	 */
	private void getUserRoles(SDataInputStream is, SDataOutputStream os)
			throws IOException, InterruptedException {
		os.writeUTF(m_command);
		int size = is.readInt();
		List<UserRole> al = new ArrayList<UserRole>(size);
		for (int i = 0; i < size; i++) {
			UserRole u = UserRole.createNewRole();
			u.read(is);
			al.add(u);
			RTLogger.print(5, "UserRole: " + u);
		}

		m_result = al;
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
	}

	/**
	 * Same shape as getUsers, but each item starts with its own empty map before it reads itself
	 * from the stream.
	 */
	private void getUItems(SDataInputStream is, SDataOutputStream os)
			throws IOException, InterruptedException {
		os.writeUTF(m_command);
		int size = is.readInt();
		List<UItem> al = new ArrayList<UItem>(size);
		for (int i = 0; i < size; i++) {
			UItem u = new UItem(new HashMap<String, String>());
			u.read(is);
			al.add(u);

			RTLogger.print(5, "UItem: " + u);
		}

		m_result = al;
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
	}

	/**
	 * With a first reply of "T", the result is whatever UserRole.read returns. Otherwise the
	 * result is that reply string. A second status reply then sets the success flag.
	 */
	private void getUserRole(SDataInputStream is, SDataOutputStream os)
			throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_parameters[0]);
		String isOK = is.readUTF();
		if (isOK.equals("T")) {
			UserRole urole = UserRole.createNewRole();
			m_result = urole.read(is);
		} else {
			m_result = isOK;
		}

		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
	}

	/**
	 * Each zip entry is written beside the archive, and resolveInside rejects entry names that
	 * would escape the archive's folder. An IOException anywhere stops extraction and is logged.
	 */
	@SuppressWarnings("unused")
	private void extractZip(File zipFile) {
		try {
			ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
			ZipEntry entry = null;
			while ((entry = in.getNextEntry()) != null) {
				File nf = resolveInside(zipFile.getAbsoluteFile().getParentFile(), entry.getName());
				OutputStream out = new FileOutputStream(nf);
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				out.close();
			}
			in.close();
		} catch (IOException e) {
			RTLogger.print(3, "", e);
		}
	}

	/**
	 * The count is read before the local cache is cleared. A null action means the user's policies
	 * directory, which is created if missing. Every cached file with the forward-policy extension
	 * is deleted, then each received file is written inside that directory. Entries with size 0
	 * are skipped.
	 */
	private void processGetForwardPolicies(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF(m_command);
		int size = is.readInt();
		if (m_action == null) {
			m_action = Repository.getUserPoliciesDirectory();
		}
		File ldir = new File(m_action);
		if (ldir.exists() == false) {
			ldir.mkdirs();
		}
		File[] fpList = ldir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(BMUI.file_extension_fwd);
			}

		});

		for (int i = 0; i < fpList.length; i++) {
			File oldCached = fpList[i];
			oldCached.delete();
		}
		for (int i = 0; i < size; i++) {
			String filename = is.readUTF();
			long filesize = is.readLong();
			if (filesize > 0) {
				File fwdFile = resolveInside(new File(m_action), filename);
				is.readFile(fwdFile.getCanonicalPath());
			}

		}
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
	}

	/**
	 * A null action means the user's policies directory. The filter file is written there only
	 * when its size is positive, and its joined path becomes the result after a "T" status.
	 */
	private void processGetForwardFilters(SDataInputStream is, SDataOutputStream os) throws IOException {
		if (m_action == null) {
			m_action = Repository.getUserPoliciesDirectory();
		}
		os.writeUTF(m_command);
		String filename = is.readUTF();
		long size = is.readLong();
		String target = resolveInside(new File(m_action), filename).getPath();
		if (size > 0) {
			is.readFile(target);
		}
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
			m_result = m_action + File.separator + filename;
		}
	}

	/**
	 * The action here is the path of the local file whose bytes are uploaded.
	 */
	private void processPutForwardFilters(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF(m_command);
		@SuppressWarnings("resource")
		FileInputStream fis = new FileInputStream(m_action);
		os.writeFile(fis);
		fis.close();
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}

	}

	/**
	 * The policy name travels as the action, and parameter 0 names the local file whose contents
	 * are uploaded.
	 */
	private void processUpdateForwardPolicies(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		@SuppressWarnings("resource")
		FileInputStream fis = new FileInputStream(m_parameters[0]);
		os.writeFile(fis);
		fis.close();
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
	}

	private void processDeleteForwardPolicies(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}

	}

	/**
	 * The flag was stored as the string "true" or "false" and goes back over the wire as a
	 * boolean.
	 */
	private void processActivateForwardPolicy(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		os.writeBoolean(Boolean.parseBoolean(m_parameters[0]));
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
	}

	/**
	 * Joins the command, the action if present, and every parameter with single spaces, so events
	 * and objects do not appear.
	 */
	@Override
	public String toString() {
		StringBuilder res = new StringBuilder();
		res.append(m_command);
		if (m_action != null) {
			res.append(" ").append(m_action);
		}
		if (m_parameters != null) {
			for (int i = 0; i < m_parameters.length; i++) {
				res.append(" ").append(m_parameters[i]);
			}
		}
		return res.toString();
	}

	/**
	 * Compares the command, the action and the parameters. m_object and m_events are not compared.
	 * Identical array references are equal; otherwise both arrays must be non-null and of the same
	 * length, and only arrays under 10 entries are compared element by element. For example, two
	 * separate 12-entry arrays with the same contents are not equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ServerClient) {
			ServerClient sc = (ServerClient) obj;
			if ((m_command == sc.m_command || m_command != null && m_command.equals(sc.m_command))
					&& (m_action == sc.m_action || m_action != null && m_action.equals(sc.m_action))) {
				if (m_parameters == sc.m_parameters) {
					return true;
				} else {
					if (m_parameters != null && sc.m_parameters != null) {
						if (m_parameters.length == sc.m_parameters.length) {
							if (m_parameters.length < 10) {
								for (int i = 0; i < m_parameters.length; i++) {
									if (m_parameters[i] == sc.m_parameters[i] ||
											m_parameters[i] != null && m_parameters[i].equals(sc.m_parameters[i])) {
										// still the same
									} else {
										return false;
									}
								}
								return true;
							}
						}
					}
					return false;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Uses only the command, so objects that equals() treats as equal, which must share a command,
	 * also share a hash.
	 */
	@Override
	public int hashCode() {
		return m_command == null ? 0 : m_command.hashCode();
	}

}
