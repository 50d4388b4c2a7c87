/*
 * Sends commands to a remote server described by a SlaveServerCard and turns each reply into a
 * result object and a success flag. runSync opens a fresh socket per command, answers the server's
 * first question through processServerQuestion, then calls runCommand. runCommand maps m_command
 * to an integer code through CMDS.m_acceptable and dispatches to one handler; most handlers write
 * the command name and arguments, read the reply, and set m_result and isOKFinished, often after a
 * trailing "T" status string. Callers either block with run(...) or start a thread with start(...)
 * and poll isFinished, isSuccess and getResultObject. openSocket with runBatch keeps one login
 * open in m_sock, m_is and m_os and reconnects once when that socket is gone.
 */
package com.britevio.server;

import com.britevio.ctrl.sc.in.ScGetAgentOutagePolicy;
import com.britevio.ctrl.sc.in.ScGetAgentServerPolicies;
import com.britevio.ctrl.sc.in.ScGetExtendedServerPolicies;
import com.britevio.ctrl.sc.in.ScGetExtendedServerPolicy;
import com.britevio.ctrl.sc.in.ScGetModifyServerPolicies;
import com.britevio.ctrl.sc.in.ScGetModifyServerPolicy;
import com.britevio.ctrl.sc.in.ScGetServerPolicies;
import com.britevio.ctrl.sc.in.ScGetServerPolicy;
import com.britevio.ctrl.sc.in.ScGetSlaves;
import com.britevio.log.RTLogger;
import com.britevio.shared.AgentInventoryCard;
import com.britevio.shared.Annotation;
import com.britevio.shared.Assignment;
import com.britevio.shared.BM;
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
import com.britevio.shared.utils.HashMapMap;
import com.britevio.shared.utils.VersionComparator;
import com.dalsano.SocketUtils;
import com.dalsano.TlsUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * All fields below hold the arguments and outcome of one command at a time, so two commands
 * running at once on the same instance would overwrite each other's arguments, result and flags.
 */
public class ServerClient extends Thread {

	/**
	 * Primary argument; many handlers write it right after the command name, and the policy
	 * command objects in runCommand receive it as well.
	 */
	protected String m_action = null;
	/**
	 * Positional arguments whose layout depends on the handler, for example type/name pairs for
	 * deploy or groups of four for assignmentTreeUpdateWithType; handlers that index it assume it
	 * is non-null and long enough.
	 */
	protected String[] m_parameters = null;
	/**
	 * Key into CMDS.m_acceptable; code 71 in runCommand replaces it with "GET_ACKN_IDSA", and the
	 * replaced name stays on the instance.
	 */
	public String m_command = null;
	/**
	 * Reply payload whose type depends on the handler (String, List, Map, File, ArchiveDetails or
	 * a policy command object); runSync also stores an exception message here, and an offline
	 * "ACTION" stores the offline text.
	 */
	protected Object m_result = null;
	/**
	 * Volatile because threads started through start(...) set it while other threads poll
	 * isFinished().
	 */
	protected volatile boolean isFinished = false;
	/**
	 * Reset to false by each run(...), start(...) and runBatch call; handlers set it true on
	 * success, and runSync's catch sets it back to false.
	 */
	protected boolean isOKFinished = false;
	/**
	 * Payload for processObjects, which sends every element, and updateAction, which sends only
	 * the first; run(...) with parameters does not clear it.
	 */
	protected IODataStream[] m_object = null;

	protected String m_hostname = null;
	protected String m_user = null;
	protected String m_passEncrypted = null;

	/**
	 * Events sent by processUpdateIndications; filled only by start(String, String, SEvent[]).
	 */
	protected SEvent[] m_events = null;

	/**
	 * Left null by the protected constructor, so openSocket, runSync and run(), which all
	 * dereference it, need an instance built from a card.
	 */
	protected SlaveServerCard m_ssc = null;
    
    protected int m_port = BM.CLIENT_PORT;
    
    /**
     * Persistent connection used by openSocket and runBatch; runSync works on its own local socket
     * and never touches these three fields.
     */
    protected Socket m_sock;
    protected SDataInputStream m_is;
    protected SDataOutputStream m_os;

	public ServerClient(SlaveServerCard ssc)
	{
		// The delegation must come first in a constructor, so the card is stored only after the
		// connection details have been copied out of it.
		this(ssc.getHostName(), ssc.getPort(), ssc.getUser(), ssc.getPasswordEncrypted());
		m_ssc = ssc;
	}

	/**
	 * Builds an instance without a card; the shown code uses it only in checkConnection, whose
	 * path never reads m_ssc.
	 */
	protected ServerClient(String hostname, int port, String user, String passEncrypted) {
		m_hostname = hostname;
		m_port = port;
		m_user = user;
		m_passEncrypted = passEncrypted;
	}

	/**
	 * Connects, optionally upgrades to TLS, and logs in, storing the result in m_sock, m_is and
	 * m_os; on any failure the socket is closed and an exception is thrown.
	 */
	protected void openSocket() throws Exception {
		m_sock = null;
		m_sock = SocketUtils.getNewSocket(120000);

		// Socket.connect with a timeout aborts after 10000 ms, that is 10 seconds, if the server
		// does not accept.
		m_sock.connect(new InetSocketAddress(m_hostname, m_port), 10000);
		m_is = new SDataInputStream(m_sock.getInputStream());
		// The writer starts with the protocol version the card recorded earlier for this server.
		m_os = new SDataOutputStream(m_sock.getOutputStream(), m_ssc.getDetectedServerProtocolVersion());

		// On the TLS path the card's detected version is set to 1, while the upgraded writer below
		// takes its version from the plaintext writer through getVersion rather than from the
		// card.
		if(m_ssc.isTLS()) {
			m_ssc.setDetectedServerProtocolVersion(1);

			// announce the TLS upgrade to the server
			m_os.writeUTF("+");
			// Flushing puts the marker on the wire before the handshake begins on the same socket;
			// a buffered marker would not reach the server before the handshake starts.
			m_os.flush();
			m_sock = TlsUtils.upgradeClientSocket(m_sock, ServerEngine.getInstance().getCertificateManager());
			// The old streams wrap the plaintext socket, so both are rebuilt over the socket
			// returned by the upgrade.
			m_is = new SDataInputStream(m_sock.getInputStream());
			m_os = new SDataOutputStream(m_sock.getOutputStream(), m_os.getVersion());
		}

		// Starting at -1 means that if readUTF or processServerQuestion throws, the finally block
		// still sees a non-zero value and closes the socket.
		int res = -1;
		try {
			String str = m_is.readUTF();
			res = processServerQuestion(str, m_os, m_is);
		}
		finally {
			// The connection survives only when the login answer produced 0; an exception or the
			// "valid" answer (7) closes it here.
			if (res != 0) {
				SocketUtils.closeSocket(m_sock, m_os, m_is);
			}
		}

		// Reached without an exception only when processServerQuestion returned 7, the "valid"
		// case, which is treated as a failed login on this path.
		if (res != 0) {
			throw new RuntimeException("login failed");
		}
	}

	/**
	 * Runs m_command over the persistent connection and returns m_result, which may be null;
	 * isFinished is set in the finally block whatever happens.
	 */
	protected Object runBatch() {
		m_result = null;
		isOKFinished = false;
		isFinished = false;
		
		try {
			runCommand(m_is, m_os);
		}
		catch(Throwable e) {
			// Only a missing or closed socket triggers a reconnect and a single retry; any other
			// error, and a failure of the retry itself, is logged and leaves isOKFinished false.
			if(m_sock == null || m_sock.isClosed()) {
				try {
					openSocket();
					runCommand(m_is, m_os);
				}
				catch(Throwable ee) {
					RTLogger.print(1, "error processing "+m_command+" " + ee.getMessage());
					RTLogger.print(2, "", ee);
				}
			}
			else {
				RTLogger.print(1, "error processing "+m_command+" " + e.getMessage());
				RTLogger.print(2, "", e);
			}
		}
		finally {
			isFinished = true;
		}

		return m_result;
	}

	/**
	 * Blocking call that returns runSync's success flag; the result is then available from
	 * getResultObject.
	 */
	public boolean run(String command, String action, String[] parameters) {
		m_command = command;
		m_action = action;
		m_parameters = parameters;
		isOKFinished = false;
		return runSync();
	}

	/**
	 * Same as the String variant, but supplies the IODataStream payload used by processObjects and
	 * updateAction.
	 */
	public boolean run(String command, String action, IODataStream[] objects) {
		m_command = command;
		m_action = action;
		m_object = objects;
		isOKFinished = false;
		return runSync();
	}

	/**
	 * Thread.start can be called only once per Thread object, so each instance can run at most one
	 * command asynchronously; a second start throws IllegalThreadStateException.
	 */
	public void start(String command, String action, String[] parameters) {
		setName("SC " + command);
		m_command = command;
		m_action = action;
		m_parameters = parameters;
		isOKFinished = false;
		start();
	}

	public void start(String command, String action, IODataStream[] objects) {
		setName("SC " + command);
		m_command = command;
		m_action = action;
		m_object = objects;
		isOKFinished = false;
		start();
	}

	/**
	 * Supplies the events consumed by processUpdateIndications.
	 */
	public void start(String command, String action, SEvent[] objects) {
		setName("SC " + command);
		m_command = command;
		m_action = action;
		m_events = objects;
		isOKFinished = false;
		start();
	}

	@Override
	public void run() {
		try {
			setName("SC" + m_hostname);
			if (!runSync()) {
				// A failed command is handed back to the card together with this instance, which
				// still holds the command, arguments and m_result.
				m_ssc.handleFailedCommand(this);
			}
		}
		finally {
			// Set in finally so that pollers still see completion if handleFailedCommand throws.
			isFinished = true;
		}
	}

	/**
	 * Tests credentials by logging in and returns null on success or an error text on failure.
	 */
	public static String checkConnection(String hostname, int port, String user, String passEncrypted) {
        String error = null;
        
        ServerClient sc = new ServerClient(hostname, port, user, passEncrypted);
        Socket sock = null;
        SDataInputStream is = null;
        SDataOutputStream os = null;
        
        try {
        	sock = SocketUtils.getNewSocket(30000);

            InetSocketAddress srvAddr = new InetSocketAddress(hostname, port);
            // Gives up if the connection is not accepted within 10000 ms.
            sock.connect(srvAddr, 10000);  
            is = new SDataInputStream(sock.getInputStream());
            // The writer is created with the version the input stream reports before anything has
            // been read, and is resynchronised once the first string arrives.
            os = new SDataOutputStream(sock.getOutputStream(),  is.getLastProtocolVersion());
        
            String str = is.readUTF();
            // After the server's first string is read, the writer switches to the protocol version
            // the input stream reports for that string.
            os.setVersion(is.getLastProtocolVersion());
            // Starting at 0 means a rejected login, which throws before res is assigned, still
            // leads to EXIT being written; a "valid" answer gives 7, so no EXIT is sent while
            // error stays null and the method returns null.
            int res = 0;
            
            try {
            	res = sc.processServerQuestion(str, os, is);
            }
            catch(RuntimeException e) {
            	error = e.getMessage();
            }
            
            if (res == 0) {
                os.writeUTF("EXIT");
            }
        } catch (UnknownHostException e) {
            error = "UnknownHost: " + hostname;
        } catch (IOException e) {
            error = "IOError: " + e.getMessage();
        }
        finally {
            SocketUtils.closeSocket(sock, os, is);
        }

        return error;
	}

	/**
	 * Core per-command path: checks that the server is online, opens a new connection, logs in,
	 * runs the command, sends EXIT and closes, returning isOKFinished.
	 */
	private boolean runSync() {

		// A server marked offline discards the command without connecting; the return value is the
		// flag the caller has just reset to false.
		if (!m_ssc.getSlaveServerClient().isOnline()) {
			String msg = "Slave server \"" + m_hostname + "\" is offline. Discarded cmd: " + m_command;
			if ("ACTION".equals(m_command)) {
				m_result = "Slave server \"" + m_hostname  + "\" is offline.";
			}
			RTLogger.print(3, msg);
			isFinished = true;
			return isOKFinished;
		}
		long startCommand = 0;
		Socket sock = null;
		SDataInputStream is = null;
		SDataOutputStream os = null;
		try {
			
			// Each synchronous command gets a fresh connection, closed in the finally block below.
			sock = SocketUtils.getNewSocket(60000);
			sock.connect(new InetSocketAddress(m_hostname, m_port), 10000);
            is = new SDataInputStream(sock.getInputStream());
            os = new SDataOutputStream(sock.getOutputStream(), m_ssc.getDetectedServerProtocolVersion());
            
            // setSoTimeout makes reads fail after 10000 ms during login; after a successful login
            // the limit is raised to 60000 ms for the command itself.
            sock.setSoTimeout(10000);
            
            String str = is.readUTF();
            os.setVersion(is.getLastProtocolVersion());

            int res = processServerQuestion(str, os, is);
            if (res == 0) {
                sock.setSoTimeout(60000);
                startCommand = System.currentTimeMillis();
                runCommand(is, os);        
                
                // EXIT is written only after the handler returned normally; an exception in the
                // handler skips it and falls into the catch.
                os.writeUTF("EXIT");
            } else {
                // Any non-zero login answer, such as 7 for "valid", skips the command entirely.
                isOKFinished  = false;
            }
		}
		catch(Throwable e) {
			// Every failure, including the RuntimeException carrying the server's login refusal,
			// ends up here and replaces m_result with the exception message.
			isOKFinished  = false;
			m_result = e.getMessage();
			RTLogger.print(3, "", e);
		}
		finally {
			isFinished = true;
            // The logged pt is the time in ms from the start of runCommand through EXIT; it stays
            // 0 when the command never started.
            long delta = 0;
            if (startCommand  > 0)
            {
            	delta = System.currentTimeMillis() - startCommand;
            }
			RTLogger.print(3, m_command + " is finished. pt="+delta);
	
	        SocketUtils.closeSocket(sock, os, is);
		}
		return isOKFinished;
	}

	/**
	 * Resolves m_command to its numeric code and calls one handler; a name missing from the map
	 * becomes -1 and falls into the default branch.
	 */
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		RTLogger.print(4, m_command + " is started");

		Integer codeI = CMDS.m_acceptable.get(m_command);
		int code = -1;
		if(codeI != null)
			code = codeI.intValue();
		
		boolean processed = true;
		switch(code) {
		case 27:
	        	requestPolicies(is, os);	             
			break;
		case 35:
			requestFile(is, os);
			break;
		case 36:
			requestFileSlave(is, os);
			break;
		case 30:
		case 204:
			pushFile(is, os);
			break;
		case 32:
			policyTreeUpdate(is, os);
			break;
		case 31:
			deleteFile(is, os);
			break;
		case 34:
			assignmentTreeUpdateWithType(is, os);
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
		case 67:
		case 118:
			processDeleteFile(is, os);
			break;
		case 68:
			processCreateFile(is, os);
			break;
		case 69:
			processCreateFolder(is, os);
			break;
		case 66:
			processRenameFile(is, os);
			break;
		case 70:
			processRenameFile(is, os);
			break;
		case 58:
			updateAction(is, os);
			break;
		case 59:
			processUpdateActionTree(is, os);
			break;
		case 73:
			getAcknIDs(is, os);
			break;
		case 77:
			processGetHelp(is, os);
			break;

		case 76:
			getHelps(is, os);
			break;
		case 74:
			getAcknIDsA(is, os);
			break;
		case 78:
			getVersions(is, os);
			break;
		case 71:
			// The command name is replaced before the handler writes it, so the server receives
			// "GET_ACKN_IDSA" instead of the name that selected this code.
			m_command = "GET_ACKN_IDSA";
			getAcknIDsA(is, os);
			break;

		case 65:
			processPutFile(is, os);
			break;

		case 128:
		case 129:
			getDirHash(is, os);
			break;
		case 56:
            processGetAssigned(is, os);
			break;
		case 89:
			processGetAnnotation(is, os);
			break;
		case 90:
			processPutAnnotation(is, os);
			break;
		case 83:
		case 84: 
		case 85:
			processObjects(is, os);
			break;
		case 16:
			processRemoteAction(is, os);
			break;
		case 17:
			requestJOB(is, os);
			break;
		// For these two codes nothing is written or read, so isOKFinished keeps the false value
		// the caller reset it to.
		case 28:
		case 37:
			// accepted, nothing to send
			break;
		case 80:
			getUsers(is, os);
			break;
		case 79:
			getUserRole(is, os);
			break;
		case 81:
			getUserRoles(is, os);
			break;
		case 82:
			getUItems(is, os);
			break;
		case 24:
			requestAgentCards(is, os);
			break;
		case 29:
			requestAllAssignments(is, os);
			break;
			
		case 200:
			getMemAnnotations(is, os);
			break;
		case 106:
			processMasterUpdate(is, os);
			break;
		case 100:
			processGetArchived(is, os);
			break;
		case 110:
			processUpdateIndications(is, os);
			break;
		case 97:
			processRenamePolicyHistory(is, os);
			break;
		case 114:
			processGetPolicyVersions(is, os);
			break;
		case 113:
			processGetAgentVersions(is, os);
			break;
		case 125:
			processSendCommandToUI(is, os);
			break;
		case 116:
			processValidate(is, os);
			break;
		case 101:
			getAgentInventoryCard(is, os);
			break;
		case 102:
			processTriggerAgentInventory(is, os);
			break;
		case 131:
		case 132:
			processOwnDisown(is, os);
			break;
			
		case 134:
			// Each policy command object is stored in m_result before runDirect, so the caller
			// gets the object even if runDirect throws; success is copied from the object's own
			// isSuccess.
			ScGetServerPolicy scgsop = new ScGetServerPolicy(null, m_action);
			m_result = scgsop;
			scgsop.runDirect(is, os);
			isOKFinished = scgsop.isSuccess();
			break;			
		case 230:
			ScGetExtendedServerPolicy scext = new ScGetExtendedServerPolicy(null, m_action);
			m_result = scext;
			scext.runDirect(is, os);
			isOKFinished = scext.isSuccess();
			break;			
		case 139:
			ScGetAgentOutagePolicy scgaop = new ScGetAgentOutagePolicy(null, m_action);
			m_result = scgaop;
			scgaop.runDirect(is, os);
			isOKFinished = scgaop.isSuccess();
			break;			
		case 138:
			ScGetServerPolicies scsps = new ScGetServerPolicies(null);
			m_result = scsps;
			scsps.runDirect(is, os);
			isOKFinished = scsps.isSuccess();
			break;			
		case 234:
			ScGetExtendedServerPolicies scmpse = new ScGetExtendedServerPolicies(null);
			m_result = scmpse;
			scmpse.runDirect(is, os);
			isOKFinished = scmpse.isSuccess();
			break;			
		case 148: 
			ScGetModifyServerPolicies scmps = new ScGetModifyServerPolicies(null);
			m_result = scmps;
			scmps.runDirect(is, os);
			isOKFinished = scmps.isSuccess();
			break;			
		case 144: 
			ScGetModifyServerPolicy scm = new ScGetModifyServerPolicy(null,m_action);
			m_result = scm;
			scm.runDirect(is, os);
			isOKFinished = scm.isSuccess();
			break;			
		case 143: 
			ScGetAgentServerPolicies scaos = new ScGetAgentServerPolicies(null);
			m_result = scaos;
			scaos.runDirect(is, os);
			isOKFinished = scaos.isSuccess();
			break;		

		case 157: 
			ScGetSlaves scSL = new ScGetSlaves(null);
			m_result = scSL;
			scSL.runDirect(is, os);
			isOKFinished = scSL.isSuccess();
			break;			
			
	        case 256:
	        	policyTreeUpdateWithType(is, os);
			break;
		
		// Unknown codes send nothing and leave isOKFinished false, so runSync returns false after
		// sending EXIT.
		default:
			processed = false;
		}
	}

	/**
	 * The reply must be exactly "T" for success; m_result is left untouched.
	 */
	private void processValidate(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
	}

	/**
	 * Parameters are sent count-first, for example {"a","b"} becomes 2, "a", "b"; a null
	 * m_parameters throws before the reply is read.
	 */
	private void processOwnDisown(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		os.writeInt(m_parameters.length);
		for (int i = 0; i < m_parameters.length; i++) {
			os.writeUTF(m_parameters[i]);
		}
		String statusO = is.readUTF();
		if (statusO.equals("T")) {
			isOKFinished = true;
		}
	}

	/**
	 * All errors are swallowed here, so a broken read leaves isOKFinished false without reaching
	 * runSync's catch; success depends only on a non-empty help text, and the status string is
	 * read just to consume it.
	 */
	private void processGetHelp(SDataInputStream is, SDataOutputStream os) {
		try {
			os.writeUTF(m_command);
			os.writeUTF(m_action);
			String help = is.readUTF();
			String status = is.readUTF();
			if (help != null && help.length() > 0) {
				m_result = help;
				isOKFinished = true;
			}
		} catch (Throwable th) {
		}
	}

	private void getMemAnnotations(SDataInputStream is, SDataOutputStream os) throws IOException {
		// check that the slave supports the command
		os.writeUTF("VALIDATE_CMD");
		os.writeUTF("GET_MEM_ANNOTATIONS");
		String validation = is.readUTF();

		// Any probe answer other than "T" ends the command with a null result.
		if (!validation.equals("T")) {
			m_result = null;
			isOKFinished = false;			
		} else {
			long start = System.currentTimeMillis();
			os.writeUTF("GET_MEM_ANNOTATIONS");
			
			// An empty filter string is always sent, followed by m_action.
			String filter = "";
			os.writeUTF(filter);
			os.writeUTF(m_action);
		
			HashMapMap<String, Annotation> annotations = new HashMapMap<String, Annotation>();
			
			// Records arrive as a true flag, an id, a count and that many annotation strings,
			// ending with false; for example true, "a1", 2, s1, s2, false stores two parsed
			// annotations under "a1".
			while (is.readBoolean()) {
				String id = is.readUTF();
				int size = is.readInt();
				for(int i = 0; i < size; i++) {
					String annot = is.readUTF();
					Annotation annotation = Annotation.parseString(annot);
					annotations.putV(id, annotation);
				}				
			}
		
			// The collected map is written to the database; this branch leaves m_result and
			// isOKFinished unchanged, and no trailing status string is read.
			ServerEngine.getInstance().getDB().saveAnnotations(annotations);

			RTLogger.print(5, "MassAnot time = " + (System.currentTimeMillis() - start));
		}
	}

	/**
	 * The hash string becomes the result even when the status that follows is not "T".
	 */
	private void getDirHash(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		m_result = is.readUTF();
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
	}

	/**
	 * Unlike processGetAgentVersions, no capability probe is sent and no m_action follows the
	 * command name.
	 */
	private void processGetPolicyVersions(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF("GET_POLICY_VERSIONS");
		m_result = is.readUTF();
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
	}

	private void processGetAgentVersions(SDataInputStream is, SDataOutputStream os) throws IOException {
		// check that the slave supports the command
		os.writeUTF("VALIDATE_CMD");
		os.writeUTF("GET_AGENT_VERSIONS");
		String validation = is.readUTF();

		// A server that rejects the probe yields a null result and failure without the command
		// itself being sent.
		if (!validation.equals("T")) {
			m_result = null;
			isOKFinished = false;			
		} else {
			os.writeUTF("GET_AGENT_VERSIONS");
			String versions = is.readUTF();
			m_result = versions;
			String status = is.readUTF();
			if (status.equals("T")) {
				isOKFinished = true;
			}
		}
	}

	/**
	 * The first parameter is sent on its own and the rest count-prefixed, so {"x","a","b"} goes
	 * out as "x", 2, "a", "b"; without parameters an empty string and 0 are sent.
	 */
	private void processSendCommandToUI(SDataInputStream is, SDataOutputStream os) throws IOException {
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
			// A non-"T" status is kept as the result text, so the caller can read what the server
			// answered.
			m_result = status;
		}
		isFinished = true;
	}

	/**
	 * Expects at least two parameters; only the failure branch touches the result fields.
	 */
	private void processRenamePolicyHistory(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF("RENAME_POLICYHISTORY");
		os.writeUTF(m_parameters[0]);
		os.writeUTF(m_parameters[1]);

		String validation = is.readUTF();
		if (!validation.equals("T")) {
			m_result = null;
			isOKFinished = false;
		}
	}

	/**
	 * Parameters 0 and 1 must parse as longs, otherwise NumberFormatException is thrown before
	 * anything is sent; parameter 2 is sent as a string.
	 */
	private void processGetArchived(SDataInputStream is, SDataOutputStream os) throws IOException {
		ArchiveDetails ad = new ArchiveDetails();
		
		os.writeUTF("GET_ARCHIVED");
		os.writeLong(Long.parseLong(m_parameters[0]));
		os.writeLong(Long.parseLong(m_parameters[1]));
		os.writeUTF(m_parameters[2]);
		
		int bbbSize = -1;
		// Reads length-prefixed chunks until a length of 0 or less; for example 512, then 512
		// bytes, then 0 yields one chunk.
		while((bbbSize = is.readInt()) > 0) {
			byte[] bbi = new byte[bbbSize];
			
			is.readFully(bbi);
			ByteArrayInputStream bis = new ByteArrayInputStream(bbi);
			SDataInputStream byteIS = new SDataInputStream(bis);
			
			// Inside a chunk each event is preceded by a true flag and the chunk's event list ends
			// with false.
			while(byteIS.readBoolean()) {
				SEventFwd e  = new SEventFwd();
				e.readSv2(byteIS);
				ad.m_events.add(e);
			}
		}
		
		// The trailing count, minimum time and status string follow the last chunk; this handler
		// never sets isOKFinished, so success is reported only through the ArchiveDetails result.
		ad.m_restRecords = is.readInt();
		ad.m_minStime = is.readLong();
		
		is.readUTF();
		
		this.m_result = ad;
	}

	private void processUpdateIndications(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF("VALIDATE_CMD");
		os.writeUTF("UPDATE_INDICATION");
		String validation = is.readUTF();

		// Only the exact answer "F" counts as unsupported; any other probe answer continues.
		if (validation.equals("F")) {
			m_result = "Slave: unsupported command: UPDATE_INDICATION";
		} else if (m_events == null || m_events.length == 0) {
			// With no events the method returns after the probe without sending the command,
			// leaving isOKFinished false.
			return;
		} else {
			os.writeUTF("UPDATE_INDICATION");

			// each event is preceded by a "more follows" flag
			os.writeBoolean(true);
			// Each event is followed by a flag telling whether another comes, so three events go
			// out as true, e0, true, e1, true, e2, false.
			for(int i = 0; i < m_events.length; i++) {				
				SEvent se = m_events[i];
				
				// Forwarded events use their Sv2 form and plain events use sendS, so both writers
				// must match what the server reads for this command.
				if(se instanceof SEventFwd) {
					SEventFwd sef = (SEventFwd) se;
					sef.sendSv2(os);
				}
				else {
					se.sendS(os);
				}
				
				os.writeBoolean((i+1) < m_events.length);
			}

			String status = is.readUTF();
			if (status.equals("T")) {
				isOKFinished = true;
			}
		}
	}
	
	private void processMasterUpdate(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF("VALIDATE_CMD");
		os.writeUTF("MASTER_UPDATE");
		String validation = is.readUTF();

		if (validation.equals("F")) {
			m_result = "Slave: unsupported command: MASTER_UPDATE";
		} else { 
			// The argument check comes after the probe, so a wrong argument count throws with the
			// probe already answered and the command not yet sent.
			if (m_parameters == null || m_parameters.length != 1) {
				throw new IOException("MASTER_UPDATE - Wrong arguments!");
			}
			
			File ff = null;
			try {
				os.writeUTF("MASTER_UPDATE");
				os.writeUTF(m_action);
	
				// The single parameter is a local file path whose contents are sent after
				// m_action.
				ff = new File(m_parameters[0]);
	
				sendFile(os, ff.getPath());
				
				String status = is.readUTF();
				// Both outcomes are reported as an internal message through the events router, in
				// addition to the result fields.
				if (status.equals("T")) {
					isOKFinished = true;
					
					SEventFwd sm = SMessage.createMessage(1, 0, m_hostname, "BOOM_SERVER", m_action, "BOOM Server", "Master update action finished.");
					sm.setState('A');
					ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal(sm);
				} else {
					SEventFwd sm = SMessage.createMessage(3, 0, m_hostname, "BOOM_SERVER", m_action, "BOOM Server", "Master update action failed.");
					ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal(sm);
					m_result = "Unexpected error";						
				}
			}
			catch(Throwable e) {
				SEventFwd sm = SMessage.createMessage(3, 0, m_hostname, "BOOM_SERVER", m_action, "BOOM Server", "Master update action failed.\n" + e.getMessage());
				ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal(sm);
				m_result = e.getMessage();
			}
		}
	}

	/**
	 * Any reply counts as success; the reply text is read only to consume it.
	 */
	private void processTriggerAgentInventory(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF("TRIGGER_AGENT_INVENTORY_CARD");
		os.writeUTF(m_action);
		String result = is.readUTF();
		isOKFinished = true;
	}

	/**
	 * The card reads its own fields from the stream, then one trailing string is consumed; success
	 * is set without checking it.
	 */
	private void getAgentInventoryCard(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF("GET_AGENT_INVENTORY_CARD");
		os.writeUTF(m_action);
		AgentInventoryCard aci = new AgentInventoryCard(m_action);
		aci.read(is);
		String result = is.readUTF();
		m_result = aci;
		isOKFinished = true;
	}
	
	/**
	 * Parses a fixed layout into one flat list: header, count, pairs; header, count, pairs;
	 * header, count, groups of three strings plus an int; then a final string.
	 */
	private void processGetAssigned(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		List<Object> response = new ArrayList<Object>();
		String firstStr = is.readUTF();

		// A first string of "F" means no data, leaving the result unchanged and isOKFinished
		// false.
		if (firstStr.equals("F")) {
			return;
		}
		response.add(firstStr);
		int size = is.readInt();
		// Counts are stored as Integer elements, so a reader walks the list using them; for
		// example a first section with one pair gives [header, 1, a, b, ...].
		response.add(Integer.valueOf(size));
		for (int i = 0; i < size; i++) {
			response.add(is.readUTF());
			response.add(is.readUTF());
		}
		response.add(is.readUTF());
		size = is.readInt();
		response.add(Integer.valueOf(size));
		for (int i = 0; i < size; i++) {
			response.add(is.readUTF());
			response.add(is.readUTF());
		}
		response.add(is.readUTF());
		size = is.readInt();
		response.add(Integer.valueOf(size));
		for (int i = 0; i < size; i++) {
			response.add(is.readUTF());
			response.add(is.readUTF());
			response.add(is.readUTF());
			response.add(Integer.valueOf(is.readInt()));
		}
		response.add(is.readUTF());
		
		m_result = response;
		isOKFinished = true;
	}
	
	/**
	 * Parameters 0 and 1 are sent as strings and parameter 2 must parse as an int; the first reply
	 * becomes the result, the second is discarded, and success is not conditional.
	 */
	private void processRemoteAction(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF(m_command);
		os.writeUTF(m_parameters[0]);
		os.writeUTF(m_parameters[1]);
		int seconds = Integer.parseInt(m_parameters[2]);
		os.writeInt(seconds);

		m_result = is.readUTF();
		is.readUTF();
		isOKFinished = true;
	}
	
	/**
	 * Parameters go out count-prefixed; the single reply is consumed and success is set regardless
	 * of its content.
	 */
	private void processDeploymentTrigger(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF(m_command);
		os.writeInt(m_parameters.length);
		for (int i = 0; i < m_parameters.length; i++) {
			os.writeUTF(m_parameters[i]);
		}
		is.readUTF();
		isOKFinished = true;
	}
	
	private void processDeploymentCancel(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF(m_command);
		os.writeInt(m_parameters.length);
		for (int i = 0; i < m_parameters.length; i++) {
			os.writeUTF(m_parameters[i]);
		}
		is.readUTF();
		isOKFinished = true;
	}
	
	/**
	 * Sends the file at path; any failure, opening included, becomes an IOException naming path.
	 */
	private static void sendFile(SDataOutputStream os, String path) throws IOException {
		try (FileInputStream fis = new FileInputStream(path)) {
			os.writeFile(fis);
		}
		catch(Throwable e) {
			throw new IOException("Cannot send file " + path + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Parameter 0 is a local path whose contents follow the command and action; a file that cannot
	 * be read becomes the IOException from sendFile.
	 */
	private void processPutFile(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		
		sendFile(os, m_parameters[0]);
				
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
		isFinished = true;
	}
	
	/**
	 * One of several handlers that send command and action and treat an exact "T" reply as
	 * success, with m_result left unchanged.
	 */
	private void processDeleteFile(SDataInputStream is, SDataOutputStream os) throws IOException{
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
		isFinished = true;
	}
	
	/**
	 * Shared by codes 66 and 70; parameter 0 is sent after the action.
	 */
	private void processRenameFile(SDataInputStream is, SDataOutputStream os) throws IOException{
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		os.writeUTF(m_parameters[0]);
		
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
		isFinished = true;
	}

	private void processCreateFile(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
		isFinished = true;
	}

	private void processCreateFolder(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
		isFinished = true;
	}

	/**
	 * Parameters are sent count-prefixed after the action.
	 */
	private void processUpdateActionTree(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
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
		isFinished = true;
	}

	/**
	 * Reads a count and that many strings; the list becomes the result even if the status is not
	 * "T".
	 */
	private void processGetAnnotation(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		int expected = is.readInt();
		ArrayList al = new ArrayList();
		
		for (int i = 0; i < expected; i++) {
			al.add(is.readUTF());
		}
		m_result = al;
		
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
		isFinished = true;
	}

	private void processPutAnnotation(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		os.writeUTF(m_parameters[0]);
		
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
		isFinished = true;
	}

	/**
	 * Every element of m_object is sent after its count, so a null m_object throws; the result is
	 * set to "Success" or "Failed".
	 */
	private void processObjects(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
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
		}else{
			m_result = "Failed";
		}
		isFinished = true;
	}

	/**
	 * Builds an id-to-help map; a repeated id keeps the later text, and the map becomes the result
	 * only on "T".
	 */
	private void getHelps(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		HashMap helps = new HashMap(); 
		int size = is.readInt();
		for(int i = 0; i < size; i++){
			String id = is.readUTF();
			String help = is.readUTF(); 
			helps.put(id, help);
		}
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
			m_result = helps;
		}
		isFinished = true;
	}

	/**
	 * Parameters are sent count-prefixed after the action, then the reply is read after a pause.
	 */
	private void requestJOB(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		os.writeInt(m_parameters.length);
		for (int i = 0; i < m_parameters.length; i++) {
			os.writeUTF(m_parameters[i]);
		}
		// give the job a moment before reading its status
		try {
		// The surrounding catch handles only RuntimeException, so an InterruptedException from the
		// sleep propagates out of the method, which declares it.
		Thread.sleep(1000);
		}catch(RuntimeException ree){}
		
		String OK = is.readUTF();
		if (OK.equals("T")) {
			isOKFinished = true;
			RTLogger.print(3, "JOB is done");
		}else{
			RTLogger.print(3, "JOB FAILED");
		}
		isFinished = true;
	}

	/**
	 * Reads a count of agent cards, each parsing itself from the stream; the list is stored before
	 * the status is checked.
	 */
	private void requestAgentCards(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		ArrayList al = new ArrayList();
		os.writeUTF(m_command);
		int size = is.readInt();
		for(int i = 0; i < size; i++) {
			AgentCard ac = new AgentCard();
			ac.read(is);
			al.add(ac);
			RTLogger.print(5, "AC: " + ac + " " + ac.getMode());
		}
		m_result = al;
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
		isFinished = true;
	}

	/**
	 * The stream carries a length followed by file data, which readFile writes to a file in the
	 * working directory named "tmp" plus the current millisecond clock.
	 */
	private void requestPolicies(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		long size = -1;
		File zipFile;
		os.writeUTF(m_command);
		size = is.readLong();
		zipFile = new File("tmp" + System.currentTimeMillis());
		is.readFile(zipFile.getCanonicalPath());
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
		isFinished = true;
	}

	/**
	 * Assignments arrive each preceded by a true flag; the value returned by each read is what
	 * gets stored, and the list becomes the result only on "T".
	 */
	private void requestAllAssignments(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		boolean hasMore = false;
		ArrayList result = new ArrayList();
		while(hasMore = is.readBoolean()) {
			Assignment asn = new Assignment();
			result.add(asn.read(is));
		}
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
			m_result = result;
		}
		isFinished = true;
	}

	/**
	 * Answers the server's first question: "login" (any case) gets the user, then expects
	 * "password" (any case), sends the encrypted password and requires exactly "OK", otherwise
	 * throws with the server's text; "valid" returns 7 and any other question returns 0 without
	 * writing anything.
	 */
	protected int processServerQuestion(String question, SDataOutputStream os, SDataInputStream is) throws IOException {
		int res = 0;
		if (question.equalsIgnoreCase("login")) {
			os.writeUTF(m_user);
			String nextToken = is.readUTF();
			if (!nextToken.equalsIgnoreCase("password")) {
				throw new RuntimeException("login name unknown");
			}
			os.writeUTF(m_passEncrypted);
			String response = is.readUTF();
			if (!response.equals("OK")) {
				throw new RuntimeException(response);
			}
		} else if (question.equalsIgnoreCase("valid")) {
			RTLogger.print(1, "Login is still valid");
			res = 7;
		}
		return res;
	}

	/**
	 * Many handlers set the flag before returning to runSync, so a poller can see it before EXIT
	 * is written and before runSync's catch or finally has run.
	 */
	public boolean isFinished() {
		return isFinished;
	}

	public boolean isSuccess() {
		return isOKFinished;
	}

	public Object getResultObject() {
		return m_result;
	}

	/**
	 * Parameters are type/name pairs, so four parameters send a count of 2 followed by two pairs;
	 * an odd count throws on the last missing name after the count has been written.
	 */
	private void deploy(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		
		int size = m_parameters.length / 2;
		RTLogger.print(5, "sizeofdeploy=" + size);
		os.writeInt(size);

		for (int i = 0; i < m_parameters.length; i += 2) {
			String objectType = m_parameters[i];
			String objectName = m_parameters[i + 1];
			os.writeUTF(objectType);
			os.writeUTF(objectName);
		}

		// The first reply string becomes the result whatever the status.
		m_result = is.readUTF();
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		} else {
			isOKFinished = false;
		}
		isFinished = true;

	}

	/**
	 * Sends the ids in batches of up to 10000, each batch preceded by the command again and joined
	 * with a trailing comma, so 25000 ids make batches of 10000, 10000 and 5000, each like "a,b,".
	 */
	private void acknmsg(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {

		int i = 0;
		int max = 10000;
		while (i < m_parameters.length) {
			os.writeUTF(m_command);
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < max && i < m_parameters.length; j++) {
				sb.append(m_parameters[i]);
				i++;
				sb.append(',');
			}
			os.writeUTF(sb.toString());
			m_result = is.readUTF();
			String status = is.readUTF();
			// The first batch without a "T" status stops the loop and marks failure; m_result
			// holds the reply to the last batch sent, and with no parameters nothing is sent and
			// isOKFinished stays false.
			if (!status.equals("T")) {
				isOKFinished = false;
				break;
			}
			isOKFinished = true;
		}
	}

	/**
	 * Parameters are object name, type and local directory; the server answers with a file name, a
	 * size and the data, which is written below that directory.
	 */
	private void requestFile(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		File wFile = null;
		long size = -1;
		String objectName = m_parameters[0];
		String objectType = m_parameters[1];
		String dir = m_parameters[2];
		os.writeUTF(m_command);
		os.writeUTF(objectName);
		os.writeUTF(objectType);
		String filename = is.readUTF();
		size = is.readLong();

		// A negative size means the object was not found and no file is created.
		if (size >= 0) {
			RTLogger.print(5, "F: " + filename + " size=" + size);
			
			String addDir = "";
			// A name with slashes is split into a subdirectory and a base name with one leading
			// slash dropped, so "/sub/a.txt" under dir "out" becomes out/sub/a.txt.
			if(filename.indexOf('/') != -1) {
				addDir = filename.substring(0, filename.lastIndexOf('/'));
				filename = filename.substring(filename.lastIndexOf('/') + 1);
				if(addDir.length() > 0 && addDir.charAt(0) == '/') {
					addDir = addDir.substring(1);
				}
			}
			
			if (!(dir.endsWith("/") || dir.endsWith("\\"))) {
				dir = dir + "/";
			}
			
			File dirF = new File(dir + addDir);
			// The target is checked before any directory is created or data written, so a name
			// that resolves outside the directory fails with an IOException and nothing is
			// written.
			checkInsideDir(new File(dir), new File(dirF, filename));
			if (!dirF.exists())
				dirF.mkdirs();
			
			wFile = new File(dirF, filename);
			// Size 0 produces an empty file, replacing any existing one.
			if (size > 0) {
				is.readFile(wFile.getCanonicalPath());
			}
			else {
				wFile.delete();  
				wFile.createNewFile();
			}
		}
		else {
			RTLogger.print(5, "Requested file not found. Object name: " + objectName + " type="
					+ objectType);
		}
		String status = is.readUTF();
		if (status.equals("T")) {
			// With "T" but a negative size the result is still assigned, but wFile is null and the
			// command fails.
			if (size < 0) {
				isOKFinished = false;
			} else {
				isOKFinished = true;
			}

			m_result = wFile;

		}
		
		isFinished = true;

	}

	/**
	 * Canonical paths resolve "." and ".." segments, so "../x" under base fails the prefix test;
	 * appending the separator stops "/base" from matching "/basement/x".
	 */
	private static void checkInsideDir(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!target.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("File name outside of target directory: " + target.getPath());
		}
	}

	/**
	 * Same flow as requestFile, but a server name is sent as the third field and the local
	 * directory comes from parameter 3.
	 */
	private void requestFileSlave(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		File wFile = null;
		long size = -1;
		String objectName = m_parameters[0];
		String objectType = m_parameters[1];
		String slaveServer = m_parameters[2];
		String dir = m_parameters[3];
		os.writeUTF(m_command);
		os.writeUTF(objectName);
		os.writeUTF(objectType);
		os.writeUTF(slaveServer);
		
		String filename = is.readUTF();
		size = is.readLong();

		if (size >= 0) {
			RTLogger.print(5, "F: " + filename + " size=" + size);
			
			String addDir = "";
			if(filename.indexOf('/') != -1) {
				addDir = filename.substring(0, filename.lastIndexOf('/'));
				filename = filename.substring(filename.lastIndexOf('/') + 1);
				if(addDir.length() > 0 && addDir.charAt(0) == '/') {
					addDir = addDir.substring(1);
				}
			}
			
			if (!(dir.endsWith("/") || dir.endsWith("\\"))) {
				dir = dir + "/";
			}
			
			File dirF = new File(dir + addDir);
			checkInsideDir(new File(dir), new File(dirF, filename));
			if (!dirF.exists())
				dirF.mkdirs();
			
			wFile = new File(dirF, filename);
			if (size > 0) {
				is.readFile(wFile.getCanonicalPath());
			}
			else {
				wFile.delete();  
				wFile.createNewFile();
			}
		}
		else {
			RTLogger.print(5, "Requested file not found. Object name: " + objectName + " type="
					+ objectType);
		}
		String status = is.readUTF();
		if (status.equals("T")) {
			if (size < 0) {
				isOKFinished = false;
			} else {
				isOKFinished = true;
			}

			m_result = wFile;

		}
		
		isFinished = true;
	}

	
	protected void getVersions(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		String objectName = m_parameters[0];
		String objectType = m_parameters[1];
		os.writeUTF(m_command);
		os.writeUTF(objectName);
		os.writeUTF(objectType);
		int size = is.readInt();

		ArrayList<String> versions = new ArrayList<String>();
		for (int i = 0; i < size; i++) {
			versions.add(is.readUTF());
		}		
		// Versions are ordered with VersionComparator before being stored.
		Collections.sort(versions, new VersionComparator());
		
		String status = is.readUTF();
		if (status.equals("T"))
		{
			// An empty list under "T" still becomes the result, but the command is reported as
			// failed.
			if(size == 0)
			{
				isOKFinished = false;
			}
			else
			{
				isOKFinished = true;
			}
			 m_result = versions;
		}
		
		isFinished = true;
	}


	/**
	 * Sends object name, type, the local file's base name, the tree path and its length, then the
	 * contents; File.length gives 0 for a missing file, and sendFile then throws after this header
	 * has been written.
	 */
	private void pushFile(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		String objectName = m_parameters[0];
		String objectType = m_parameters[1];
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
		sendFile(os, file);
		
		m_result = is.readUTF();
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
		isFinished = true;
	}

	@Deprecated
	private void policyTreeUpdate(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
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
		isFinished = true;
	}
	
	/**
	 * Same as policyTreeUpdate plus a fourth type parameter; selected by code 256.
	 */
	private void policyTreeUpdateWithType(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		String treePath = m_parameters[0];
		String newElement = m_parameters[1];
		String action = m_parameters[2]; 
		String type = m_parameters[3]; 
		
		os.writeUTF(m_command);
		os.writeUTF(treePath);
		os.writeUTF(newElement);
		os.writeUTF(action);
		os.writeUTF(type);
		
		m_result = is.readUTF();
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
		isFinished = true;
	}
	
	@Deprecated
	private void assignmentTreeUpdate(SDataInputStream is, SDataOutputStream os) throws IOException,
			InterruptedException {
		os.writeUTF(m_command);
		int size = m_parameters.length;
		os.writeInt(size / 3);
		for (int i = 0; i < size; i += 3) {
			String treePath = m_parameters[i];
			String newElement = m_parameters[i + 1];
			String action = m_parameters[i + 2];
			os.writeUTF(treePath);
			os.writeUTF(newElement);
			os.writeUTF(action);
		}
		m_result = is.readUTF();
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
		isFinished = true;
	}
	
	/**
	 * Parameters are groups of four, so eight parameters send a count of 2; a trailing partial
	 * group throws after the count has been written.
	 */
	private void assignmentTreeUpdateWithType(SDataInputStream is, SDataOutputStream os) throws IOException,
	InterruptedException {
		os.writeUTF(m_command);
		int size = m_parameters.length;
		os.writeInt(size / 4);
		for (int i = 0; i < size; i += 4) {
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
		isFinished = true;
	}

	/**
	 * Parameters are name, type and file name triples, sent after their count of length / 3.
	 */
	private void deleteFile(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		int size = m_parameters.length;
		os.writeInt(size / 3);
		for (int i = 0; i < size; i += 3) {
			String name = m_parameters[i];
			String type = m_parameters[i + 1];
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
		isFinished = true;
	}

	/**
	 * Only the first element of m_object is sent.
	 */
	private void updateAction(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_action);
		m_object[0].send(os);
		m_result = is.readUTF();
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
		isFinished = true;
	}

	/**
	 * Ids arrive each preceded by a true flag until false; the list becomes the result only on
	 * "T".
	 */
	private void getAcknIDs(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		LinkedList<String> ids = new LinkedList<String>();
		while (is.readBoolean()) {
			String ID = is.readUTF();
			ids.add(ID);
		}
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
			m_result = ids;
		}
		isFinished = true;
	}
	
	private void getAcknIDsA(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		String allIDs_separatedByComma = is.readUTF();
		// String.split drops trailing empty strings, so "a,b," gives [a, b], while an empty reply
		// gives a single empty id; Arrays.asList returns a fixed-size list.
		String[] ids = allIDs_separatedByComma.split(",");
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
			m_result = Arrays.asList(ids);
		}
		isFinished = true;
	}
	
	private void getUsers(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		ArrayList al = new ArrayList();
		os.writeUTF(m_command);
		int size = is.readInt();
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
		isFinished = true;
	}
	
	private void getUserRoles(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		ArrayList al = new ArrayList();
		os.writeUTF(m_command);
		int size = is.readInt();
		for (int i = 0; i < size; i++) {
			// Roles are created through UserRole.createNewRole and then read their own fields from
			// the stream.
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
		isFinished = true;
	}
	
	private void getUItems(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		ArrayList<UItem> al = new ArrayList<UItem>();
		os.writeUTF(m_command);
		int size = is.readInt();
		for (int i = 0; i < size; i++) {
			// Each item starts with a fresh empty map before reading itself.
			UItem u = new UItem(new HashMap());
			u.read(is);
			al.add(u);
			RTLogger.print(5, "UItem: " + u);
		}
		m_result = al;
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
		isFinished = true;
	}
	
	private void getUserRole(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		os.writeUTF(m_command);
		os.writeUTF(m_parameters[0]);
		String isOK = is.readUTF();
		
		// On "T" the result is whatever the role's read returns; any other answer string is stored
		// as the result, and a final status is read in both cases.
		if(isOK.equals("T")) {
			UserRole urole = UserRole.createNewRole();
			m_result = urole.read(is);
		}
		else {
			m_result = isOK;
		}
		
		String status = is.readUTF();
		if (status.equals("T")) {
			isOKFinished = true;
		}
		isFinished = true;
	}
}
