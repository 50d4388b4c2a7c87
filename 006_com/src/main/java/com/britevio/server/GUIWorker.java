package com.britevio.server;

import com.britevio.ctrl.sc.CMD;
import com.britevio.ctrl.sc.in.ScDeleteAgentOutagePolicy;
import com.britevio.ctrl.sc.in.ScDeleteExtendedServerPolicy;
import com.britevio.ctrl.sc.in.ScDeletePowerGroup;
import com.britevio.ctrl.sc.in.ScDeleteServerPolicy;
import com.britevio.ctrl.sc.in.ScEnableAgentOutagePolicy;
import com.britevio.ctrl.sc.in.ScEnableExtendedServerPolicy;
import com.britevio.ctrl.sc.in.ScEnableServerPolicy;
import com.britevio.ctrl.sc.in.ScGetAgentCMLabels;
import com.britevio.ctrl.sc.in.ScGetAgentCardSingle;
import com.britevio.ctrl.sc.in.ScGetAgentPolicies;
import com.britevio.ctrl.sc.in.ScGetAgentsCM;
import com.britevio.ctrl.sc.in.ScGetAsnPermissionTree;
import com.britevio.ctrl.sc.in.ScGetBinaryTreeMD5;
import com.britevio.ctrl.sc.in.ScGetNodeGroupPermissionTree;
import com.britevio.ctrl.sc.in.ScGetPolicyGroupsXml;
import com.britevio.ctrl.sc.in.ScGetPolicyPermissionTree;
import com.britevio.ctrl.sc.in.ScGetPolicyTreeMD5;
import com.britevio.ctrl.sc.in.ScGetPowerGroups;
import com.britevio.ctrl.sc.in.ScGetUsersConnected;
import com.britevio.ctrl.sc.in.ScPushIndi2Notifier;
import com.britevio.ctrl.sc.in.ScPutAgentsCM;
import com.britevio.ctrl.sc.in.ScPutPowerGroups;
import com.britevio.ctrl.sc.in.ScSaveExtendedPolicies;
import com.britevio.ctrl.sc.in.ScSaveServerPolicies;
import com.britevio.ctrl.sc.in.ScSetAgentAttribute;
import com.britevio.ctrl.sc.in.ScSetExtendedServerPoliciesOrder;
import com.britevio.ctrl.sc.in.ScSetServerPoliciesOrder;
import com.britevio.ctrl.sc.in.ScUndeployAll;
import com.britevio.ctrl.sc.in.ScValidateCmd;
import com.britevio.ext.IAction;
import com.britevio.log.RTLogger;
import com.britevio.sa.BMClassLoader;
import com.britevio.sa.ExecResult;
import com.britevio.sa.ExecUtils;
import com.britevio.server.correlation.AgentOutageManager;
import com.britevio.server.correlation.IServerPolicyManager;
import com.britevio.server.correlation.ModifyIndicationManager;
import com.britevio.server.correlation.OutageManager;
import com.britevio.server.db.DBException;
import com.britevio.server.db.DeleteTask;
import com.britevio.server.ext.EventIterator;
import com.britevio.server.jetty.InternalHttpRequest;
import com.britevio.server.jetty.InternalHttpResponse;
import com.britevio.server.jetty.JettyMain;
import com.britevio.server.jetty.OldNanoHandler;
import com.britevio.server.notify.NotifierManager;
import com.britevio.server.perf.NanoHTTPD;
import com.britevio.server.utils.BkpFile;
import com.britevio.server.utils.CheckAgentCardsConflicts;
import com.britevio.server.utils.CreateAgentRcpUi;
import com.britevio.server.utils.SearchPolicies;
import com.britevio.server.utils.XMLTree;
import com.britevio.shared.AbstractPolicy;
import com.britevio.shared.Action;
import com.britevio.shared.AgentCardCM;
import com.britevio.shared.AgentInventoryCard;
import com.britevio.shared.Annotation;
import com.britevio.shared.Assignment;
import com.britevio.shared.BM;
import com.britevio.shared.Condition;
import com.britevio.shared.Cryptor;
import com.britevio.shared.IEvent;
import com.britevio.shared.IODataStream;
import com.britevio.shared.MsgCondition;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.PolicyDeployed;
import com.britevio.shared.PolicyFactory;
import com.britevio.shared.PolicyParsingException;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.Severity;
import com.britevio.shared.UItem;
import com.britevio.shared.User;
import com.britevio.shared.UserRight;
import com.britevio.shared.UserRole;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.ext.AgentOutagePolicy;
import com.britevio.shared.ext.ExtendedServerPolicy;
import com.britevio.shared.ext.FPolicyFactory;
import com.britevio.shared.ext.ForwardPolicy;
import com.britevio.shared.ext.IPluginIO;
import com.britevio.shared.ext.IPluginSt;
import com.britevio.shared.ext.ModifyServerPolicy;
import com.britevio.shared.ext.OutagePolicy;
import com.britevio.shared.ext.ServerPolicyStatus;
import com.britevio.shared.ext.ServerPolicyTemplate;
import com.britevio.shared.io.ByteArray;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.notify.Notifier;
import com.britevio.shared.notify.NovelConfig;
import com.britevio.shared.pg.PGEntityAction;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.ArchiveDetails;
import com.britevio.shared.utils.AsfUtils;
import com.britevio.shared.utils.EventStorageUtils;
import com.britevio.shared.utils.FileFilterPrefix;
import com.britevio.shared.utils.FileSyncUtils;
import com.britevio.shared.utils.FileUtils;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.HashMapArray;
import com.britevio.shared.utils.HashMapMap;
import com.britevio.shared.utils.StrUtils;
import com.britevio.shared.utils.TreeObject;
import com.britevio.shared.utils.ZIP;
import com.dalsano.SocketUtils;
import com.dalsano.TlsUtils;
import com.dalsano.crt.CertificateManager;
import com.dalsano.crt.KeyStoreRollbackException;
import com.dalsano.crt.KeysStoreSwitchException;
import com.dalsano.crt.hlp.BasicCertificateInfo;
import com.dalsano.crt.hlp.CertificateSerializationHelper;
import com.google.gson.GsonBuilder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.eclipse.jetty.util.MultiMap;
import org.eclipse.jetty.util.ssl.KeyStoreScanner;
import org.w3c.dom.Document;

/**
 * The class manages the GUI-client session on a server side. Each instance of
 * this class represents a separated GUI-client's. Class instance is running in
 * a separated thread and receives commands from the GUI-client, retrievs or
 * saves data to DB, executes actions, sends resutls and data to the
 * GUI-client.
 * <p>
 * Handles requests from the user interface, among them saving, deleting, enabling and
 * reading server policies, reopening and owning events, computing directory digests,
 * managing server jobs, relaying commands to users, and listing connected users and
 * policy versions.
 * <p>
 * Serves requests from one GUI connection. Every reply on the stream ends with a status string,
 * "T" on success and "F" on failure, which the client reads as the end of the response.
 */
public class GUIWorker extends CMDS implements Runnable {
        private static final String INSUFFICIENT_RIGHTS_OPERATION_NOT_PERMITTED = "Insufficient rights. Operation not permitted.";
    private static final String OPERATION_REJECTED = "Operation rejected! Your version of the UI is incompatible with current version of the server.";
    private static final String EMPTY = "";
        private static final String SERVER_S_DB_IS_DOWN = "Server's DB is down";
    private static final String LOGIN_PASSWORD_INVALID = "login/password invalid";
    private static final String MAX_NUMBER_OF_CLIENTS_REACHED = "Max number of clients reached.";
    /**
     * Keys are lowercased logins with any session suffix stripped.
     */
    public static ConcurrentHashMap<String /* login */, Set<GUIWorker>> m_users = new ConcurrentHashMap<>();
    private final ServerEngine m_serverEngine;
    SimpleDateFormat m_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Socket m_socket;
    private String m_login;
    private boolean isTLS = false;
    private UserRole m_userRole;
    private String m_hostAddressConnected;
    private String m_sessionID = EMPTY;
    /**
     * For "run (BS:srv1)", group 1 is "(BS:srv1)" and group 2 is "srv1". Group 2 is greedy and
     * runs to the last ")".
     * Group 1 is the whole "(BS:name)" marker and group 2 the name. For "restart (BS:east) now",
     * group 1 is "(BS:east)" and group 2 is "east".
     */
    public static Pattern m_slaveServerActionPattern = Pattern.compile(".*(\\Q(BS:\\E(.*)\\)).*"); //$NON-NLS-1$
    // control user last activity. in milliseconds
    public long m_lastTimeActivity = System.currentTimeMillis();
    public Map<String, String> m_COMMAND_OPTIONS = new LinkedHashMap<>();

    /**
     * Static, so the lock is shared across all GUIWorker instances.
     */
    private static final Object m_nodeGroupLock = new Object();

    public static final String IMAGE_FOLDER_CUT_STR = "IMAGE_FOLDER_CUT";

        public GUIWorker(Socket socket) {
                m_serverEngine = ServerEngine.getInstance();
        m_socket = socket;

        if (m_socket != null) {
        try {
            // SO_TIMEOUT - 120s read timeout
            m_socket.setSoTimeout(2 * 60 * 1000);
            // do not wait send buffer
            m_socket.setTcpNoDelay(true);
            // wait 1 sec for unsent data..
            m_socket.setSoLinger(true, 1);
        } catch (SocketException se) {
        }
        }
    }

    public static void disconnectUser(final String user) {
        if (user == null) {
            return;
        }
        String stackStr = EMPTY;
        try {
            // The exception is thrown only to capture the stack. Element 1 is the method that
            // called disconnectUser.
            throw new Exception("track who call disconnect");
        } catch (Throwable tr) {
            try {
                StackTraceElement se[] = tr.getStackTrace();
                stackStr = " by " + se[1].getClassName() + "." + se[1].getMethodName();
            } catch (Throwable ttt) {
            }
            final String finStack = stackStr;
            Callable<String> call = () -> {
                // The cleanup runs later on the thread pool, so the caller returns before any
                // socket is closed.
                sleep(1000); // wait a little (1 sec) before closing the connections
                RTLogger.print(2, "Disconnect " + user + finStack);

                // All connections of the login are removed and closed, not just one. The broadcast
                // and audit happen only if a set was present.
                Set<GUIWorker> connectedClients = m_users.remove(user);
                if (connectedClients != null) {
                    connectedClients.forEach(gw -> {
                        if (gw.m_socket != null && !gw.m_socket.isClosed()) {
                            SocketUtils.closeSocketServerSide(gw.m_socket);
                        }
                    });
                    ServerEngine.getInstance().getEventsRouter().addPendingToALL("GET_CONNECTED_USERS");
                    ServerEngine.getInstance().getAuditLog().log(user, "DISCONNECT", (String) null, null);
                }

                // clean user cache (about user id/profile/users ..)
                try {
                    UserManager.getInstance().cleanUserCache(user);
                } catch (Throwable tr1) {
                }

                // clean ClientProxyManager cache of the user
                try {
                    ServerEngine.getInstance().getEventsRouter().getEventOperations().getClientProxyMgr().removeClientCache(user);
                } catch (Throwable tr1) {
                }
                try {
                    ServerEngine.getInstance().getEventsRouter().getEventOperationsOutage().getClientProxyMgr().removeClientCache(user);
                } catch (Throwable tr1) {
                }
                return null;
            };
            ServerThreadPool.getInstance().submit(call);
        }
    }

    private static NovelConfig convertNotificationNovelConfigForGui(NovelConfig cfg) {
        // java UI clients still relies on this one
        Properties guiCompatibleProps = new Properties();
        // The values are copied into a new Properties. Adding the decrypted password does not
        // touch the properties of cfg.
        guiCompatibleProps.putAll(cfg.getProperties());

        // java ui client relies on 'raw' pwd.
        // reformat back to 'mail.smtp.password'
        String pwd = guiCompatibleProps.getProperty("mail.smtp.password.encrypted");
        if (pwd != null && !pwd.isEmpty()) {
            guiCompatibleProps.setProperty("mail.smtp.password", Cryptor.decrypt(pwd));
        }

        NovelConfig guiNovelConfig = new NovelConfig(guiCompatibleProps, cfg.getType(), cfg.getId());
        guiNovelConfig.setNotifierStatus(cfg.getNotifierStatus());

        return guiNovelConfig;
    }

    @Override
    public void run() {
        try {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        } catch (Exception ex) {
        }
        SDataOutputStream out = null;
        SDataInputStream in = null;
        try {
            out = new SDataOutputStream(m_socket.getOutputStream(), 1);
            in = new SDataInputStream(m_socket.getInputStream());
            m_lastTimeActivity = System.currentTimeMillis();
            processIncomingData(out, in);
        } catch (Throwable tr) {
            // Any error after the login is read goes through disconnectUser. That closes every
            // connection of this login, not only this one.
            if (m_login != null) {
                RTLogger.print(2, "GUI Client closed connection. [" + m_login + "]", tr);
                disconnectUser(m_login);
            } else {
                RTLogger.print(2, "Failed attempt to connect from "
                        + m_socket.getRemoteSocketAddress()
                        + ". Login missing.");
            }
        } finally {
            try {
                if (m_login != null) {
                    // clean dead instance
                    Set<GUIWorker> al = m_users.get(m_login);
                    if (al != null) {
                        al.remove(this);
                        if (al.isEmpty()) m_users.remove(m_login, al);
                        RTLogger.print(5, m_login + " out, conns remain: " + al.size());
                    } else {
                        RTLogger.print(5, m_login + " out, no conns");
                    }
                }
            } catch (Throwable tr1) {
                RTLogger.print(5, "CU ", tr1);
            }
            SocketUtils.closeSocketServerSide(m_socket, out, in);
        }

    }

    private void processIncomingData(SDataOutputStream out, SDataInputStream in) throws Exception {
        // The first message is optional. If nothing arrives within 200 ms, the server goes
        // straight to the login prompt.
        if (in.available() == 0) {
            sleep(200);
        }
        if (in.available() > 0) {
            String str = in.readUTF();
            if (in.getLastProtocolVersion() != out.getVersion()) {
                out.setVersion(in.getLastProtocolVersion());
                RTLogger.print(5, "GUIWorker: set protocol version: " + out.getVersion());
            }
            // A first message of "+" upgrades the socket to TLS before the login prompt. "PING"
            // and any other value are read and dropped.
            if (!str.equals("PING")) {
                if ("+".equalsIgnoreCase(str)) {
                    m_socket = TlsUtils.upgradeServerSocket(m_socket, ServerEngine.getInstance().getCertificateManager(),
                                    false, false);
                    isTLS = true;
                    out = new SDataOutputStream(m_socket.getOutputStream(), out.getVersion());
                    in = new SDataInputStream(m_socket.getInputStream());
                }
            }
        }

            out.writeUTF("login");
            m_login = in.readUTF().toLowerCase(Locale.getDefault());
            // A login of "+" is a second way to ask for TLS. After the upgrade the login prompt is
            // sent again.
            if ("+".equalsIgnoreCase(m_login)) {
                m_socket = TlsUtils.upgradeServerSocket(m_socket, ServerEngine.getInstance().getCertificateManager(),
                                false, false);
                isTLS = true;
                out = new SDataOutputStream(m_socket.getOutputStream(), out.getVersion());
                in = new SDataInputStream(m_socket.getInputStream());
                out.writeUTF("login");
                m_login = in.readUTF().toLowerCase(Locale.getDefault());
            }
            // Replies use the protocol version of the last message read from the client.
            if (in.getLastProtocolVersion() != out.getVersion()) {
                out.setVersion(in.getLastProtocolVersion());
                RTLogger.print(3, "GUIWorker: set protocol version: " + out.getVersion() + " login: " + m_login);
            }
            out.writeUTF("password");
            String password = in.readUTF();


            try {
                m_hostAddressConnected = m_socket.getInetAddress().getHostAddress();

                String from = (" Host: " + m_hostAddressConnected);
                // the login may carry a session id after the separator character
                int sep = m_login.indexOf(0x25BA);
                if (sep != -1) {
                    m_sessionID = m_login.substring(sep + 1);
                    from += m_login.substring(sep);
                    m_login = m_login.substring(0, sep);
                }

                if (checkUser(m_login, password, from)) {
                    // The limit counts distinct logins, not sockets, so a login that already has
                    // an entry can always open another connection.
                    if (!m_users.containsKey(m_login) && m_users.size() >= ServerProperties.getMAX_CONNECTED_USERS(this, false)) {
                        String msg = MAX_NUMBER_OF_CLIENTS_REACHED;
                        RTLogger.print(3, msg + from);
                        out.writeUTF(msg);
                        return;
                    }
                    if (checkInvalidSession(out, from)) {
                        return;
                    }

                    RTLogger.print(6, "UI - upgraded to TLS: " + isTLS + ". User: " + m_login);
                    List<String> history = new LinkedList<>();
                    String command = "-";
                    int noDataCount = 0;
                    try {
                        while (!m_socket.isClosed()) {
                            command = in.readUTF();
                            if ("EXIT".equalsIgnoreCase(command)) {
                                break;
                            }
                            // More than three null reads, or a null read on a closed socket, ends
                            // the session with an IOException.
                            if (command == null) {
                                RTLogger.print(3, "No data from UI. History: " + history);
                                if (++noDataCount > 3 || m_socket.isClosed()) {
                                    throw new IOException("No data from ui of user: " + m_login);
                                }
                            } else {
                                history.add(command);
                                // Only the last 20 commands are kept, for the log line above.
                                while (history.size() > 20) {
                                    history.remove(0);
                                }
                                if (processCommand2(command, out, in, m_login)) {
                                    // ok
                                } else {
                                    // An unknown command ends the whole session through the catch
                                    // in run().
                                    throw new RuntimeException("Unknown command: " + command);
                                }
                                out.flush();
                                m_lastTimeActivity = System.currentTimeMillis();
                            }
                        }
                    } catch (IOException io) {
                        RTLogger.print(5, "closing socket. Last cmd: " + command);
                        throw io;
                    }
                } else {
                    String msg = LOGIN_PASSWORD_INVALID;
                    // The reasons are checked in order: unknown user, disabled, locked, then wrong
                    // credentials. An unknown user still gets the generic message.
                    if (UserManager.getInstance().getUser(m_login) == null) {
                        ServerEngine.getInstance().getAuditLog().log(m_login, "FAILEDLOGIN", from, null);
                    } else if (!UserManager.getInstance().isUserEnabled(m_login)) {
                        msg = "Account disabled";
                        ServerEngine.getInstance().getAuditLog().log(m_login, "ACCOUNTDISABLED", from, null);
                    } else if (UserManager.getInstance().isUserLocked(m_login)) {
                        msg = "Account locked, please try later.";
                        ServerEngine.getInstance().getAuditLog().log(m_login, "ACCOUNTLOCKED", from, null);
                    } else {
                        ServerEngine.getInstance().getAuditLog().log(m_login, "WRONGCREDENTIALS", from, null);
                    }

                    out.writeUTF(msg);
                }
            } catch (DBException dbd) {
                // A DBException from the login checks or the command loop is answered with this
                // message, and the connection then closes.
                out.writeUTF(SERVER_S_DB_IS_DOWN);
            }
    }

    private synchronized boolean checkInvalidSession(SDataOutputStream out, String from) throws IOException {
        Set<GUIWorker> clientsConnected = m_users.get(m_login);
        if (clientsConnected != null && clientsConnected.size() > 0) {
            try {
                Iterator<GUIWorker> iterator = clientsConnected.iterator();
                GUIWorker gw = null;
                List<GUIWorker> deadList = new ArrayList<>();
                while (iterator.hasNext()) {
                    GUIWorker gwT = iterator.next();
                    if (gwT.m_socket == null) {
                        deadList.add(gwT);
                        continue;
                    }
                    long deltaLastActivity = System.currentTimeMillis() - gwT.m_lastTimeActivity;
                    // Connections idle for more than 1,800,000 ms, or already closed, are treated
                    // as dead. Their socket is nulled so later passes drop them at once.
                    if (gwT.m_socket.isClosed() || deltaLastActivity > 30 * 60 * 1000) { // 30 min * 60 sec * 1000 msec
                        SocketUtils.closeSocketServerSide(gwT.m_socket);
                        gwT.m_socket = null;
                        deadList.add(gwT);
                        continue;
                    }
                    // After the loop this holds the last live connection in iteration order, or
                    // null if none is live.
                    gw = gwT;
                }
                if (deadList.size() > 0) {
                    deadList.forEach(clientsConnected::remove);
                }

                // The one-session rule applies only when the connecting address is in the
                // load-balancing list. There, a live session with a different host or session id
                // causes a rejection.
                if (m_serverEngine.getServerProps().getLoadBlancingIPs().contains(m_hostAddressConnected)) { //only in case of load balancing
                    if (gw != null && gw.m_hostAddressConnected != null && gw.m_sessionID != null) {
                        String existingHostAddress = gw.m_hostAddressConnected;
                        String existingSessionID = gw.m_sessionID;

                        if (!existingHostAddress.equals(m_hostAddressConnected) || !existingSessionID.equals(m_sessionID)) { //second session is not allowed
                            String msg = "User \"" + m_login + "\" tries to connect from: " + from;
                            RTLogger.print(3, msg);
                            msg = "Rejected. \"" + m_login + "\" already connected from " + existingHostAddress + "|" + existingSessionID;
                            RTLogger.print(3, msg);
                            out.writeUTF(msg);
                            return true;
                        }
                    }
                }
            } catch (Exception ex) {
                // A failure while checking falls through to "OK", so the connection is accepted.
                RTLogger.print(5, "CU " + from, ex);
            }
        } else {
            // The CONNECT audit and broadcast fire only when no set exists for the login. An empty
            // set left by earlier connections skips them.
            if (clientsConnected == null) { // first Time
                // audit user connect
                ServerEngine.getInstance().getAuditLog().log(m_login, "CONNECT", m_sessionID, null);

                // Let's notify all about the new login
                m_serverEngine.getEventsRouter().addPendingToALL("GET_CONNECTED_USERS");
            }
        }
        out.writeUTF("OK");
        // This worker is registered under the bare lowercased login only after the credential,
        // limit and session checks have passed.
        m_users.computeIfAbsent(m_login, l -> new HashSet<GUIWorker>()).add(this);
        return false;
    }
	
	protected boolean processCommand2(String command, SDataOutputStream out, SDataInputStream in, String user){
		boolean knownCMD = true;
		try{
		  m_COMMAND_OPTIONS.clear(); // clearing cmd options at first
		  if( RTLogger.getCurrentLevel() >= 7 ) RTLogger.print(7, "GUICMD: " + command);
		  Integer commandNumber = m_acceptable.get(command);
		  if( commandNumber == null ) commandNumber = -1;
		  int number = commandNumber;
		  if( number == 158 ) { // all cmd options between 158 and last cmd
			  // parsing
			  while( in.readBoolean() ){
				  String name=in.readUTF();
				  String value=in.readUTF();
				  m_COMMAND_OPTIONS.put(name, value);
			  }
			  command = in.readUTF();
			  commandNumber = m_acceptable.get(command);
			  if( commandNumber == null ) commandNumber = -1;
			  number = commandNumber;
		  }
		  switch(number){
			  case 1: case 71:processGetFreshAcknMsgs(out, user);break;
			  case 2: processGetFreshAcknMsgsEXT(out, user);break;
			  case 3: processGetFreshAcknMsgsEXT_ZIP(out, user, in.getLastProtocolVersion(), m_serverEngine.getEventsRouter().getEventOperations());break;
			  case 4: processGetFreshActiveMsgs(out, user);break;
			  case 5: processGetFreshActiveMsgsEXT(out, user);break;
			  case 6: processGetFreshActiveMsgsEXT_ZIP(out, user, in.getLastProtocolVersion(), m_serverEngine.getEventsRouter().getEventOperations());break;
			  case 7: out.writeUTF("valid");break;
			  case 8:  processGetNewMsgs(out, user);break;
			  case 9:  processGetNewMsgsEXT(out, user, m_serverEngine.getEventsRouter().getEventOperations()); break;
			  case 10: processGetAcknowledgedMsgs(out, user, m_serverEngine.getEventsRouter().getEventOperations());break;
			  case 11: processGetAcknowledgedMsgsB(out, user);break;
			  case 12: processGetUpdatedMessages(out, user);break;
			  case 13: processGetUpdatedMessagesEXT(out, user, m_serverEngine.getEventsRouter().getEventOperations());break;
			  case 14: processClearPending(out);break;
			  case 15: processGetArchivedMessages(out, user, m_serverEngine.getEventsRouter().getEventOperations());break;
			  case 16: processRemoteAction(out, in);break;
			  case 17: processingJob(out, in);break;
			  case 24: processGetAgentCard(out);break;
			  case 27: // ScGetPolicyGroupsXml
				  File policyGroups_xml = new File(SPolicyRepository.getPolicyGroupsFile());
				  new ScGetPolicyGroupsXml().runCommandOnServer(policyGroups_xml, out);
			break;
			  case 28: processGetAssignments(out);break;
			  case 29: processGetAllAssignments(out);break;
			  case 30: processUpdatePolicy(out, in, false);break;
			  case 31: processDeletePolicy(out, in);break;
			  case 34: processAssignmentTreeUpdate2(out, in);break;
			  case 35: processGetFile(out, in);break;
			  case 36: processGetFileSlave(out, in);break;
			  case 37: processGetActions(out);break;
			  case 38: processGetFreshActiveMsgsEXT_ZIP(out, user, in.getLastProtocolVersion(), m_serverEngine.getEventsRouter().getEventOperationsOutage());break;
			  case 39: processGetFreshAcknMsgsEXT_ZIP(out, user, in.getLastProtocolVersion(), m_serverEngine.getEventsRouter().getEventOperationsOutage());break;
			  case 40: processGetNewMsgsEXT(out, user, m_serverEngine.getEventsRouter().getEventOperationsOutage()); break;
			  case 41: processGetAcknowledgedMsgs(out, user, m_serverEngine.getEventsRouter().getEventOperationsOutage());break;
			  case 42: processGetUpdatedMessagesEXT(out, user, m_serverEngine.getEventsRouter().getEventOperationsOutage());break;
			  case 43: processGetArchivedMessages(out, user, m_serverEngine.getEventsRouter().getEventOperationsOutage());break;
			  case 44: m_serverEngine.getEventsRouter().getEventOperationsOutage().getClientProxyMgr().removeClientCache(user); out.writeUTF("T"); break; // disconnection
			  // deploy stuff
			  case 47: processDeploy(out, in);break;
			  case 48: processUnDeploy(out, in);break;
			  case 49: processDeployDelayed(out, in);break;
			  case 50: processUnDeployDelayed(out, in);break;
			  case 51: processDeploymentTrigger(out, in);break;
			  case 52: processDeploymentCancel(out, in);break;
			  case 53: processAcknMsg(out, in, m_serverEngine.getEventsRouter(), "ACKN_MSG");break;
			  case 54:
			  case 61:
				  processArchMsg(out, in, m_serverEngine.getEventsRouter()); break;
			  case 55: 
			  case 62: 
				  processDeleteMsg(out, in, m_serverEngine.getEventsRouter());break;
			  case 56: processGetAssigned(out, in);break;
			  case 57: processGetPending(out);break;
			  case 58: processUpdateActions(out, in);break;
			  case 59: processUpdateActionTree(out, in);break;
			  case 60: processAcknMsg(out, in, m_serverEngine.getEventsRouter(), "ACKN_MSG_O");break;
			  case 65: processPutFile(out, in);break;
			  case 66: processRenameFile(out, in);break;
			  case 67: processDeleteFile(out, in);break;
			  case 68: processCreateFile(out, in);break;
			  case 69: processCreateFolder(out, in);break;
			  case 70: processRenamePkg(out, in);break;
			  case 73: processGetAcknIDs(out);break;
			  case 74: processGetAcknIDsA(out);break;
			  case 75: processGetAcknIDsB(out, user);break;
			  case 76: processGetHelps(out);break;
			  case 77: processGetHelp(out, in);break;
			  case 78: processGetVersions(out, in);break;
			  case 79: processGetUserRole(out, in);break;
			  case 80: processGetUsers(out);break;
			  case 81: processGetUserRoles(out);break;
			  case 82: processGetUItems(out); break;
			  case 83: // processGetObjects
			  case 84: // processGetEventUrls:
			  case 85: // processGetProcesses
				  processObjects(out, in, command); break;
			  
			  case 89: processGetAnnotation(out, in); break;
			  case 90: processPutAnnotation(out, in); break;
			  case 91: processGetForwardFilters(out);break;
			  case 92: processPutForwardFilters(out, in);break;
			  case 93: processGetForwardPolicies(out); break;
			  case 94: processUpdateForwardPolicies(out, in);break;
			  case 95: processDeleteForwardPolicies(out, in);break;
			  case 96: processActivateForwardPolicy(out, in); break;
			  case 97: processRenamePolicyHistory(out, in); break;
			  case 98: processCheckUpdate(out, in); break;
			  case 99: processGUIUpdate(out);break;
			  case 100: try{
			  processGetArchived(out, in);}catch(Throwable t){ knownCMD = false; }; break;
			  case 101: processGetAgentInventoryCard(out, in); break;
			  case 102: processTriggerAgentInventoryCard(out, in); break;
			  case 103: processAnyUpdate(out, in); break;
			  case 104: processGetPolicyDetails(out); break;
			  case 105: processGetAgentCardList(out, in); break;
			  case 106: processMasterUpdate(out, in); break;
			  case 107: processGetLastWeekArchivedIDs(out);  break;
			  case 108: try {
			  processGetMIBS(out);}catch(Throwable t){ knownCMD = false; } break;
			  case 109: processGetUIProfile(out); break;
			  case 110: processUpdateIndication(out, in); break;
			  case 111: processMasterUpdateTrigger(out, in); break;
			  case 112: processMasterUpdateTriggerSync(out, in); break;
			  case 113: processGetAgentVersions(out); break;
			  case 114: processGetPolicyVersions(out); break;
			  case 115: processGetBinaryPackage(out, in); break;
			  // validate policy
			  case 116: processValidate(out, in); break;
			  
			  case 117: processDeployVirtual(out, in); break;
			  case 118: processDeleteFolder(out, in); break;
			  
			  case 119: this.listSJobs(out); break;
			  case 120: this.reloadSJobs(out); break;
			  case 121: this.activateSJob(out, in); break;
			  case 122: this.runSJobOnce(out, in); break;
			  case 123: this.getSJobConfig(out, in); break;
			  case 124: this.setSJobConfig(out, in); break;
			  case 125: this.sendCMDtoUI(out, in); break;
			  case 126: this.getConnectedUsers(out); break;
			  case 127: processDeploymentTriggerFiltered(out, in); break;
			  case 128: this.getDirHash(out, in); break;
			  case 129: this.getDirHashShort(out, in); break;
			  case 130: processSearchPolicies(out, in); break;
			  case 131:
			  case 132: ownIndi(out, in, number); break;
			  case 133: out.writeInt(out.getVersion()); RTLogger.print(5, "GUIWorker: " + m_login + " protocol version: " + out.getVersion());break;
			  
			  // outage policies:
			  // MONITORING
			  case 134: processGetServerPolicy(m_serverEngine.getEventsRouter().getOutageMgr(), out, in); break;
			  case 135: processSaveServerPolicies(m_serverEngine.getEventsRouter().getOutageMgr(), out, in, user, number); break;
			  case 136: processEnableDisableServerPolicy(m_serverEngine.getEventsRouter().getOutageMgr(),out, in, user); break;
			  case 137: processDeleteServerPolicies(m_serverEngine.getEventsRouter().getOutageMgr(), out, in); break;
			  case 138: 
				  processGetServerPoliciesStatus(m_serverEngine.getEventsRouter().getOutageMgr(), out);
				  break;
			  // AGENTs
			  case 139: processGetServerPolicy(m_serverEngine.getEventsRouter().getAgentOutageMgr(), out, in); break;
			  case 140: processSaveServerPolicies(m_serverEngine.getEventsRouter().getAgentOutageMgr(), out, in, user, number); break;
			  case 141: processEnableDisableServerPolicy(m_serverEngine.getEventsRouter().getAgentOutageMgr(),out, in, user); break;
			  case 142: processDeleteServerPolicies(m_serverEngine.getEventsRouter().getAgentOutageMgr(), out, in); break;
			  case 143: processGetServerPoliciesStatus(m_serverEngine.getEventsRouter().getAgentOutageMgr(), out); break;
			  // agent password
			  case 144: in.readUTF(); /*country*/ out.writeInt(-1); break;
			  // EVENT MODIFICATION
			  case 145:
		  case 231:
		  processSaveServerPolicies(m_serverEngine.getEventsRouter().getModifyIndicationMgr(), out, in, user, number); break;
		  case 146:
		  case 232:
		  processEnableDisableServerPolicy(m_serverEngine.getEventsRouter().getModifyIndicationMgr(),out, in, user); break;
		  case 147:
		  case 233:
		  processDeleteServerPolicies(m_serverEngine.getEventsRouter().getModifyIndicationMgr(), out, in); break;
		  case 148:
			  processGetModifyServerPoliciesStatusReadOnly(m_serverEngine.getEventsRouter().getModifyIndicationMgr(), out); break;
			  // MONITORING
			  case 149: IServerPolicyManager<OutagePolicy> ip = m_serverEngine.getEventsRouter().getOutageMgr(); processSetServerPoliciesOrder(out, in, ip); break;
			  
			  case 151: { Date d = new Date(); SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z(Z)", Locale.ENGLISH); out.writeUTF(sdf.format(d)); } break;
			  case 152: processGetUserAttributes(out); break;
			  
			  
			  // SLAVE
			  case 153: processSetSlavePoliciesOrder(out, in); break;
		  case 154:
		  case 236:
		  processSetSlavePoliciesOrderMod(out, in); break;
			  
			  case 155: processSaveOutagePoliciesSlave(out, in); break;
		  case 156: processSaveModifyPoliciesSlave(out, in); break;
			  case 157: processGetSlaves(out); break;
			  
			  // 158 (0x9e) is reserved for CMD options
			  case 159: userAuth(out, in); break;
			  
			  case 200: processGetMemAnnotations(out, in); break;
			  case 201: processPutFileSlave(out, in); break;
			  case 202: processGetVersions2(out, in); break;
			  case 203: reopenIndi(out, in); break;
			  case 204: processUpdatePolicy(out, in, true); break;
			  case 205: this.getINotifyList(out); break;
			  case 206: startNotifier(out, in); break;
			  case 207: stopNotifier(out, in); break;
			  case 208: saveNotifierConfig(out, in); break;
			  case 209: this.deleteNotifierConfig(out, in); break;
			  case 210: testNotifierConfig(out, in); break;
			  case 211: this.getAvailableSmsTransports(out); break;
			  case 212: processGetStrings(out, in); break;
			  case 213: processGetIODataStreamObject(out, in); break;
			  // 214  - ScGetPolicyPermissionTree
			  case 214: new ScGetPolicyPermissionTree(null).runCommandServer(in , out, 
						UserManager.getInstance().getPolicyTreePermissions(m_login)); break;
			  // 216  - ScGetPowerGroups
			  case 216: new ScGetPowerGroups(null, null).runCommandServer(in , out, UserManager.getInstance()); break;
			  // 217  - ScPutPowerGroups
			  case 217: new ScPutPowerGroups(null, null, null).runCommandServer(in , out, UserManager.getInstance()); break;
			  // 218  - ScDeletePowerGroup
			  case 218: new ScDeletePowerGroup(null, null, null).runCommandServer(in , out, UserManager.getInstance()); break;
			  // 219  - resetPowerGroups
			  case 219: 
				  
				  UserManager.getInstance().loadPowerGroups(); 
				  m_serverEngine.getEventsRouter().addPendingToALL("GET_POLICYTREEPERMISSIONS");
				  m_serverEngine.getEventsRouter().addPendingToALL("GET_ASNTREEPERMISSIONS");
				  m_serverEngine.getEventsRouter().addPendingToALL("GET_NODEGROUPTREEPERMISSIONS");
				  m_serverEngine.getEventsRouter().addPendingToALL("GET_POWERGROUPS");

			break;
			  // 220  - ScPushIndi2Notifier
			  case 220:
				  ScPushIndi2Notifier sc = new ScPushIndi2Notifier(null, null, null);
				  sc.runCommandServer(in , out, NotifierManager.getInstance(), m_serverEngine.getEventsRouter(), m_login);
			break;
			  // 221  - ScGetAsnPermissionTree
			  case 221: new ScGetAsnPermissionTree(null).runCommandServer(in , out, 
						UserManager.getInstance().getAsnTreePermissions(m_login)); break;

			  // 222  - ScGetPolicyTreeMD5
			  case 222:
				  ScGetPolicyTreeMD5 scPTMD5 = new ScGetPolicyTreeMD5(null);
				  scPTMD5.runCommandServer(in , out, m_serverEngine.getPolicyRepository().getPolicyTreeWithMD5());
				  break;
			  // 223  - ScGetBinaryTreeMD5
			  case 223:
				  ScGetBinaryTreeMD5 scBTMD5 = new ScGetBinaryTreeMD5(null);
				  scBTMD5.runCommandServer(in , out, m_serverEngine.getBinariesRepository().getBinaryTreeWithMD5());
				  break;
			  // 224  - ScGetAgentCMLabels
			  case 224: 
				  if( UserManager.getInstance().getRights(UserRight.RIGHT_EXTENDED_AGENT_ATTRIBUTES, user) >= UserRight.GUEST ){
					  out.writeUTF("T");
					  ScGetAgentCMLabels scLabels = new ScGetAgentCMLabels(null);
					  scLabels.runCommandOnServer(out, m_serverEngine.getAgentRepository().getAgentCardCMLabels() );
				  }else{
					  out.writeUTF("Insufficient rights");
				  }
			  break;
			  
			  // 226  - ScGetAgentsCM
			  case 226:
				  if( UserManager.getInstance().getRights(UserRight.RIGHT_EXTENDED_AGENT_ATTRIBUTES, user) >= UserRight.GUEST ){
					  out.writeUTF("T");
					  ScGetAgentsCM scAgentsCM = new ScGetAgentsCM(null);
					  scAgentsCM.runCommandOnServer(in , out, m_serverEngine.getAgentRepository().getAgentCardCM());
				  }else{
					  out.writeUTF("Insufficient rights");
				  }
			  break;
			  case 227: processSetAgentAttributes(out, in, user); break;
			  // Get OutagePolicies for ModifyIndication, READ Access
			  case 230: processGetServerPolicy(m_serverEngine.getEventsRouter().getModifyIndicationMgr(),out, in); break;
			  // 231 - processSaveServerPolicies
			  // 232 - processEnableDisableServerPolicy
			  // 233 - processDeleteServerPolicies
			  // 234 - processGetServerPoliciesStatus
			  case 234:
				  processGetServerPoliciesStatus(m_serverEngine.getEventsRouter().getModifyIndicationMgr(), out);
			  break;
			  // 235 - processSetServerPoliciesOrder
			  case 150:
			  case 235:
				  IServerPolicyManager<ExtendedServerPolicy> ipm = m_serverEngine.getEventsRouter().getModifyIndicationMgr();
				  processSetServerPoliciesOrder(out, in, ipm); 
			  break;
			  // 236 - processSetSlavePoliciesOrderMod
			  // 237 - processSaveExtendedPoliciesSlave
			  case 237: processSaveExtendedPoliciesSlave(out, in); break;
			  // 238 - ScGetAgentCardSingle
			  case 238:
				  ScGetAgentCardSingle scgacs = new ScGetAgentCardSingle(null, null, null);
				  scgacs.runCommandServer(in , out, m_serverEngine.getAgentRepository());
			  break;
			  case 239: processAddNodeGroups(out, in);					break;
			  case 240: processDeleteNodeGroups(out, in);				break;
			  case 241: processRenameNodeGroup(out, in);				break;
			  case 242: processLinkAgents(out, in);						break; // link agent(s) to node group
			  case 243: processUnlinkAgents(out, in);					break; // unlink banched agent(s) from a node group
			  case 244: processUpdateIndiAttributes(out, in);			break;
			  
			  case 245: ScGetUsersConnected scguc = new ScGetUsersConnected(null);
			  GUIClientProxyMgr mgr = m_serverEngine.getEventsRouter().getClientProxyMgr();
			  // sorting based on login
			  TreeSet<GUIClientProxy> set = new TreeSet<GUIClientProxy>(Comparator.comparing( GUIClientProxy::getUserLogin));
			  set.addAll(mgr.getClientCaches().values());
			  StringBuilder sb = new StringBuilder();
			  for( GUIClientProxy client : set ){
				  if( sb.length() > 0 ) sb.append( '\n' );
				  sb.append( client.getUserLogin() ).append( "\t(" ).append( client.getIP() ).append( ")\t" ).append( client.getConnectionTimeString() );
			  }
			  scguc.runCommandOnServer(in, out, sb.toString());
			  break;
			  
			  case 246: 
			  {
				  String agentID = in.readUTF();
				  AgentCard ac = m_serverEngine.getAgentRepository().getAgentCardByID(agentID);
				  String error = null;
				  List<PolicyDeployed> policyList = new LinkedList<PolicyDeployed>();
				  if( ac.isLocalAgent() ){
					  // get list from local agent
					  if( !ac.isOnline() )
						  error = "Agent is offline";
					  else { // check version, if error deployed policies not supported - will return null
						  Map<String, String> mons = null;
						  try{ mons = ac.getDeployedMonitorPolicies(); }catch(Throwable e ){}
						  if( mons == null )
							  error = "Agent is offline";
						  else {
							  Map<String, String> msgs = ac.getDeployedMessagePolicies();
							  Map<String, String> disabled = ac.getDisabledPolicies();
							  
							  policyList.addAll( this.getPolicyDeployedByType(ac, mons, "mon", disabled.keySet()) );
							  policyList.addAll( this.getPolicyDeployedByType(ac, msgs, "msg", disabled.keySet()) );
							  
						  }
					  }
				  }else{
					  // get p's from slave
					  SlaveServerCard ssc = m_serverEngine.getSlave(ac.getRelatedServer());
					  ScGetAgentPolicies scSlave = new ScGetAgentPolicies(ssc, agentID);
					  scSlave.run();
					  if( scSlave.isSuccess() )
						  policyList = scSlave.getResultObject();
					  else{
						  try{ error = scSlave.getLastException().getMessage() ; }catch(Throwable e ){
							  error = "Error accessing slave server"; };
					  }
				  }
				  if( error != null ){
					  out.writeUTF(error);
				  }else{
					  out.writeUTF("T");
					  for(PolicyDeployed policyDeployed : policyList){
						  out.writeBoolean(true);
						  out.writeUTF(policyDeployed.getPolicyName());
						  out.writeUTF(policyDeployed.getPolicyType());
						  out.writeUTF(policyDeployed.getPolicyVersionAgent());
						  out.writeUTF(policyDeployed.getPolicyVersionServer());
						  out.writeBoolean(policyDeployed.isPolicyDisabled());
					  }
					  out.writeBoolean(false);
					  
					  out.writeUTF("T");
				  }
				  
			  }
			  break;
			  
			  case 247:{ // p/u agent labels
				  ScSetAgentAttribute scaa = new ScSetAgentAttribute(null, null, null, null);
				  scaa.runCommandOnServer(in , out, m_serverEngine.getAgentRepository(), m_serverEngine.getAgentRepository().getAgentCardCMLabels());
			  }
			  break;
			  // showMessage
			  case 248:
			  String message = in.readUTF();
			  String userName = in.readUTF();
			  String errorUImsg = null;
			  message = "------- " + m_login + " : " + BM.m_sdf.format( new Date() ) + " -------\r\n" + message;
			  if( "".equals(userName) ){
				  // to all online users
				  m_serverEngine.getEventsRouter().addPendingToALL( new CMD( "SHOW_MESSAGE", m_login, new String[]{message}));
			  }else{
				  boolean foundUser = m_serverEngine.getEventsRouter().addPendingToUser( new CMD( "SHOW_MESSAGE", m_login, new String[]{message}), userName );
				  if( !foundUser )
					  errorUImsg = "User is not online: " + userName;
			  }
			  if( errorUImsg != null ){
				  out.writeUTF(errorUImsg);
			  } else
				  out.writeUTF("T");
			  break;
			  // internal Jetty web services
			  case 251:
			  String url = in.readUTF();
			  int countParamName = in.read();
			  MultiMap<String> mm = new MultiMap<String>();
			  for(int i = 0; i < countParamName; i++){
				  String name = in.readUTF();
				  int countValuesForParam = in.read();
				  for(int j = 0; j < countValuesForParam; j++){
					  String val = in.readUTF();
					  mm.add(name, val);
				  }
			  }
			  InternalHttpRequest hreq = new InternalHttpRequest(user);
			  hreq.setParameters(mm);
			  InternalHttpResponse hres = new InternalHttpResponse(out);
			  OldNanoHandler ha = new OldNanoHandler();
			  try{
			  ha.processJsonURLs(url, hreq, new Properties(), hres);
			  }catch(Throwable t){
			  	out.writeUTF("F"); out.writeUTF(t.getMessage());
			  }
			  break;
			  // 252  - ScGetNodeGroupPermissionTree
			  case 252: new ScGetNodeGroupPermissionTree(null)
							.runCommandServer(in, out, UserManager.getInstance().getNodeGroupsTreePermissions(user) ); break;
			  
			  case 256: 
				  GUIWorkerMethods gwm = new GUIWorkerMethods(m_serverEngine, m_login);
				  gwm.processPolicyTreeUpdateWithType(out, in);
			  break;
			  case 257: processUndeployAll(in,out); break;
			  case 258:
				  // create message
				  String agtID = in.readUTF();
				  AgentCard acRslvd = m_serverEngine.getAgentRepository().getAgentCardByID(agtID);
				  String sev = in.readUTF();
				  String host = in.readUTF();
				  String grp = in.readUTF();
				  String app = in.readUTF();
				  String obj = in.readUTF();
				  String txt = in.readUTF();
				  String agtHost = in.readUTF();
					String source = in.readUTF();
					String key = in.readUTF();
					String closeMask = in.readUTF();

			  SEventFwd sm = SMessage.createMessage( Severity.getSeverity(sev), 0, host, app, obj, grp, txt);
			  sm.setNode(host);
					sm.setT1(agtID);
					sm.setAgentNode(agtHost);
					sm.setSource(source);
					sm.setKey(key);
					sm.setCloseMask(closeMask);

				if( acRslvd != null ) // submit via agent
					ServerEngine.getInstance().getEventsRouter().submitNewMessage( Collections.singletonList(sm), acRslvd );
				else // submit only to servers
					ServerEngine.getInstance().getEventsRouter().submitNewMessageInternal( sm );
				
			  out.writeUTF(sm.getID());
			  out.writeUTF("T");
			  break;
			  case 259:
			  GUIBackupSlaveMethods.processOutages(in, out, m_login); break;
			  default:
				  knownCMD = false;
				  RTLogger.print(2, "unknown command: " + command);
		  }
		}
		catch(IOException ioe){
		  RTLogger.print(3, "Client connection failed", ioe);
		}
		catch(Throwable e){
		  RTLogger.print(2, "error0256 ", e);
		  try{
			  String message = e.getMessage();
			  out.writeUTF(message);
			  try{ out.writeUTF("T"); }catch(Throwable e1 ){}
		  }catch(Throwable e1 ){}
		}
		return knownCMD;
	}


    private void processUpdateIndiAttributes(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        String indiID = in.readUTF();
        String attributeName = in.readUTF();
        String attributeValue = in.readUTF();
        SEventFwd sef = m_serverEngine.getEventsRouter().getEvent(indiID);
        if (sef == null) {
            out.writeUTF("Indication not found. ID=" + indiID);
        } else {
            if (EventStorageUtils.setCustomAttribute(sef, attributeName, attributeValue)) {
                m_serverEngine.getEventsRouter().updateEventsManual(Collections.singletonList(sef), m_login);
                m_serverEngine.getEventsRouter().getClientProxyMgr().addUpdatedToClients(sef);
                out.writeUTF("T");
            } else {
                out.writeUTF("Not supported attribute: " + attributeName);
            }
        }
    }

    private void processUnlinkAgents(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        int pathCount = in.readInt();
        boolean allowed = true;
        List<String> paths = new ArrayList<String>(pathCount);
        for (int i = 0; i < pathCount; i++) {
            String path = in.readUTF();
            if (allowed && !UserManager.getInstance().checkAction4NodeGroupTree(m_userRole.getID(), PGEntityAction.MODIFY, path)) {
                allowed = false;
            }
            paths.add(path);
        }
        try {
            if (allowed) {
                StringBuilder sb = new StringBuilder();
                NodeGroupRepository.getInstance().unlinkAgent(paths, sb);
                m_serverEngine.getEventsRouter().notifyNodeGroupChange();
                if (sb.length() == 0) {
                    out.writeUTF("T");
                } else {
                    RTLogger.print(3, "Unlink operation impossible. Paths not found: " + sb);
                    out.writeUTF(sb.toString());
                }
                for (String pathUnlinked : paths) {
                    ServerEngine.getInstance().getAuditLog().log(m_login, "UNLINK", pathUnlinked, "NodeGroups");
                }
            } else {
                out.writeUTF("Insufficient rights. Operation not permitted.");
            }
        } catch (Throwable e) {
            out.writeUTF(e.getMessage());
        }
    }

    private void processLinkAgents(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        String path = in.readUTF();
        int size = in.readInt();
        List<String> agentIDs = new ArrayList<String>(size);
        for (int i = 0; i < size; i++) {
            String agentID = in.readUTF();
            agentIDs.add(agentID);
        }
        try {
            if (UserManager.getInstance().checkAction4NodeGroupTree(m_userRole.getID(), PGEntityAction.MODIFY, path)) {
                NodeGroupRepository.getInstance().linkAgent(path, agentIDs);
                m_serverEngine.getEventsRouter().notifyNodeGroupChange();
                out.writeUTF("T");
                for (String agentID : agentIDs) {
                    ServerEngine.getInstance().getAuditLog().log(m_login, "LINK", agentID, path);
                }
            } else {
                out.writeUTF("Insufficient rights. Operation not permitted.");
            }
        } catch (Throwable e) {
            out.writeUTF(e.getMessage());
        }
    }

    private void processRenameNodeGroup(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        String pathOld = in.readUTF();
        String pathNew = in.readUTF();
        try {
            if (UserManager.getInstance().checkAction4NodeGroupTree(m_userRole.getID(), PGEntityAction.MODIFY, pathOld)) {
                NodeGroupRepository nodeGroupRepository = NodeGroupRepository.getInstance();
                if (nodeGroupRepository.getNodeGroupTree().searchPath(nodeGroupRepository.normalizeNgPath(pathOld), "") != null) {
                    nodeGroupRepository.renameNodeGroup(pathOld, pathNew);
                    m_serverEngine.getEventsRouter().notifyNodeGroupChange();
                    out.writeUTF("T");
                    ServerEngine.getInstance().getAuditLog().logRename(m_login, pathOld, pathNew);
                } else {
                    RTLogger.print(1, "NG rename not possible. Path not found: " + pathOld);
                    out.writeUTF("Path not found: " + pathOld);
                }
            } else {
                out.writeUTF("Insufficient rights. Operation not permitted.");
            }
        } catch (Throwable e) {
            out.writeUTF(e.getMessage());
        }
    }

    private void processDeleteNodeGroups(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        int count = in.readInt();
        boolean allowed = true;
        List<String> ngroups = new ArrayList<String>(count);
        for (int i = 0; i < count; i++) {
            String path = in.readUTF();
            if (allowed && !UserManager.getInstance().checkAction4NodeGroupTree(m_userRole.getID(), PGEntityAction.MODIFY, path)) {
                allowed = false;
            }
            ngroups.add(path);
        }
        try {
            if (allowed) {
                List<String> notFoundPaths = NodeGroupRepository.getInstance().deleteNodeGroup(ngroups);
                if (notFoundPaths.isEmpty()) {
                    m_serverEngine.getEventsRouter().notifyNodeGroupChange();
                    out.writeUTF("T");
                } else {
                    RTLogger.print(3, "Delete impossible. Paths not found: " + notFoundPaths);
                    out.writeUTF("not found: " + notFoundPaths);
                }
                List<String> deleted = new ArrayList<String>(ngroups);
                deleted.removeAll(notFoundPaths);
                for (String pgPath : deleted) {
                    ServerEngine.getInstance().getAuditLog().logDelete(m_login, pgPath);
                }
            } else {
                out.writeUTF("Insufficient rights. Operation not permitted.");
            }
        } catch (Throwable e) {
            out.writeUTF(e.getMessage());
        }
    }

    private void processAddNodeGroups(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        String path = in.readUTF();
        try {
            GroupTreeObject toCheck = NodeGroupRepository.getInstance().getNodeGroupTree().searchLongestExistingPath(path);
            if (toCheck != null && UserManager.getInstance().checkAction4NodeGroupTree(m_userRole.getID(), PGEntityAction.MODIFY, toCheck.getPath())) {
                NodeGroupRepository.getInstance().addNodeGroup(path);
                m_serverEngine.getEventsRouter().notifyNodeGroupChange();
                out.writeUTF("T");
                ServerEngine.getInstance().getAuditLog().logCreate(m_login, path);
            } else {
                out.writeUTF("Insufficient rights. Operation not permitted.");
            }
        } catch (Throwable e) {
            out.writeUTF(e.getMessage());
        }
    }

    private List<PolicyDeployed> getPolicyDeployedByType(AgentCard ac, Map<String, String> policies, String type, Collection<String> disabled) {
        List<PolicyDeployed> policyList = new LinkedList<>();
        Map<Assignment, Object> asnExpected = m_serverEngine.getAssignmentRepository().getAssignments(ac.getAgentID());
        for (Map.Entry<String, String> en : policies.entrySet()) {
            PolicyDeployed pd = new PolicyDeployed();
            pd.setPolicyName(en.getKey());
            pd.setPolicyType(type);
            pd.setPolicyVersionAgent(en.getValue());
            pd.setPolicyDisabled(disabled.contains(en.getKey()));

            AbstractPolicy p = null;
            if ("mon".equals(type)) {
                p = m_serverEngine.getPolicyRepository().getMonitorPolicy(en.getKey());
            } else if ("msg".equals(type)) {
                p = m_serverEngine.getPolicyRepository().getMessagePolicy(en.getKey());
            }

            if (p == null) {
                pd.setPolicyVersionServer("-");
            } else {
                pd.setPolicyVersionServer(p.getVersion());
            }
            policyList.add(pd);
        }
        for (Assignment asn : asnExpected.keySet()) {
            if (type.equals(asn.getType()) && !policies.containsKey(asn.getName())) {
                PolicyDeployed pd = new PolicyDeployed();
                pd.setPolicyName(asn.getName());
                pd.setPolicyType(type);
                pd.setPolicyVersionAgent("");
                pd.setPolicyDisabled(false);

                AbstractPolicy p = null;
                if ("mon".equals(type)) {
                    p = m_serverEngine.getPolicyRepository().getMonitorPolicy(asn.getName());
                } else if ("msg".equals(type)) {
                    p = m_serverEngine.getPolicyRepository().getMessagePolicy(asn.getName());
                }

                if (p == null) {
                    pd.setPolicyVersionServer("-");
                } else {
                    pd.setPolicyVersionServer(p.getVersion());
                }
                policyList.add(pd);
            }
        }
        return policyList;
    }

    private void processGetStrings(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        String className = in.readUTF();
        int paramSize = in.readInt();
        String[] params = null;
        if (paramSize > 0) {
            params = new String[paramSize];
            for (int i = 0; i < paramSize; i++) {
                params[i] = in.readUTF();
            }
        }

        try {
            Class plugin = BMClassLoader.findClass2(className);
            if (IPluginSt.class.isAssignableFrom(plugin)) {
                try {
                    Constructor constr = plugin.getConstructor(null);
                    IPluginSt obj = (IPluginSt) constr.newInstance(null);
                    List<String> res;
                    try {
                        res = obj.execute(params);
                    } catch (Throwable e) {
                        out.writeBoolean(false);
                        out.writeUTF("" + e.getMessage());
                        return;
                    }

                    for (String string : res) {
                        out.writeBoolean(true);
                        out.writeUTF(string);
                    }

                    out.writeBoolean(false); //end stream
                    out.writeUTF("T");
                } catch (Throwable e) {
                    out.writeBoolean(false);
                    out.writeUTF("Error initialization: " + className);
                }
            } else {
                out.writeBoolean(false);
                out.writeUTF("Failed plugin: " + className);
            }
        } catch (ClassNotFoundException e) {
            out.writeBoolean(false);
            out.writeUTF("Server does not support: " + className);
        }
    }

    private void processGetIODataStreamObject(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        String className = in.readUTF();
        int paramSize = in.readInt();
        String[] params = null;
        if (paramSize > 0) {
            params = new String[paramSize];
            for (int i = 0; i < paramSize; i++) {
                params[i] = in.readUTF();
            }
        }

        try {
            Class plugin = BMClassLoader.findClass2(className);
            if (IPluginIO.class.isAssignableFrom(plugin)) {
                try {
                    Constructor constr = plugin.getConstructor(null);
                    IPluginIO obj = (IPluginIO) constr.newInstance(null);
                    List<IODataStream> res;
                    try {
                        res = obj.execute(params);
                    } catch (Throwable e) {
                        out.writeBoolean(false);
                        out.writeUTF("" + e.getMessage());
                        return;
                    }

                    for (IODataStream io : res) {
                        out.writeBoolean(true);
                        io.send(out);
                    }

                    out.writeBoolean(false); //end stream
                    out.writeUTF("T");
                } catch (Throwable e) {
                    out.writeBoolean(false);
                    out.writeUTF("Error initialization: " + className);
                }
            } else {
                out.writeBoolean(false);
                out.writeUTF("Failed plugin: " + className);
            }
        } catch (ClassNotFoundException e) {
            out.writeBoolean(false);
            out.writeUTF("Server does not support: " + className);
        }
    }

    private void userAuth(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        String login = in.readUTF();
        String encryptedPass = in.readUTF();
        UserRole role = null;
        try {
            role = UserManager.getInstance().checkUser(login, encryptedPass);
        } catch (Throwable e) {
            RTLogger.print(3, "UserAuthCheck failed", e);
        }
        out.writeBoolean(role != null);
    }

    private void processGetUserAttributes(final SDataOutputStream out) throws IOException {
        Map<String, String> attr = new LinkedHashMap<String, String>();
        attr.put("USER_AGENTS_FILTERED", "" + UserManager.getInstance().isUserNodeGroupFiltered(m_login));
        Iterator<Map.Entry<String, String>> attrIterator = attr.entrySet().iterator();
        out.writeBoolean(attrIterator.hasNext());        //if no attributes is supported by server, then return "no more attributes" (hasNext=false)
        while (attrIterator.hasNext()) {          //loop of all available attributes
            Map.Entry<String, String> en = attrIterator.next();
            out.writeUTF(en.getKey()); //name of attribute
            out.writeUTF(en.getValue()); //value of attribute

            out.writeBoolean(attrIterator.hasNext());            //if there is a not written attribute - write has next=true
        }
    }

    @Deprecated
    private void processGetMemAnnotations(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        String filter = in.readUTF();
        Pattern filterP = null;
        try {
            if (filter != null && filter.length() > 0) {
                filterP = Pattern.compile(filter);
            }
        } catch (Throwable e) {
            RTLogger.print(5, "GET_MEM_ANNOTATIONS Pattern invalid: " + filter);
        }

        String ids = in.readUTF();
        String[] arr = ids.split("\\s*,\\s*");
        for (String eventId : arr) {
            SEventFwd sef = m_serverEngine.getEventsRouter().getEvent(eventId);
            if (sef != null) {
                ArrayList<String> annotations = new ArrayList<String>(sef.getAnnotations());
                if (filterP != null) {
                    Iterator<String> iit = annotations.iterator();
                    while (iit.hasNext()) {
                        String stringAnnot = iit.next();
                        Matcher m = filterP.matcher(stringAnnot);
                        if (!m.matches()) {
                            iit.remove();
                        }
                    }
                }
                if (annotations.size() > 0) {
                    out.writeBoolean(true);
                    out.writeUTF(eventId);
                    int size = annotations.size();
                    out.writeInt(size);
                    for (String annotation : annotations) {
                        out.writeUTF(annotation);
                    }
                }
            }
        }
        out.writeBoolean(false);
    }

    private void processGetSlaves(final SDataOutputStream out) throws IOException {
        Iterator<SlaveServerCard> it = new ArrayList<SlaveServerCard>(m_serverEngine.getSlaves()).iterator();
        out.writeBoolean(it.hasNext());
        while (it.hasNext()) {
            SlaveServerCard ssc = it.next();
            out.writeUTF(ssc.getHostName());
            out.writeUTF(ssc.getUser());
            out.writeInt(ssc.getScenario());
            out.writeBoolean(it.hasNext());
        }
    }

    /**
     * Saves list of policies on the slave server.
     */
    private void processSaveOutagePoliciesSlave(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        try {
            String owner = getUsernameForSlave(m_login);

            String slaveName = in.readUTF();
            int size = in.readInt();

            List<ServerPolicyTemplate> list = new LinkedList<ServerPolicyTemplate>();
            for (int i = 0; i < size; i++) {
                OutagePolicy sp = new OutagePolicy("temp", "temp");
                sp.read(in);
                sp.setOwner(owner);
                list.add(sp);
            }
            SlaveServerCard ssc = m_serverEngine.getSlave(slaveName);
            if (ssc != null) {
                ScSaveServerPolicies sc = new ScSaveServerPolicies(ssc, list);
                sc.run();
                if (!sc.isSuccess()) {
                    throw sc.getLastException();
                }
                out.writeUTF("T");
            } else {
                out.writeUTF("Slave Server not found: " + slaveName);
            }
        } catch (Throwable e) {
            out.writeUTF(e.toString());
        }
    }

    /**
     * Reads the modify policies sent for a slave server and rejects the request as incompatible.
     */
    private void processSaveModifyPoliciesSlave(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        try {
            //user that issued the request
            getUsernameForSlave(m_login);

            in.readUTF();
            int size = in.readInt();

            for (int i = 0; i < size; i++) {
                ModifyServerPolicy sp = new ModifyServerPolicy("temp", "temp");
                sp.read(in);
            }
            out.writeUTF("Operation rejected! Your version of the UI is incompatible with current version of the server.");
        } catch (Throwable e) {
            out.writeUTF(e.toString());
        }
    }

    /**
     * Saves list of policies on the slave server.
     */
    private void processSaveExtendedPoliciesSlave(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        try {
            String owner = getUsernameForSlave(m_login);

            String slaveName = in.readUTF();
            int size = in.readInt();

            List<ServerPolicyTemplate> list = new LinkedList<ServerPolicyTemplate>();
            for (int i = 0; i < size; i++) {
                ExtendedServerPolicy sp = new ExtendedServerPolicy("temp", "temp");
                sp.read(in);
                sp.setOwner(owner);
                list.add(sp);
            }

            SlaveServerCard ssc = m_serverEngine.getSlave(slaveName);
            if (ssc != null) {
                {
                    ScValidateCmd validate = new ScValidateCmd(ssc, "SAVE_SERVER_POLICIES_EXT");
                    validate.run();
                    if (!validate.isSuccess()) {
                        throw new RuntimeException("Request can not be processed. Slave server version is too old.");
                    }
                }
                ScSaveExtendedPolicies sc = new ScSaveExtendedPolicies(ssc, list);
                sc.run();
                if (!sc.isSuccess()) {
                    throw sc.getLastException();
                }
                out.writeUTF("T");
            } else {
                out.writeUTF("Slave Server not found: " + slaveName);
            }
        } catch (Throwable e) {
            out.writeUTF(e.toString());
        }
    }

    /**
     * Saves policies ordering on the slave server.
     */
    private void processSetSlavePoliciesOrder(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        try {
            String slaveName = in.readUTF();
            int size = in.readInt();

            List<String> ids = new ArrayList<String>(size);
            for (int i = 0; i < size; i++) {
                ids.add(in.readUTF());
            }
            SlaveServerCard ssc = m_serverEngine.getSlave(slaveName);
            if (ssc != null) {
                ScSetServerPoliciesOrder sc = new ScSetServerPoliciesOrder(ssc, ids);
                sc.run();
                if (!sc.isSuccess()) {
                    throw sc.getLastException();
                }
                out.writeUTF("T");
            } else {
                out.writeUTF("Slave Server not found: " + slaveName);
            }
        } catch (Throwable e) {
            out.writeUTF(e.toString());
        }
    }

    /**
     * Saves policies ordering on the slave server.
     */
    private void processSetSlavePoliciesOrderMod(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        try {
            String slaveName = in.readUTF();
            int size = in.readInt();

            List<String> ids = new ArrayList<String>(size);
            for (int i = 0; i < size; i++) {
                ids.add(in.readUTF());
            }
            SlaveServerCard ssc = m_serverEngine.getSlave(slaveName);
            if (ssc != null) {
                {
                    ScValidateCmd validate = new ScValidateCmd(ssc, "SAVE_SERVER_POLICIES_EXT");
                    validate.run();
                    if (!validate.isSuccess()) {
                        throw new RuntimeException("Request can not be processed. Slave server version is too old.");
                    }
                }
                ScSetExtendedServerPoliciesOrder sc = new ScSetExtendedServerPoliciesOrder(ssc, ids);
                sc.run();
                if (!sc.isSuccess()) {
                    throw sc.getLastException();
                }
                out.writeUTF("T");
            } else {
                out.writeUTF("Slave Server not found: " + slaveName);
            }
        } catch (Throwable e) {
            out.writeUTF(e.toString());
        }
    }

    /**
     * Saves policies ordering.
     */
    private void processSetServerPoliciesOrder(final SDataOutputStream out, final SDataInputStream in, final IServerPolicyManager<? extends ServerPolicyTemplate> policyManager) throws IOException {
        try {
            int size = in.readInt();
            List<String> ids = new ArrayList<String>(size);
            for (int i = 0; i < size; i++) {
                ids.add(in.readUTF());
            }
            policyManager.setOrder(ids);
            out.writeUTF("T");
        } catch (Throwable e) {
            out.writeUTF(e.toString());
        }
    }


    /**
     * Writes the server policies of the given manager together with their status.
     */
    private void processGetServerPoliciesStatus(final IServerPolicyManager<? extends ServerPolicyTemplate> manager, final SDataOutputStream out) throws IOException {
        if (manager != null) {
            List<? extends ServerPolicyTemplate> list = manager.getServerPoliciesOrdered(m_login);
            out.writeInt(list.size());

            for (ServerPolicyTemplate sp : list) {
                ServerPolicyStatus sps = manager.getPolicyStatus(sp, m_login);
                sp.send(out);
                sps.send(out);
            }
        } else {
            out.writeInt(-1);
        }
    }

    private void processGetModifyServerPoliciesStatusReadOnly(final ModifyIndicationManager indicationManager, final SDataOutputStream out) throws IOException {
        if (indicationManager != null) {
            List<ExtendedServerPolicy> list = indicationManager.getServerPoliciesOrdered(m_login);
            out.writeInt(list.size());

            for (ExtendedServerPolicy ep : list) {
                ModifyServerPolicy sp = new ModifyServerPolicy(ep);
                ServerPolicyStatus sps = indicationManager.getPolicyStatus(ep, m_login);
                sps.m_access = ServerPolicyStatus.ACCESS_READONLY;
                sp.send(out);
                sps.send(out);
            }
        } else {
            out.writeInt(-1);
        }
    }

  private void processSaveServerPolicies( final IServerPolicyManager om, final SDataOutputStream out,
      final SDataInputStream in, final String user, final int command ) throws Exception {
    final int count = in.readInt();
    final StringBuilder sb = new StringBuilder();
    for ( int i = 0; i < count; i++ ) {
      boolean deprecated = false;
      ServerPolicyTemplate sp;
      switch ( command ) {
      case 135:
        sp = new OutagePolicy( "temp", "temp" );
        break;
      case 140:
        sp = new AgentOutagePolicy();
        break;
      case 145:
        sp = new ModifyServerPolicy( "temp", "temp" );
        deprecated = true;
        break;
      case 231:
        sp = new ExtendedServerPolicy( "temp", "temp" );
        break;
      default:
        throw new IOException( "Server can't process request" );
      }
      sp.read( in );
      if ( om != null ) {
        if ( !deprecated ) {
          if ( om instanceof AgentOutageManager && sp instanceof AgentOutagePolicy ) {
            final AgentOutageManager am = (AgentOutageManager)om;
            final AgentOutagePolicy ap = (AgentOutagePolicy)sp;
            if ( am.equals4UserAdHoc( ap ) ) {
              sb.append( "Agent AdHoc maintenance configuration already exist" );
            } else {
              om.updateServerPolicy( sp, user );
            }
          } else {
            om.updateServerPolicy( sp, user );
          }
        } else {
          sb.append(
            "Operation rejected! Your version of the UI is incompatible with current version of the server." );
        }
      } else {
        if ( sb.length() == 0 )
          sb.append( "Outage Manager is not activated on the server" );
      }
    }
    if ( sb.length() > 0 ) {
      out.writeUTF( sb.toString() );
    } else {
      out.writeUTF( "T" );
    }
  }

  private void processDeleteServerPolicies( final IServerPolicyManager om, final SDataOutputStream out,
      final SDataInputStream in ) throws Exception {
    final int count = in.readInt();
    final List< String > ids = new ArrayList<>( count );
    for ( int i = 0; i < count; i++ ) {
      final String id = in.readUTF();
      ids.add( id );
    }
    String byWhom = in.readUTF();
    if ( byWhom.length() == 0 )
      byWhom = "User:" + m_login;
    if ( !byWhom.startsWith( "User:" ) ) {
      byWhom = "User:" + byWhom;
    }
    if ( om != null ) {
      final HashMapMap< SlaveServerCard, String > m_toSlaves = new HashMapMap<>();
      for ( String id : ids ) {
        final SlaveServerCard ssc = om.getSlaveServer( id );
        if ( ssc != null ) {
          m_toSlaves.putV( ssc, id );
        } else {
          om.deletePolicy( id );
          String who = byWhom.startsWith( "User:" ) ? byWhom.substring( 5 ) : byWhom;
          String what = "AgentOutagePolicy";
          if ( om instanceof OutageManager ) {
            what = "OutagePolicy";
          } else if ( om instanceof ModifyIndicationManager ) {
            what = "ExtendedServerPolicy";
          }
          ServerEngine.getInstance().getAuditLog().logDelete( who, what + "/" + id );
        }
      }
      final StringBuilder sb = new StringBuilder();
      boolean iserr = false;
      for ( Map.Entry< SlaveServerCard, Map< String, Object > > entry : m_toSlaves.entrySet() ) {
        SlaveServerCard ssc = entry.getKey();
        if ( ssc != null ) {
          final Map< String, Object > value = entry.getValue();
          if ( value != null && value.size() > 0 ) {
            // there are servers to propagate to
            final List< String > idL = new ArrayList<>( value.keySet() );
            final String slaveUser = getUsernameForSlave( byWhom );
            com.britevio.ctrl.sc.ServerClient sc = null;
            if ( om instanceof ModifyIndicationManager ) {
              sc = new ScDeleteExtendedServerPolicy( ssc, idL, slaveUser );
            } else if ( om instanceof AgentOutageManager ) {
              sc = new ScDeleteAgentOutagePolicy( ssc, idL, slaveUser );
            } else if ( om instanceof OutageManager ) {
              sc = new ScDeleteServerPolicy( ssc, idL, slaveUser );
            }
            if ( sc != null ) {
              sc.run();
              if ( !sc.isSuccess() ) {
                iserr = true;
                sb.append( "\nError deleting on the slave: " ).append( ssc.getHostName() ).append( "\npolicy IDs: " ).append(
                  idL ).append( "\nError: " ).append(
                  sc.getLastException() == null ? "unknown" : sc.getLastException().toString() );
              }
            }
          }
        }
      }
      if ( iserr ) {
        out.writeUTF( sb.toString() );
      } else {
        out.writeUTF( "T" );
      }
    } else {
      out.writeUTF( "Outage Manager is not activated on the server" );
    }
  }

  private String getUsernameForSlave( String byWhom ) {
    return byWhom + "@@" + ServerEngine.getInstance().getServerProps().getHostname();
  }

  private void processEnableDisableServerPolicy( final IServerPolicyManager om, final SDataOutputStream out,
      final SDataInputStream in, final String user ) throws IOException {
    final boolean enable = in.readBoolean();
    String byWhom = in.readUTF();
    final int overridePostAction = in.readInt();
    if ( byWhom.length() == 0 ) {
      byWhom = "User:" + user;
    }
    if ( !byWhom.startsWith( "User:" ) ) {
      byWhom = "User:" + byWhom;
    }
    final List< String > ids = new LinkedList<>();
    while ( in.readBoolean() ) {
      final String id = in.readUTF();
      ids.add( id );
    }
    final HashMapMap< SlaveServerCard, String > m_toSlaves = new HashMapMap<>();
    if ( om != null ) {
      final StringBuilder sb = new StringBuilder( "ServerPolicies not found: " );
      {
        boolean err = false;
        for ( String id : ids ) {
          final ServerPolicyTemplate sp = om.getServerPolicy( id );
          final SlaveServerCard ssc = om.getSlaveServer( id );
          if ( ssc == null && sp != null ) {
            // it is a saved config on the master
            if ( !enable && overridePostAction > 0 ) {
              int eventCode = 5;
              switch ( overridePostAction ) {
              case 1:
                eventCode = 6;
                break;
              case 5:
                eventCode = 7;
                break;
              default:
                break;
              }
              sp.setDisabled( byWhom, eventCode );
              if ( sp instanceof OutagePolicy ) {
                ServerEngine.getInstance().getAuditLog().logModify( user, "OutagePolicy/" + id,
                  "Disable+" + ServerPolicyTemplate.getActionLabel( overridePostAction ) );
              } else if ( sp instanceof AgentOutagePolicy ) {
                ServerEngine.getInstance().getAuditLog().logModify( user, "AgentOutagePolicy/" + id,
                  "Disable+" + ServerPolicyTemplate.getActionLabel( overridePostAction ) );
              }
            } else {
              if ( enable ) {
                sp.setEnabled( byWhom );
              } else {
                sp.setDisabled( byWhom );
              }
              if ( sp instanceof ExtendedServerPolicy ) {
                ServerEngine.getInstance().getAuditLog().logModify( user, "ExtendedServerPolicy/" + id,
                  enable ? "Enable" : "Disable" );
              } else if ( sp instanceof OutagePolicy ) {
                ServerEngine.getInstance().getAuditLog().logModify( user, "OutagePolicy/" + id,
                  enable ? "Enable" : "Disable" );
              } else if ( sp instanceof AgentOutagePolicy ) {
                ServerEngine.getInstance().getAuditLog().logModify( user, "AgentOutagePolicy/" + id,
                  enable ? "Enable" : "Disable" );
              }
            }
          } else if ( ssc != null ) {
            m_toSlaves.putV( ssc, id );
          } else {
            sb.append( "\n" ).append( id );
            err = true;
          }
        }
        for ( Map.Entry< SlaveServerCard, Map< String, Object > > entry : m_toSlaves.entrySet() ) {
          final SlaveServerCard ssc = entry.getKey();
          if ( ssc != null ) {
            final Map< String, Object > value = entry.getValue();
            if ( value != null && value.size() > 0 ) {
              final List< String > idL = new ArrayList<>( value.keySet() );
              final String slaveUser = getUsernameForSlave( byWhom );
              com.britevio.ctrl.sc.ServerClient sc = null;
              if ( om instanceof ModifyIndicationManager ) {
                sc = new ScEnableExtendedServerPolicy( ssc, idL, enable, slaveUser, overridePostAction );
              } else if ( om instanceof AgentOutageManager ) {
                sc = new ScEnableAgentOutagePolicy( ssc, idL, enable, slaveUser, overridePostAction );
              } else if ( om instanceof OutageManager ) {
                sc = new ScEnableServerPolicy( ssc, idL, enable, slaveUser, overridePostAction );
              }
              if ( sc != null ) {
                ssc.getServerClient().start( sc );
              }
            }
          }
        }
        if ( err ) {
          out.writeUTF( sb.toString() );
        } else {
          out.writeUTF( "T" );
        }
      }
    } else {
      out.writeUTF( "Outage Manager is not activated on the server" );
    }
  }

  private void processGetServerPolicy( final IServerPolicyManager om, final SDataOutputStream out,
      final SDataInputStream in ) throws IOException {
    final String id = in.readUTF();
    if ( om != null ) {
      final ServerPolicyTemplate sp = om.getServerPolicy( id );
      if ( sp != null ) {
        out.writeInt( 1 );
        sp.send( out );
      } else {
        out.writeInt( 0 );
      }
    } else {
      out.writeInt( -1 );
    }
  }

  private void reopenIndi( final SDataOutputStream out, final SDataInputStream in ) throws IOException {
    final int size = in.readInt();
    final List< String > ids = new ArrayList<>( size );
    for ( int i = 0; i < size; i++ ) {
      final String ID = in.readUTF();
      ids.add( ID );
    }
    try {
      m_serverEngine.getEventsRouter().reopenIndi( ids, m_login );
      out.writeUTF( "T" );
    } catch ( final Throwable e ) {
      out.writeUTF( e.getMessage() );
    }
  }

  private void ownIndi( final SDataOutputStream out, final SDataInputStream in, final int command ) throws IOException {
    try {
      final long time = System.currentTimeMillis();
      final EventOperations eo = m_serverEngine.getEventsRouter().getEventOperations();
      final EventOperations eoOutage = m_serverEngine.getEventsRouter().getEventOperationsOutage();
      // update sef_t5, add to inserted, send updated
      final List< SEventFwd > toUpdate = new LinkedList<>();
      final List< SEventFwd > toUpdateOutage = new LinkedList<>();
      final String user = in.readUTF();
      final int size = in.readInt();
      if ( user != null && user.length() > 255 ) {
        for ( int i = 0; i < size; i++ ) {
          in.readUTF();
        }
        out.writeUTF( "User name is too long" );
        RTLogger.print( 3,
          "Own indi rejected. Username is too long: " + user );
      } else {
        if ( command == 131 ) {
          for ( int i = 0; i < size; i++ ) {
            final String ID = in.readUTF();
            SEventFwd sef = eo.getEvent( ID );
            if ( sef != null ) {
              // update the sef
              sef.setT5( user + "\n" + time );
              toUpdate.add( sef );
            } else {
              sef = eoOutage.getEvent( ID );
              if ( sef != null ) {
                // update the sef
                sef.setT5( user + "\n" + time );
                toUpdateOutage.add( sef );
              }
            }
          }
          eo.markToInsertOrUpdateInDB( toUpdate );
          eo.getClientProxyMgr().addUpdatedToClients( toUpdate );
          eoOutage.markToInsertOrUpdateInDB( toUpdateOutage );
          eoOutage.getClientProxyMgr().addUpdatedToClients( toUpdateOutage );
        } else {
          // disown
          for ( int i = 0; i < size; i++ ) {
            final String ID = in.readUTF();
            SEventFwd sef = eo.getEvent( ID );
            if ( sef != null ) {
              // update the sef
              sef.setT5( "" );
              toUpdate.add( sef );
            } else {
              sef = eoOutage.getEvent( ID );
              if ( sef != null ) {
                // update the sef
                sef.setT5( "" );
                toUpdateOutage.add( sef );
              }
            }
          }
        }
        eo.markToInsertOrUpdateInDB( toUpdate );
        eo.getClientProxyMgr().addUpdatedToClients( toUpdate );
        eoOutage.markToInsertOrUpdateInDB( toUpdateOutage );
        eoOutage.getClientProxyMgr().addUpdatedToClients( toUpdateOutage );
        out.writeUTF( "T" );
      }
    } catch ( final Throwable e ) {
      out.writeUTF( "F" );
    }
  }

  private void processSearchPolicies( final SDataOutputStream out, final SDataInputStream in ) throws IOException {
    final String searchTextGlobal = in.readUTF();
    final int propsSize = in.readInt();
    final List< String > properties = new ArrayList<>();
    for ( int i = 0; i < propsSize; i++ ) {
      final String prop = in.readUTF();
      properties.add( prop );
    }
    if ( searchTextGlobal.length() > 0 ) {
      //search with the global text
      try {
        final SearchPolicies sp = new SearchPolicies( searchTextGlobal, properties );
        final Map< String, String > result = sp.getResult();
        out.writeInt( result.size() );
        for ( final String s : result.keySet() ) {
          out.writeUTF( s );
        }
        out.writeUTF( "T" );
      } catch ( final Throwable e ) {
        out.writeUTF( "" + e.getMessage() );
        out.writeUTF( "F" );
      }
    } else if ( properties.size() > 0 ) {
      //search by properties only
      try {
        final SearchPolicies sp = new SearchPolicies( properties );
        final Map< String, String > result = sp.getResult();
        out.writeInt( result.size() );
        for ( final String s : result.keySet() ) {
          out.writeUTF( s );
        }
        out.writeUTF( "T" );
      } catch ( final Throwable e ) {
        out.writeUTF( "" + e.getMessage() );
        out.writeUTF( "F" );
      }
    } else {
      //nothing to search for, reported as a failure
      try {
        out.writeUTF( "" );
        out.writeUTF( "F" );
      } catch ( final Exception e ) {
      }
    }
  }

  private void getDirHashShort( final SDataOutputStream out, final SDataInputStream in ) throws IOException {
    final String dir = in.readUTF();
    try {
      final File dirf = new File( dir );
      final String report;
      if ( dirf.equals( m_serverEngine.getBinariesRepository().getPackageDirectory() ) ) {
        report = FileSyncUtils.getShortDigestPackages( dirf );
      } else {
        report = FileSyncUtils.getShortDigest( dirf );
      }
      out.writeUTF( report );
      out.writeUTF( "T" );
    } catch ( final Throwable e ) {
      out.writeUTF( "" + e.getMessage() );
      out.writeUTF( "F" );
    }
  }

  private void getDirHash( final SDataOutputStream out, final SDataInputStream in ) throws IOException {
    final String dir = in.readUTF();
    try {
      final File dirf = new File( dir );
      final String report = FileSyncUtils.getDigest( dirf );
      out.writeUTF( report );
      out.writeUTF( "T" );
    } catch ( final Throwable e ) {
      out.writeUTF( "" + e.getMessage() );
      out.writeUTF( "F" );
    }
  }

  private void listSJobs( final SDataOutputStream out ) throws IOException {
    final String status = m_serverEngine.getServerJobManager().getStatus();
    out.writeUTF( status );
    out.writeUTF( "T" );
  }

  private void reloadSJobs( final SDataOutputStream out ) throws IOException {
    try {
      m_serverEngine.getServerJobManager().reInit();
      out.writeUTF( "T" );
    } catch ( final Throwable e ) {
      out.writeUTF( e.getMessage() );
    }
  }

  private void activateSJob( final SDataOutputStream out, final SDataInputStream in ) throws IOException {
    final String taskname = in.readUTF();
    final String bt = in.readUTF();
    try {
      final boolean isActive = Boolean.parseBoolean( bt );
      m_serverEngine.getServerJobManager().setActive( taskname, isActive );
      if ( isActive )
        ServerEngine.getInstance().getAuditLog().logEnable( m_login, "ServerJob", taskname );
      else
        ServerEngine.getInstance().getAuditLog().logDisable( m_login, "ServerJob", taskname );
      out.writeUTF( "T" );
    } catch ( final Throwable e ) {
      out.writeUTF( e.getMessage() );
    }
  }

  private void runSJobOnce( final SDataOutputStream out, final SDataInputStream in ) throws IOException {
    final String jname = in.readUTF();
    try {
      m_serverEngine.getServerJobManager().runJobOnce( jname );
      ServerEngine.getInstance().getAuditLog().log( m_login, "RUN_JOB", jname, null );
      out.writeUTF( "T" );
    } catch ( final Throwable e ) {
      out.writeUTF( e.getMessage() );
    }
  }

  private void getSJobConfig( final SDataOutputStream out, final SDataInputStream in ) throws IOException {
    final String jobName = in.readUTF();
    try {
      final String configToSend = m_serverEngine.getServerJobManager().getConfig( jobName );
      out.writeUTF( configToSend );
      out.writeUTF( "T" );
    } catch ( final Throwable e ) {
      out.writeUTF( e.getMessage() );
      out.writeUTF( "F" );
    }
  }

  private void setSJobConfig( final SDataOutputStream out, final SDataInputStream in ) throws IOException {
    final String config = in.readUTF();
    try {
      m_serverEngine.getServerJobManager().setConfig( config );
      ServerEngine.getInstance().getAuditLog().logModify( m_login, "ServerJob" );
      out.writeUTF( "T" );
    } catch ( final Throwable e ) {
      out.writeUTF( e.getMessage() );
    }
  }

  private void sendCMDtoUI( final SDataOutputStream out, final SDataInputStream in ) throws IOException {
    final String guiCmd = in.readUTF();
    final String toUsers = in.readUTF();
    final int paramSize = in.readInt();
    String[] params = new String[ paramSize ];
    if ( "SHOW_MESSAGE".equals( guiCmd ) ) {
      params = new String[ paramSize + 1 ];
      params[ 0 ] = "------- " + m_login + " : " + BM.m_sdf.format( new Date() ) + " -------";
      for ( int i = 1; i < params.length; i++ ) {
        final String prm = in.readUTF();
        params[ i ] = prm;
      }
    } else {
      for ( int i = 0; i < paramSize; i++ ) {
        final String prm = in.readUTF();
        params[ i ] = prm;
      }
    }
    final CMD cmd = new CMD( guiCmd, m_login, params );
    if ( toUsers.length() > 0 ) {
      final String[] users = toUsers.split( "\\s*,\\s*" );
      for ( String user : users ) {
        m_serverEngine.getEventsRouter().addPendingToUser( cmd, user );
      }
      out.writeUTF( "T" );
    } else {
      m_serverEngine.getEventsRouter().addPendingToALL( cmd );
      out.writeUTF( "T" );
    }
  }

  private void getConnectedUsers( final SDataOutputStream out ) throws IOException {
    final StringJoiner allConnectedUsers = new StringJoiner( "\u25ba" );
    m_users.entrySet().stream()
      .filter( en -> en.getValue() != null )
      .filter( en -> !en.getValue().isEmpty() )
      .map( Map.Entry::getKey )
      .forEach( allConnectedUsers::add );

    out.writeUTF( allConnectedUsers.toString() );
    out.writeUTF( "T" );
  }

  private void processValidate( final SDataOutputStream out, final SDataInputStream in ) throws IOException {
    final String cmdToValidate = in.readUTF();
    final Object res = m_acceptable.get( cmdToValidate );
    if ( res != null ) {
      out.writeUTF( "T" );
    } else {
      out.writeUTF( "F" );
      RTLogger.print( 6, "VALIDATION failed for cmd:" + cmdToValidate );
    }
    RTLogger.print( 6, "VALIDATION finished for cmd:" + cmdToValidate );
  }

  private void processGetPolicyVersions( final SDataOutputStream out ) throws IOException {
    final StringBuilder sb = new StringBuilder();
    final SPolicyRepository policyRepository = m_serverEngine.getPolicyRepository();
    final GroupTreeObject policyTree = policyRepository.getPolicyTree();
    List< GroupTreeObjectLast > policies = policyTree.getAllGTOLs();
    for ( GroupTreeObjectLast gtol : policies ) {
      String name = gtol.getName();
      String type = gtol.getType();
      if ( "mon".equals( type ) ) {
        final Policy p = policyRepository.getMonitorPolicy( name );
        if ( p != null ) {
          sb.append( gtol.getPath() ).append( ' ' ).append( "mon" ).append( ' ' ).append(
            p.getVersion() ).append( '\n' );
        }
      } else if ( "msg".equals( type ) ) {
        final MsgPolicy mp = policyRepository.getMessagePolicy( name );
        if ( mp != null ) {
          sb.append( gtol.getPath() ).append( ' ' ).append( "msg" ).append( ' ' ).append(
            mp.getVersion() ).append( '\n' );
        }
      }
    }
    out.writeUTF( sb.toString() );
    out.writeUTF( "T" );
  }

    private void processGetAgentVersions(final SDataOutputStream out) throws Exception {
        final StringBuilder sb = new StringBuilder();
        for (final String id : m_serverEngine.getAgentRepository().getAgentCards()
                .keySet()) {
            final AgentCard ac = m_serverEngine.getAgentRepository().getLocalAgentCard(id, true);
            if (ac != null) {
                final AgentInventoryCard aci = ac.getAgentInventoryCard();
                if (aci.isDiscovered()) {
                    // Entry format is id, version and '|' with no separator between id and
                    // version; undiscovered agents with port 0 get "-" in place of the version,
                    // other undiscovered agents are left out.
                    sb.append(id)
                            .append(aci.getAttribute(AgentInventoryCard.getPath("VERSION")))
                            .append('|');
                } else {
                    if (ac.getAgentPort() == 0) // not started-not discovered
                    {
                        sb.append(id).append("-").append('|');
                    }
                }
            }
        }

        for (final SlaveServerCard ssc : m_serverEngine.getSlaves()) {
            final ServerClientQ serverClient = ssc.getServerClient();
            if (serverClient.isOnline()) {
                serverClient.start("GET_AGENT_VERSIONS", null, new String[]{});
                // Blocks this worker until the slave request ends, polling every 100 ms; only
                // slaves reported online are asked.
                while (!serverClient.isFinished()) {
                    sleep(100);
                }
                if (serverClient.isSuccess()) {
                    sb.append(ssc.getAgentVersions());
                }
            }
        }

        out.writeUTF(sb.toString());
        out.writeUTF("T");

    }

    private void processUpdateIndication(final SDataOutputStream out,
            final SDataInputStream in) throws IOException {
        final List<SEventFwd> list = new LinkedList<>();
        while (in.readBoolean()) {
            final SEventFwd sef = new SEventFwd();
            sef.readSv2(in);
            list.add(sef);
        }
        // The acknowledgement is written before the events are applied, so the client's reply does
        // not depend on routing or forwarding.
        out.writeUTF("T");
        if (list.size() > 0) {
            m_serverEngine.getEventsRouter().updateEventsManual(list, m_login);
            for (final SlaveServerCard ssc : m_serverEngine.getSlaves()) {
                // Only scenario 2 slaves get the manual update, and the request is started without
                // waiting for it to finish.
                if (ssc.getScenario() == 2) {
                    ssc.getServerClient().start("UPDATE_INDICATION", null, list
                            .toArray(new SEventFwd[0]));
                }
            }
        }
    }

    private void processGetUIProfile(final SDataOutputStream out) throws IOException {
        final UserRole role = UserManager.getInstance().getRoleForUser(m_login);
        final String roleID = role.getID();
        File file = new File("srv/profiles/" + roleID + ".xml");
        // Administrators are pointed at a path that is not expected to exist, so the trailer below
        // reports "F" for them.
        if (role.getName().equalsIgnoreCase("Administrator")) {
            file = new File("srv/profiles/notexistingFile.f1112");
        }
        sendFile(out, file);
        // The trailer tells the client whether the file it just received was a real profile.
        if (file.exists()) {
            out.writeUTF("T");
        } else {
            out.writeUTF("F");
        }
    }

    /**
     * Checks GUI update.
     *
     * @param out the out
     * @param in  the in
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void processAnyUpdate(final SDataOutputStream out, final SDataInputStream in)
            throws IOException {
        final int uiversion = in.readInt();
        String msg = "";
        // Clients below 220 only get the outdated notice; the update check runs only for newer
        // clients. An empty message means no update.
        if (uiversion < 220) {
            msg = "You current version of the UI Client is outdated.\nPlease download the latest package from the server!\nhttp://"
                    + m_serverEngine.getServerProps().getHostname() + ":"
                    + m_serverEngine.getServerProps().getHTTPPort() + "/deploy/";
        } else {
            m_serverEngine.checkGUIUpdate();
            // checkGUIUpdate runs first so the best-fit version compared here is current.
            if (m_serverEngine.getUIVersionBestFit() > uiversion) {
                msg = "New UI Client version " + getUIVersionAsString(m_serverEngine
                        .getUIVersionBestFit())
                        + " is available.\nUse menu: \"Help\" -> \"About BOOM\" for update.";
            }
        }
        out.writeUTF(msg);
    }

    /**
     * Gets the uI version as string.
     *
     * @param version the version
     * @return the uI version as string
     */
    private String getUIVersionAsString(final int version) {
        // Versions are encoded as major*100000 + minor*1000 + rest. For example 230512 gives major
        // 2, 230512 - 200000 = 30512, 30512 / 1000 = 30, so "2.30"; the last three digits are
        // dropped.
        final int nmajor = version / 100000;
        int nminor = version - nmajor * 100000;
        nminor = nminor / 1000;
        return nmajor + "." + nminor;
    }

    /**
     * Sends the zipped MIB directory
     *
     * @param out the out
     */
    private void processGetMIBS(final SDataOutputStream out)
            throws IOException {
        final File mibsDir = new File("srv/mibs");
        // A missing MIB directory is signalled by length -1 followed by "F".
        if (!mibsDir.exists() || !mibsDir.isDirectory()) {
            out.writeInt(-1);
            out.writeUTF("F");
            return;
        }
        final File tmpZip = new File("mibs" + System.currentTimeMillis() + ".zip");
        try {
            Files.createFile(tmpZip.toPath());
            final ZIP zip = new ZIP();
            zip.zipDir(mibsDir.getCanonicalPath(), tmpZip.getCanonicalPath());
            try (FileInputStream fis = new FileInputStream(tmpZip)) {
                out.writeFile(fis);
                out.writeUTF("T");
            } catch (final Throwable th) {
                // read error
                out.writeUTF("F");
            }
        } finally {
            try {
                // The temp zip is removed on every path, including a failed zip or send.
                Files.deleteIfExists(tmpZip.toPath());
            } catch (final IOException ignored) {
                RTLogger.print(5, "can't delete temp file: " + tmpZip.getName());
            }

        }
    }

    /**
     * Gets the Master Update commit from GUI
     *
     * @param out the out
     * @param in  the in
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void processMasterUpdate(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        final String action = in.readUTF();

        // read the file
        final File tmp =
                new File("tmp" + System.currentTimeMillis() + ".zip"); // temporary zip file
        if (!tmp.createNewFile()) {
            RTLogger.print(1, "Master Update Error. Can't create an empty tmp file.");
            // The client has already started sending the zip, so its bytes must still be drained
            // or the next read on this stream would start mid-file.
            in.readFileToNULL("tmp");
            out.writeUTF("F");
            return;
        }
        final String filepath = tmp.getCanonicalPath();
        in.readFile(filepath);
        final ZIP zip = new ZIP();
        try {
            if (action.equalsIgnoreCase("BINARIES")) {
                final File bin = new File("./srv/packages");
                if (bin.exists() && bin.isDirectory()) {
                    final List<String> filesUnzipped = zip.unzip(filepath, "./srv/packages");
                    zip.deleteFilesExcept(filesUnzipped, "./srv/packages");
                    ServerEngine.getInstance().getBinariesRepository().getXmlFile(true);
                }
            } else if (action.startsWith("UPD_BINARIES")) {
                final File bin = new File("./srv/packages");
                if (bin.exists() && bin.isDirectory()) {
                    final List<String> filesUnzipped = zip.unzip(filepath, "./srv/packages");
                    final StrUtils su = new StrUtils();
                    // The first token of the quoted list is the action word itself, so package
                    // names start at index 1.
                    final String arr[] = su.processQuoted(action);
                    for (int i = 1; i < arr.length; i++) {
                        final String pkgname = su.removeQuotes(arr[i]);
                        if (!isInsideDir(bin, pkgname)) {
                            RTLogger.print(2, "Master Update: invalid package name: " + pkgname);
                            continue;
                        }
                        // Deletion is limited to each named package directory, so packages not
                        // listed keep their existing files.
                        zip.deleteFilesExcept(filesUnzipped, "./srv/packages/" + pkgname);
                    }
                    ServerEngine.getInstance().getBinariesRepository().getXmlFile(true);
                }
            } else if (action.equalsIgnoreCase("POLICIES_AND_ASSIGNMENTS")) {
                final List<String> filesUnzipped = zip.unzip(filepath, "./srv/policies");
                // The masks are added after unzipping and before the delete pass, so server-local
                // *.fgf.xml and *.fwd.xml files survive even when the upload lacks them.
                zip.addExceptionMask("*.fgf.xml"); // keep FGF groups -always on server
                zip.addExceptionMask("*.fwd.xml"); // keep destination groups -always on server
                zip.deleteFilesExcept(filesUnzipped, "./srv/policies");
                // now inform all that we have an update
                m_serverEngine.getPolicyRepository().init();
                ServerEngine.getInstance().getAssignmentRepository().init();
                m_serverEngine.getForwardManager().reinit();
            } else if (action.equalsIgnoreCase("ASSIGNMENTS")) {
                FileUtils.copyFile(tmp, new File(m_serverEngine.getAssignmentRepository().getAssignmentGroupsFile()));
                ServerEngine.getInstance().getAssignmentRepository().init();
            } else if (action.equalsIgnoreCase("NODEGROUPS")) {
                // The lock is static, so node group reloads from all GUI workers run one at a
                // time; cache clearing and notification happen after it is released.
                synchronized (m_nodeGroupLock) {
                    NodeGroupRepository.getInstance().loadFile(tmp.getAbsolutePath());
                }
                // now inform all that we have an update
                m_serverEngine.getForwardManager().cleanNodeGroupCache();
                m_serverEngine.getEventsRouter().notifyNodeGroupChange();
            } else if (action.equalsIgnoreCase("POLICIES")) {
                FileUtils.copyFile(tmp, new File(SPolicyRepository.getPolicyGroupsFile()));
                // now inform all that we have an update
                m_serverEngine.getPolicyRepository().init();
            } else {
                // An unknown action ends up in the catch below and is answered with "F"; the temp
                // file is still removed.
                throw new RuntimeException("unknown action: " + action);
            }

            // "T" is also sent when the packages directory is missing and nothing was unpacked.
            out.writeUTF("T");
        } catch (final Throwable e) {
            RTLogger.print(2, "Update from master failed", e);
            out.writeUTF("F");
        } finally {
            // remove temporary tmp.zip
            try {
                Files.deleteIfExists(tmp.toPath());
            } catch (final Throwable ignored) {
                RTLogger.print(5, "error deleting temp file: " + tmp.getName());
            }
        }
    }

    /**
     * Appending the separator makes a sibling such as "packages2" fail the prefix test. A name
     * that resolves to the base itself ("" or ".") also fails, because its canonical path lacks
     * the trailing separator. With base /x/srv/packages, "a" gives /x/srv/packages/a (true) and
     * "../etc" gives /x/srv/etc (false).
     */
    private static boolean isInsideDir(final File baseDir, final String name) throws IOException {
        final String base = baseDir.getCanonicalPath() + File.separator;
        return new File(baseDir, name).getCanonicalPath().startsWith(base);
    }

    private void processMasterUpdateTrigger(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        final String action = in.readUTF();
        final File tmp = new File("tmp" + System.currentTimeMillis() + ".zip");
        Files.createFile(tmp.toPath());
        final String slaves = in.readUTF();
        final ZIP zip = new ZIP();
        final String zipFile = tmp.getCanonicalPath();
        final List<ServerClient> runningClients = new ArrayList<>();
        try {
            // An action matching no branch leaves the empty temp file, which is still pushed to
            // the slaves.
            if (action.equalsIgnoreCase("BINARIES")) {
                final File bin = new File("./srv/packages");
                if (bin.exists() && bin.isDirectory()) {
                    final File files[] = bin.listFiles();
                    final List<String> directories = new LinkedList<>();
                    if (files != null) {
                        for (final File file : files) {
                            if (file.isDirectory()) {
                                directories.add(file.getName());
                            }
                        }
                    }
                    zip.zipDir("./srv/packages", directories, zipFile);
                }
            } else if (action.equalsIgnoreCase("POLICIES_AND_ASSIGNMENTS")) {
                zip.addExceptionMask("*.fgf.xml"); // FGF groups -always on server
                zip.addExceptionMask("*.fwd.xml"); // destination groups -always on server
                zip.zipDir("./srv/policies", zipFile);
            } else if (action.startsWith("UPD_BINARIES")) {
                final StrUtils su = new StrUtils();
                final String arr[] = su.processQuoted(action);
                final List<String> dirsToPush = new LinkedList<>();
                final File pkgDir = new File("./srv/packages");
                for (int i = 1; i < arr.length; i++) {
                    final String pkgname = su.removeQuotes(arr[i]);
                    if (isInsideDir(pkgDir, pkgname)) {
                        dirsToPush.add(pkgname);
                    }
                }
                // Names that would resolve outside the packages directory are silently left out of
                // the zip.
                zip.zipDir("./srv/packages", dirsToPush, zipFile);
            }

            if (slaves.equals("*")) {
                for (final SlaveServerCard ssc : m_serverEngine.getSlaves()) {
                    // Only slaves with scenario 1 or lower, or exactly 8, receive pushed updates;
                    // "*" means every such slave.
                    if (ssc.getScenario() > 1 && 8 != ssc.getScenario()) {
                        continue;
                    }
                    final ServerClient sc = ssc.getServerClient();
                    sc.start("MASTER_UPDATE", action, new String[]{zipFile});
                    runningClients.add(sc);
                }
            } else {
                final SlaveServerCard ssc = m_serverEngine.getSlave(slaves);
                if (ssc.getScenario() > 1 && 8 != ssc.getScenario()) {
                    // not pushed to this slave
                } else {
                    final ServerClient sc = ssc.getServerClient();
                    sc.start("MASTER_UPDATE", action, new String[]{zipFile});
                    runningClients.add(sc);
                }
            }

            // The reply is sent before waiting for the slaves, so the client does not wait for the
            // push to complete.
            out.writeUTF("T");
        } catch (final Throwable th) {
            out.writeUTF("F");
            return;
        } finally {
            try {
                // The zip path was handed to the slave clients, so the temp file must outlive
                // them: this waits up to 1500 rounds of 500 ms (750 s) for all to finish before
                // deleting it.
                for (int max = 0; runningClients.size() > 0 && max < 1500; max++) {
                    final Iterator<ServerClient> it = runningClients.iterator();
                    while (it.hasNext()) {
                        final ServerClient sc = it.next();
                        if (sc.isFinished()) {
                            it.remove();
                        }
                    }
                    sleep(500);
                }
                try {
                    Files.deleteIfExists(tmp.toPath());
                } catch (final Throwable ignored) {
                    RTLogger.print(5, "error deleting temp file: " + tmp.getName());
                }
            } catch (final Throwable ignored) {
            }
        }
    }

    private void processMasterUpdateTriggerSync(final SDataOutputStream out, final SDataInputStream in) throws IOException {
        boolean isOK = true;
        final StringBuilder sb = new StringBuilder();
        final String action = in.readUTF();
        final File tmp = new File("tmp" + System.currentTimeMillis() + ".zip");
        if (!tmp.createNewFile()) {
            out.writeUTF("Master Trigger Update failed to create an empty temp file.");
            out.writeUTF("F");
            return;
        }
        final String slaves = in.readUTF();
        final ZIP zip = new ZIP();
        final String zipFile = tmp.getCanonicalPath();
        final List<ServerClient> runningClients = new ArrayList<>();
        try {
            if (action.equalsIgnoreCase("BINARIES")) {
                final File bin = new File("./srv/packages");
                if (bin.exists() && bin.isDirectory()) {
                    final List<String> directories = new LinkedList<>();
                    final File files[] = bin.listFiles();
                    if (files != null) {
                        for (final File file : files) {
                            if (file.isDirectory()) {
                                directories.add(file.getName());
                            }
                        }
                    }
                    zip.zipDir("./srv/packages", directories, zipFile);
                }
            } else if (action.equalsIgnoreCase("POLICIES_AND_ASSIGNMENTS")) {
                zip.addExceptionMask("*.fgf.xml"); // FGF groups -always on server
                zip.addExceptionMask("*.fwd.xml"); // destination groups -always on server
                zip.zipDir("./srv/policies", zipFile);
            } else if (action.startsWith("UPD_BINARIES")) {
                final StrUtils su = new StrUtils();
                final String arr[] = su.processQuoted(action);
                final List<String> dirsToPush = new LinkedList<>();
                final File pkgDir = new File("./srv/packages");
                for (int i = 1; i < arr.length; i++) {
                    final String pkgname = su.removeQuotes(arr[i]);
                    if (isInsideDir(pkgDir, pkgname)) {
                        dirsToPush.add(pkgname);
                    }
                }
                zip.zipDir("./srv/packages", dirsToPush, zipFile);
            }
            if (slaves.equals("*")) {
                for (final SlaveServerCard ssc : m_serverEngine.getSlaves()) {
                    if (ssc.getScenario() > 1 && 8 != ssc.getScenario()) {
                        continue;
                    }
                    final ServerClient sc = ssc.getServerClient();
                    sc.start("MASTER_UPDATE", action, new String[]{zipFile});
                    runningClients.add(sc);
                }
            } else {
                final SlaveServerCard ssc = m_serverEngine.getSlave(slaves);
                if (ssc.getScenario() > 1 && 8 != ssc.getScenario()) {
                    // not pushed to this slave
                } else {
                    final ServerClient sc = ssc.getServerClient();
                    sc.start("MASTER_UPDATE", action, new String[]{zipFile});
                    runningClients.add(sc);
                }
            }
        } catch (final Throwable th) {
            isOK = false;
        } finally {
            try {
                // Waits up to 1500 rounds of 1000 ms (25 minutes); slaves still running after that
                // are missing from the report.
                for (int max = 0; runningClients.size() > 0 && max < 1500; max++) {
                    final Iterator<ServerClient> it = runningClients.iterator();
                    while (it.hasNext()) {
                        final ServerClient sc = it.next();
                        if (sc.isFinished()) {
                            it.remove();
                            // A line is added to the report as each slave finishes, in finish
                            // order.
                            sb.append("Slave: ").append(sc.m_hostname);
                            sb.append(' ');
                            if (sc.isOKFinished) {
                                sb.append("update status: OK");
                            } else {
                                sb.append("update status: FAILED ");
                                if (sc.m_result instanceof String) {
                                    sb.append('{').append(sc.m_result).append('}');
                                }
                            }
                            sb.append('\n');
                        }
                    }
                    sleep(1000);
                }
            } catch (final Throwable th) {
                RTLogger.print(6, "", th);
            }
            try {
                Files.deleteIfExists(tmp.toPath());
            } catch (final Throwable ignored) {
                RTLogger.print(5, "error deleting temp file: " + tmp.getName());
            }
            try {
                // Report and status are written after the wait, so the client blocks until all
                // pushes end or the wait runs out.
                out.writeUTF(sb.toString());
                // "F" only means building the zip or starting a push failed; failed slaves are
                // reported in the text and still yield "T".
                if (isOK) {
                    out.writeUTF("T");
                } else {
                    out.writeUTF("F");
                }
            } catch (final Throwable th) {
                RTLogger.print(6, "", th);
            }
        }
    }

    private void processGetPolicyDetails(final SDataOutputStream out) throws IOException {
        final ArrayList<String> res = new ArrayList<>();
        final SPolicyRepository spr = m_serverEngine.getPolicyRepository();
        Set<String> monpolicies = spr.getMonitorPolicyList();
        res.ensureCapacity(monpolicies.size());
        for (final String name : monpolicies) {
            final Policy p = spr.getMonitorPolicy(name);
            // TreeSet sorts the names and drops duplicates, so shared groups appear once.
            final Set<String> groups = new TreeSet<>();
            final Set<String> map_app = new TreeSet<>();
            final List<Condition> condList = p.getConditions().getConditionList();
            for (final Condition c : condList) {
                if (c.getSetGroup() != null && c.getSetGroup().length() > 0) {
                    groups.add(c.getSetGroup());
                } else {
                    // A condition without its own group falls back to the policy's group.
                    groups.add(p.getSetGroup());
                }
                if (c.getSetApplication() != null && c.getSetApplication().length() > 0) {
                    map_app.add(c.getSetApplication());
                } else {
                    map_app.add(p.getSetApplication());
                }
            }
            StringBuilder group = buildString(groups);
            // An empty string here falls back to the policy value, for example when the policy has
            // no conditions.
            if (group.length() == 0) {
                group.append(p.getSetGroup());
            }
            StringBuilder application = buildString(map_app);
            if (application.length() == 0) {
                application.append(p.getSetApplication());
            }
            // Record format: name►version►group►application►call type.
            res.add(p.getName() + "►" + p.getVersion() + "►" + group + "►" + application
                    + "►" + p.getCallType());
        }
        monpolicies = spr.getMessagePolicyList();
        res.ensureCapacity(res.size() + monpolicies.size());
        for (final String name : monpolicies) {
            final MsgPolicy mp = spr.getMessagePolicy(name);
            final Set<String> groups = new TreeSet<>();
            final Set<String> map_app = new TreeSet<>();
            final List<MsgCondition> condList = mp.getConditions().getConditionList();

            for (final MsgCondition mc : condList) {
                if (mc.getSetGroup() != null && mc.getSetGroup().length() > 0) {
                    groups.add(mc.getSetGroup());
                } else {
                    groups.add(mp.getSetGroup());
                }
                if (mc.getSetApplication() != null && mc.getSetApplication().length() > 0) {
                    map_app.add(mc.getSetApplication());
                } else {
                    map_app.add(mp.getSetApplication());
                }
            }
            StringBuilder group = buildString(groups);
            if (group.length() == 0) {
                group.append(mp.getSetGroup());
            }
            StringBuilder application = buildString(map_app);
            if (application.length() == 0) {
                application.append(mp.getSetApplication());
            }
            res.add(mp.getName() + "►" + mp.getVersion() + "►" + group + "►"
                    + application + "►" + mp.getCallType());
        }
        // The count comes first, followed by the monitor policy records and then the message
        // policy records.
        out.writeInt(res.size());
        for (final String re : res) {
            out.writeUTF(re);
        }
    }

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
						SEventFwd event = m_serverEngine.getDB().getConnectorArchive().initSEventFwd(rs, rsMD);
						ad.m_events.add(event);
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
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		SDataOutputStream sdo = new SDataOutputStream(bytes, in.getLastProtocolVersion());
		sdo.writeBoolean(it.hasNext());
		while (it.hasNext()) {
			SEventFwd sef = it.next();
			sef.sendSv2(sdo);
			sdo.writeBoolean(it.hasNext());
		}
		sdo.close();
		bytes.close();
		byte[] arr = bytes.toByteArray();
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
			if (!isInsideDir(new File("srv"), new File(path))) {
				// only files inside srv/ are written, as only those are read
				io.readFileToNULL(path);
				out.writeUTF("F");
				return;
			}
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
			String res = "Slave Server not found: " + server;
			if (ssc != null) {
				String tmpfilename = ssc.getSlaveDir() + UUID.randomUUID();
				io.readFile(tmpfilename);
				res = "F";

				if (ssc.getScenario() <= 1 || 8 == ssc.getScenario()) {
					ServerClient sc = ssc.getServerClientStandAlone();
					if (sc.run("PUT_FILE", path, new String[] { tmpfilename })) {
						res = "T";
					}
				}
			} else {
				io.readFileToNULL(path);
			}
			out.writeUTF(res);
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
			// files outside srv/ count as missing, as on the read path
			if (!f.exists() || !isInsideDir(new File("srv"), f))
				throw new RuntimeException("File not exist");
			if (!isInsideDir(new File("srv"), new File(newpath)) || !f.renameTo(new File(newpath)))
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
			// folders outside srv/ count as missing, as on the read path
			if (!f.exists() || !f.isDirectory() || !isInsideDir(new File("srv"), f))
				throw new RuntimeException("File not exist");
			String oldName = f.getName();
			File dest = new File(newpath);
			if (!isInsideDir(new File("srv"), dest))
				throw new RuntimeException("Rename failed");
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
			// files outside srv/ count as missing, as on the read path
			if (!f.exists() || !isInsideDir(new File("srv"), f))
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
			// only files inside srv/ are created, as only those are read
			if (!isInsideDir(new File("srv"), f))
				throw new RuntimeException("File can't be created");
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
			// folders outside srv/ count as missing, as on the read path
			if (!f.exists() || !isInsideDir(new File("srv"), f))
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

			CMD cmd = new CMD("GETFILE", null,
					new String[] { "boom_packages.xml", "file" });
			m_serverEngine.getEventsRouter().addPendingToALL(cmd);
		} catch (Throwable e) {
			RTLogger.print(4, "Error create file", e.getMessage());
			out.writeUTF("" + e.getMessage());
		}
	}

	private void processCreateFolder(SDataOutputStream out, SDataInputStream io) throws IOException {
		String path = io.readUTF();
		try {

			Path dirPath = Paths.get(path);
			// only folders inside srv/ are created, as only those are read
			if (!isInsideDir(new File("srv"), dirPath.toFile()))
				throw new RuntimeException("Folder can't be created");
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

	private void processObjects(SDataOutputStream out, SDataInputStream io, String command)
			throws IOException {
		String action = io.readUTF();
		int size = io.readInt();

		try {
			UserManager uMngr  = UserManager.getInstance();

			if (command.equalsIgnoreCase("GET_ProcessUSER") ) {
				boolean isOK = true;
				for (int i = 0; i < size; ++i) {
					User user = User.createNewUser();
					user.read(io);

					if (action.equalsIgnoreCase(ACTION_DELETE_OBJECT)) {
						isOK = uMngr.deleteUser(user);
						if (isOK)
							ServerEngine.getInstance().getAuditLog().log(m_login, "DELETE", "User=" + user.getLoginName(), null);
					} else if (action.equalsIgnoreCase(ACTION_CREATE_OBJECT)) {
						isOK = uMngr.saveUser(user);
						if (isOK)
							ServerEngine.getInstance().getAuditLog().log(m_login, "NEW", "User=" + user.getLoginName(), null);
					} else if (action.equalsIgnoreCase(ACTION_UPDATE_OBJECT)) {
						User oldUser = uMngr.getUser(user.getLoginName());
						isOK = uMngr.saveUser(user);
						if (isOK) {
							if (oldUser == null)
								ServerEngine.getInstance().getAuditLog().log(m_login, "NEW", "User=" + user.getLoginName(), null);
							else
							if (oldUser.isActive() ^ user.isActive()) {
								if (user.isActive())
									ServerEngine.getInstance().getAuditLog().log(m_login, "ENABLE", "User=" + user.getLoginName(), null);
								else
									ServerEngine.getInstance().getAuditLog().log(m_login, "DISABLE", "User=" + user.getLoginName(), null);
							} else
								ServerEngine.getInstance().getAuditLog().log(m_login, "MODIFY", "User=" + user.getLoginName(), null);
						}
					}
				}

				if (isOK) {
					out.writeUTF("T");
					m_serverEngine.getEventsRouter().addPendingToALL("GET_USERS");
				} else
					out.writeUTF("Error processing operation on User");
			} else if (command.equalsIgnoreCase("GET_ProcessUSERROLE") ) {
				boolean isOK = true;
				for (int i = 0; i < size; i++) {
					UserRole role = UserRole.createNewRole();
					role.read(io);

					if ( action.equalsIgnoreCase(ACTION_DELETE_OBJECT) ) {
						isOK = uMngr.deleteRole(role);
						if (isOK)
							ServerEngine.getInstance().getAuditLog().log(m_login, "DELETE", "UserRole=" + role, null);
					} else if ( action.equalsIgnoreCase(ACTION_CREATE_OBJECT) ) {
						isOK = uMngr.saveRole(role, true);
						if (isOK)
							ServerEngine.getInstance().getAuditLog().log(m_login, "NEW", "UserRole=" + role, null);
					} else if ( action.equalsIgnoreCase(ACTION_UPDATE_OBJECT) ) {
						UserRole oldRole = uMngr.getRoleByID(role.getID());
						isOK = uMngr.saveRole(role, true);
						if (isOK) {
							if (oldRole == null)
								ServerEngine.getInstance().getAuditLog().log(m_login, "NEW", "UserRole=" + role.getName(), null);
							else
							if (oldRole.getName().equals(role.getName()))
								ServerEngine.getInstance().getAuditLog().log(m_login, "MODIFY", "UserRole=" + role.getName(), null);
							else
								ServerEngine.getInstance().getAuditLog().log(m_login, "MODIFY", "UserRole=" + oldRole.getName(), role.getName());
						}
					}
				}
				if (isOK) {
					out.writeUTF("T");
					m_serverEngine.getEventsRouter().addPendingToALL("GET_USERS");
				} else
					out.writeUTF("Error processing operation on User Role");

			} else if (command.equalsIgnoreCase("ProcessAGENT")) {
				List<AgentCard> arr = new ArrayList<AgentCard>();
				boolean canDo = true;

				for (int i = 0; i < size; i++) {
					AgentCard ac = new AgentCard();
					ac.read(io);
					if (canDo && !UserManager.getInstance().checkAction4NodeGroupTree(m_userRole.getID(), PGEntityAction.MODIFY, ac.getAgentID() )) {
						canDo = false;
					}
					arr.add(ac);
				}
				if (!canDo) {
					out.writeUTF("Insufficient rights. Operation not permitted.");
				} else {
					// process if ok
					StringBuilder errors = new StringBuilder();
					boolean isSlavesOnly = true;
					for (int i = 0; i < size; i++) {
						AgentCard ac = arr.get(i);

						if (ac.getOSName().startsWith("(BS:") ) {
							int closingBracketFirst = ac.getOSName().indexOf(")", 6);
							String server = ac.getOSName().substring(6, closingBracketFirst);
							SlaveServerCard ssc = m_serverEngine.getSlave(server);
							if (ssc != null && ssc.getScenario() < 3) {
								ac.setOSName(ac.getOSName().substring(closingBracketFirst + 1));
								ServerClient sc1 = ssc.getServerClient();
								sc1.start(command, action, new IODataStream[]{ac});
							}
						} else {
							isSlavesOnly = false;
							if ( action.equalsIgnoreCase(ACTION_DELETE_OBJECT) ) {
								RTLogger.print(5, "deprecated delete agent call");
							} else
							if ( action.equalsIgnoreCase(ACTION_CREATE_OBJECT) ) {
								try {
									m_serverEngine.getAgentRepository().createAgentCard(ac,m_login);
								} catch (Exception pe) {
									errors.append(pe.getMessage()).append('\n');
									RTLogger.print(2, "Skip creation of the conflicting AgentCard.", pe);
								}
							} else if ( action.equalsIgnoreCase(ACTION_UPDATE_OBJECT)) {
								m_serverEngine.getAgentRepository().updateFrom(ac , m_login);
							}
						}
					}
					if (!isSlavesOnly)
						m_serverEngine.getEventsRouter().addPendingToALL("GETAGENTCARDS");
					if (errors.length() > 0)
						out.writeUTF( errors.toString() );
					else
						out.writeUTF("T");
				}
			}
		} catch (Throwable t)    {
			RTLogger.print(5, "Failed Command: " + command, t);
			try {out.writeUTF( ""+t.getMessage() ); } catch (Throwable t2) {}
		}
	}

	private void processGetHelps(SDataOutputStream out) throws IOException {
		Map<String, String> m_helps = m_serverEngine.getPolicyRepository().getHelps();
		int size = m_helps.size();
		out.writeInt( size );
		Iterator<Map.Entry<String, String>> it = m_helps.entrySet().iterator();
		for(int i = 0; i < size; i++){
			Map.Entry<String, String> en = it.next();
			String id = en.getKey();
			String text = en.getValue();
			out.writeUTF( id );
			out.writeUTF( text );
		}
		out.writeUTF("T");
	}

	private void processGetHelp(SDataOutputStream out, SDataInputStream io) throws IOException{
		String id = io.readUTF();
		Map<String, String> m_helps = m_serverEngine.getPolicyRepository().getHelps();
		String help = m_helps.get(id);
		if (help == null) {
			// ask slaves for help
			help = "";
			try {
				for (SlaveServerCard ssc : m_serverEngine.getSlaves()) {
					if (ssc.getScenario() >= 2) {
						ServerClient sc = ssc.getServerClientStandAlone();
						if (sc.run("GET_HELP", id, new String[] { id })) {
							help = (String)sc.getResultObject();
							break;
						}
					}
				}
			} catch (Throwable ssc) {
			}
		}
		out.writeUTF( help );
		out.writeUTF("T");

	}

	@Deprecated
	private void processGetFreshActiveMsgs(SDataOutputStream out, String user) throws IOException {
		EventOperations eventOperations = m_serverEngine.getEventsRouter().getEventOperations();
		Collection<SEventFwd> events = eventOperations.freshGetActiveMessages(user, m_hostAddressConnected);
		Iterator<SEventFwd> itOrig = events.iterator();
		EventIterator it = new EventIterator(itOrig, m_serverEngine.getForwardManager(), user);
		out.writeInt(events.size());
		out.writeBoolean(it.hasNext());
		while (it.hasNext()) {
			IEvent e = it.next();
			e.sendS(out);
			out.writeBoolean(it.hasNext());
		}
		out.writeUTF("T");
	}

	private void processGetFreshActiveMsgsEXT(SDataOutputStream out, String user) throws IOException {
		EventOperations eventOperations = m_serverEngine.getEventsRouter().getEventOperations();
		Collection<SEventFwd> events = eventOperations.freshGetActiveMessages(user, m_hostAddressConnected);
		Iterator<SEventFwd> itOrig = events.iterator();
		EventIterator it = new EventIterator(itOrig, m_serverEngine.getForwardManager(), user);
		out.writeInt(events.size());
		out.writeBoolean(it.hasNext());
		while (it.hasNext()) {
			SEventFwd o  = it.next();
			if (o != null)
				o.sendSv2(out);
			out.writeBoolean(it.hasNext());
		}
		out.writeUTF("T");
	}
	private void processGetFreshActiveMsgsEXT_ZIP(SDataOutputStream outSock, String user, int protocolVersion, EventOperations eventOperations)
			throws IOException {
		m_socket.setSoTimeout(300000);
		Collection<SEventFwd> events = eventOperations.freshGetActiveMessages(user, m_hostAddressConnected);
		Iterator<SEventFwd> itOrig = events.iterator();
		EventIterator it = new EventIterator(itOrig, m_serverEngine.getForwardManager(), user);
		int count = 0; int predictedSize = 5324800;
		if(events.size() < 5000)
			predictedSize = events.size()  * 1024;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(predictedSize);
		SDataOutputStream sdo = new SDataOutputStream(bytes, protocolVersion);

		sdo.writeBoolean(it.hasNext());
		while (it.hasNext()) {
			SEventFwd o = it.next();
			if (o != null)
				o.sendSv2(sdo);

			if (++count >= 5000) {
				// dispatch stream to the client
				sdo.writeBoolean(false);
				outSock.writeInt(bytes.size());
				outSock.write(bytes.toByteArray());
				bytes.reset();
				count = 0;
			}
			sdo.writeBoolean(it.hasNext());
		}
		if (bytes.size() > 0) {
			// dispatch last chunk
			outSock.writeInt(bytes.size());//"The remaining stream"
			outSock.write(bytes.toByteArray());
		}
		outSock.writeInt(0); // zero size indicates end of stream to the client side
		outSock.writeUTF("T");
	}

	private void processGetFreshAcknMsgs(SDataOutputStream out, String user) throws IOException {
		Collection<SEventFwd> events = m_serverEngine.getEventsRouter().getEventOperations().freshGetAcknowledgedMessages(user);
		Iterator<SEventFwd> itOrig = events.iterator();
		EventIterator it = new EventIterator(itOrig, m_serverEngine.getForwardManager(), user);
		out.writeInt(events.size());
		out.writeBoolean(it.hasNext());
		while (it.hasNext()) {
			IEvent e = it.next();
			e.sendS(out);
			out.writeBoolean(it.hasNext());
		}
		out.writeUTF("T");
	}

	private void processGetFreshAcknMsgsEXT(SDataOutputStream out, String user) throws IOException {
		Collection<SEventFwd> events = m_serverEngine.getEventsRouter().getEventOperations().freshGetAcknowledgedMessages(user);
		Iterator<SEventFwd> itOrig = events.iterator();
		EventIterator it = new EventIterator(itOrig, m_serverEngine.getForwardManager(), user);
		out.writeInt(events.size());
		out.writeBoolean(it.hasNext());
		while (it.hasNext()) {
			SEventFwd o  = it.next();
			if (o != null)
				o.sendSv2(out);
			out.writeBoolean(it.hasNext());
		}
		out.writeUTF("T");
	}

	private void processGetFreshAcknMsgsEXT_ZIP(SDataOutputStream outSock, String user, int protocolVersion,
												EventOperations eo)
			throws IOException {
		m_socket.setSoTimeout(300000);
		Collection<SEventFwd> events = eo.freshGetAcknowledgedMessages(user);
		Iterator<SEventFwd> itOrig = events.iterator();
		EventIterator it = new EventIterator(itOrig, m_serverEngine.getForwardManager(), user);

		int eventCount = 0, predictedSize = 5324800;
		if(events.size() <  5000)
			predictedSize = events.size() * 1024;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(predictedSize);
		SDataOutputStream sdo = new SDataOutputStream(bytes, protocolVersion);

		sdo.writeBoolean(it.hasNext());
		while (it.hasNext()) {
			SEventFwd o = it.next();
			if (o != null)
				o.sendSv2(sdo);

			if (++eventCount >= 5000) {
				// dispatch stream to the client
				sdo.writeBoolean(false);
				outSock.writeInt(bytes.size());
				outSock.write(bytes.toByteArray());
				bytes.reset();
				eventCount = 0;
			}
			sdo.writeBoolean(it.hasNext());
		}

		// dispatch last chunk
		outSock.writeInt(bytes.size());//"The remaining stream"
		outSock.write(bytes.toByteArray());

		outSock.writeInt(0); // zero size indicates end of stream
		outSock.writeUTF("T");
	}

	@Deprecated
	private void processGetAcknIDs(SDataOutputStream out) throws IOException {
		Enumeration<String> en = m_serverEngine.getEventsRouter().getEventOperations().getAcknowledgedIDs();
		out.writeBoolean(en.hasMoreElements());
		while (en.hasMoreElements()) {
			String id = en.nextElement();
			out.writeUTF(id);
			out.writeBoolean(en.hasMoreElements());
		}
		out.writeUTF("T");
	}

	private void processGetAcknIDsA(SDataOutputStream out) throws IOException {
		Enumeration<String> en = m_serverEngine.getEventsRouter().getEventOperations().getAcknowledgedIDs();

		StringBuilder sb = new StringBuilder();
		while (en.hasMoreElements()) {
			String id = en.nextElement();
			sb.append(id);
			if (en.hasMoreElements() )
				sb.append(',');
		}
		out.writeUTF( sb.toString() );
		out.writeUTF("T");
	}
	private void processGetAcknIDsB(SDataOutputStream out, String user) throws IOException {
		Enumeration<String> en = m_serverEngine.getEventsRouter().getEventOperations().getAcknowledgedIDs();

		GUIClientProxy cp =m_serverEngine.getEventsRouter().getEventOperations().getClientProxyMgr().getClientCache(user);
		StringBuilder sb = new StringBuilder();
		while (en.hasMoreElements()) {
			String id = en.nextElement();
			if(cp == null || !cp.isUserIndicationsFiltered() ||
					m_serverEngine.getEventsRouter().getEventOperations().isFilteredForUser(id, cp)) {
				sb.append(id);
				if (en.hasMoreElements() )
					sb.append(',');
			}
		}
		out.writeUTF( sb.toString() );
		out.writeUTF("T");
	}

	private void processGetLastWeekArchivedIDs(SDataOutputStream out) throws IOException {
		Map<String, Object> en = m_serverEngine.getDB().getArchiveIDs();
		StringBuilder sb = new StringBuilder();
		Iterator<String> it = en.keySet().iterator();
		while (it.hasNext()) {
			String id = it.next();
			sb.append(id);
			if (it.hasNext() )
				sb.append(',');
		}
		out.writeUTF( sb.toString() );
		out.writeUTF("T");
	}

	@Deprecated
	private void processGetNewMsgs(SDataOutputStream out, String user) throws IOException {
		Queue<SEventFwd> newMessagesQueue = m_serverEngine.getEventsRouter().getEventOperations().getClientProxyMgr().getActualNewQ(user);
		if (newMessagesQueue == null) {
			// no NOTIFY events are queued: pull all active messages
			Collection<SEventFwd> newMessagesAll = m_serverEngine.getEventsRouter().getEventOperations().freshGetActiveMessages(user, m_hostAddressConnected);

			Iterator<SEventFwd> it = newMessagesAll.iterator();
			out.writeInt(newMessagesAll.size());
			out.writeBoolean(it.hasNext());
			int i = 0;
			while (it.hasNext() && (i < 10000)) {
				IEvent e = (IEvent)it.next();
				e.sendS(out);
				out.writeBoolean((it.hasNext() && (++i < 10000)));
			}
		} else {
			out.writeInt(newMessagesQueue.size());
			out.writeBoolean(newMessagesQueue.peek() != null);
			int i = 0;
			SEventFwd se;

			while (i < 10000 && (se = newMessagesQueue.poll()) != null) {
				se.sendS(out);
				i++;
				out.writeBoolean((newMessagesQueue.peek() != null) && (i < 10000));
			}
		}
		out.writeUTF("T");
	}

	private void processGetNewMsgsEXT(SDataOutputStream out, String user, EventOperations eo) throws IOException {
		// Check if any NOTIFY events are queued
		Queue<SEventFwd> newMessagesQueue = eo.getClientProxyMgr().getActualNewQ(user);
		if (newMessagesQueue == null) {
			// no NOTIFY events are queued: pull all active messages
			Collection<SEventFwd> newMessages = eo.freshGetActiveMessages(user, m_hostAddressConnected);

			Iterator<SEventFwd> evIT = newMessages.iterator();
			EventIterator it = new EventIterator(evIT, m_serverEngine.getForwardManager(), user);

			out.writeInt(newMessages.size());
			out.writeBoolean(it.hasNext());
			int i = 0;
			while (it.hasNext() && (i < 10000)) {
				SEventFwd o  = it.next();
				if (o != null)
					o.sendSv2(out);
				out.writeBoolean((it.hasNext() && (++i < 10000)));
			}
		} else {
			out.writeInt(newMessagesQueue.size());
			out.writeBoolean(newMessagesQueue.peek() != null);
			int i = 0;
			SEventFwd se;

			while (i < 10000 && (se = newMessagesQueue.poll()) != null) {
				se.sendSv2(out);
				i++;
				out.writeBoolean((newMessagesQueue.peek() != null) && (i < 10000));
			}
		}
		out.writeUTF("T");
	}

	@Deprecated
	private void processGetAcknowledgedMsgs(SDataOutputStream out, String user, EventOperations eventOperations) throws IOException {
		Queue<String> closedQueue = eventOperations.getClientProxyMgr().getActualClosedQ(user);
		if (closedQueue == null) {
			Collection<SEventFwd> closedMessages = eventOperations.freshGetAcknowledgedMessages(user);

			Iterator<SEventFwd> it = closedMessages.iterator();
			out.writeBoolean(it.hasNext());
			int i = 0;

			while (it.hasNext() && (i < 50000)) {
				SEventFwd se = it.next();
				char state = se.getState();
				out.writeUTF(se.getID() + state +se.getT9() );
				i++;
				out.writeBoolean((it.hasNext() && (i < 50000)));
			}
		} else {
			out.writeBoolean(closedQueue.peek() != null);
			int i = 0;
			String id;

			while (i < 50000 && (id = closedQueue.poll()) != null) {
				SEventFwd se = eventOperations.getEvent(id);
				if (se != null) {
					out.writeUTF(id + (se.getState()) + se.getT9()); // state and T9 of the event
				} else {
					out.writeUTF(id + 'X');
				}
				i++;
				out.writeBoolean((closedQueue.peek() != null) && (i < 50000));
			}
		}
		out.writeUTF("T");
	}

	private void processGetAcknowledgedMsgsB(SDataOutputStream out,	String user) throws IOException {
		EventOperations eventOperations = m_serverEngine.getEventsRouter().getEventOperations();

		GUIClientProxy cp = eventOperations.getClientProxyMgr().getClientCache(user);
		// Check if any CLOSE events are queued
		Queue<String> closedMessagesQueue = eventOperations.getClientProxyMgr().getActualClosedQ(user);
		if (closedMessagesQueue == null) {
			// no CLOSE events are queued: pull all acknowledged messages
			Collection<SEventFwd> newMessagesAll = eventOperations.freshGetAcknowledgedMessages(user);

			Iterator<SEventFwd> it = newMessagesAll.iterator();
			out.writeBoolean(it.hasNext());
			int i = 0; boolean mustSendDummy = false;
			while (it.hasNext() && (i < 50000)) {
				SEventFwd event = it.next();
				String id = event.getID();

				if( cp != null && cp.isUserIndicationsFiltered() &&
						!eventOperations.isFilteredForUser(event.getID(), cp)) {
					mustSendDummy = true;
					continue;
				} else {
					mustSendDummy = false;
					out.writeUTF(id +event.getState() + event.getT9() );
					i++;
					out.writeBoolean((it.hasNext() && (i < 50000)) );
				}
			}
			if (mustSendDummy) {
				// send a dummy pkt, just to let client know that he might need to try pulling others later
				out.writeUTF("123456789012345678901234567890123456A");
				out.writeBoolean(false);
			}
		} else {
			// we have a prepared Queue of closed messages
			boolean mustSendDummy = false;
			out.writeBoolean(closedMessagesQueue.peek() != null);

			int i = 0;
			String id;
			while (i < 50000 && (id = closedMessagesQueue.poll()) != null) {
				if( cp != null && cp.isUserIndicationsFiltered() &&
						!eventOperations.isFilteredForUser(id, cp)) {
					mustSendDummy = true;
					continue;
				} else {
					mustSendDummy = false;
				}
				SEventFwd se = eventOperations.getEvent(id);
				if (se != null) {
					out.writeUTF(id + (se.getState()) + se.getT9()); // state and T9 of the event
				} else {
					out.writeUTF(id + 'X');
				}
				i++;
				out.writeBoolean((closedMessagesQueue.peek() != null) && (i < 50000));
			}
			if (mustSendDummy) {
				// send a dummy pkt, just to let client know that it needs to try pulling others
				out.writeUTF("123456789012345678901234567890123456A");
				out.writeBoolean(false);
			}
		}
		out.writeUTF("T");
	}


  /**
   * Same wire format as processGetUpdatedMessagesEXT, but it always reads the default event
   * operations and writes each event with sendS rather than sendSv2.
   */
  @Deprecated
  private void processGetUpdatedMessages(final SDataOutputStream out, final String user) throws IOException {
    final Queue<SEventFwd> updatedMessagesQueue = m_serverEngine.getEventsRouter().getEventOperations().getClientProxyMgr().getActualUpdatedQ(user);
    if (updatedMessagesQueue != null && ! updatedMessagesQueue.isEmpty()) {
      // Each item on the stream is preceded by a "more follows" flag. An empty or absent queue is
      // sent as a single false.
      out.writeBoolean(updatedMessagesQueue.peek() != null);
      int i = 0;
      SEventFwd se;
      // At most 10000 events go out per call. Events beyond that stay in the queue for the next
      // request, and the flag after the 10000th is forced to false.
      while (i < 10000 && (se = updatedMessagesQueue.poll()) != null) {
        se.sendS(out);
        ++ i;
        // The item is polled before the flag is written, so this peek shows whether another item
        // is waiting.
        out.writeBoolean(updatedMessagesQueue.peek() != null && i < 10000);
      }
    } else {
      out.writeBoolean(false);
    }
    out.writeUTF("T");
  }

  /**
   * Drains the user's updated-event queue from the given event operations. It uses the same
   * flag-per-item framing as the deprecated variant.
   */
  private void processGetUpdatedMessagesEXT(final SDataOutputStream out, final String user, EventOperations eo) throws IOException {
    final Queue<SEventFwd> updatedMessagesQueue = eo.getClientProxyMgr().getActualUpdatedQ(user);
    if (updatedMessagesQueue != null && ! updatedMessagesQueue.isEmpty()) {
      out.writeBoolean(updatedMessagesQueue.peek() != null);
      int i = 0;
      SEventFwd se;
      while (i < 10000 && (se = updatedMessagesQueue.poll()) != null) {
        se.sendSv2(out);
        ++ i;
        out.writeBoolean(updatedMessagesQueue.peek() != null && i < 10000);
      }
    } else {
      out.writeBoolean(false);
    }
    out.writeUTF("T");
  }

  private void processGetArchivedMessages(final SDataOutputStream out, final String user, EventOperations eo) throws IOException {
    Queue<String> archivedMessagesQueue = eo.getClientProxyMgr().getActualArchivedQ(user);
    if (archivedMessagesQueue != null && ! archivedMessagesQueue.isEmpty()) {
      out.writeBoolean(archivedMessagesQueue.peek() != null);
      int i = 0;
      String id;
      // Archived IDs are short strings, so the per-call cap here is 50000 rather than 10000.
      while (i < 50000 && (id = archivedMessagesQueue.poll()) != null) {
        out.writeUTF(id);
        ++ i;
        out.writeBoolean(archivedMessagesQueue.peek() != null && i < 50000);
      }
    } else {
      out.writeBoolean(false);
    }
    out.writeUTF("T");
  }

  private void processGetAssignments(final SDataOutputStream out) throws IOException {
    final File assignmentGroups_xml = new File(m_serverEngine.getAssignmentRepository().getAssignmentGroupsFile());
    try (FileInputStream fis = new FileInputStream(assignmentGroups_xml)) {
      // The byte length is sent before the content so the client knows how many bytes to read. On
      // a RuntimeException the length goes out as 0 and the status is "F". IOException is not
      // caught and reaches the caller.
      out.writeLong(assignmentGroups_xml.length());
      out.writeFile(fis);
    } catch (RuntimeException e) {
      out.writeLong(0);
      out.writeUTF("F");
      return;
    }
    out.writeUTF("T");
  }

  private void processGetAgentCardList(final SDataOutputStream out, final SDataInputStream in) throws IOException {
    final String action = in.readUTF();
    // The request is a comma list, and spaces around commas are dropped. For example, "a1 , b2,c3"
    // gives ["a1", "b2", "c3"]. IDs that the repository does not know are skipped silently.
    final String[] ids = action.split ("\\s*,\\s*");
    final ArrayList<AgentCard> allAC = new ArrayList<>();
    for (String id : ids) {
      final AgentCard ac = m_serverEngine.getAgentRepository().getAgentCardByID(id);
      if (ac != null)
        allAC.add(ac);
    }

    // Only users with a node-group filter get this pass. It drops cards of agents that are not
    // visible to them.
    if (UserManager.getInstance().isUserNodeGroupFiltered(m_login)) {
      final GroupTreeObject nodeGroups = UserManager.getInstance().getNodeGroups(m_login);
      allAC.removeIf(ac -> ! UserManager.getInstance().isAgentVisible(m_login, ac.getAgentID(), nodeGroups));
    }

    final Iterator<AgentCard> it = allAC.iterator();
    // The count is written after filtering, so it matches the number of cards that follow.
    out.writeInt(allAC.size());
    while (it.hasNext()) {
      final AgentCard ac = it.next();
      ac.send(out);
    }
    allAC.clear();
    out.writeUTF("T");
  }

  private void processGetAgentCard(final SDataOutputStream out) throws IOException {
    final List<AgentCard> allAC = m_serverEngine.getAgentRepository().getAgentCards(m_login);
    final Iterator<AgentCard> it = allAC.iterator();
    out.writeInt(allAC.size());
    while (it.hasNext()) {
      final AgentCard ac = it.next();
      ac.send(out);
    }
    out.writeUTF("T");
  }

  private void processGetPending(final SDataOutputStream out) throws IOException {
    // Two minutes, in milliseconds. The timeout stays on the socket for every later read on this
    // connection, not just this request.
    m_socket.setSoTimeout(120_000);
    final GUIClientProxy cache = m_serverEngine.getEventsRouter().getEventOperations().getClientProxyMgr().getClientCache(m_login);
    if (cache != null) {
      final Queue<CMD> c = cache.getPending();
      // The size is fixed before sending because the client reads exactly that many commands. If
      // the queue shrinks meanwhile, a PING fills the slot so the count still holds.
      final int size = c.size();
      out.writeInt(size);
      for (int i = 0; i < size; ++ i) {
        final CMD cmd = c.peek();
        if (cmd != null) {
          cmd.send(out);
          // Polled only after send returns. If the write throws, the command stays queued and is
          // sent on the next request.
          c.poll();
        } else {
          (new CMD("PING")).send(out);
          RTLogger.print(5, "missing pending CMD. Login:" + m_login + " UIsocket-local-port:" + m_socket.getLocalPort());
        }
      }
      out.writeUTF("T");
      if (size > 0) {
        RTLogger.print(5, new StringBuilder("GETPENDING").append(" ").append(size).append(" ").append(m_login));
      }
    } else {
      out.writeInt(0);
      out.writeUTF("T");
    }
  }

  /**
   * Clears the pending queue in both the normal and the outage event operations. Errors in either
   * are ignored, so the client always gets "T".
   */
  private void processClearPending(final SDataOutputStream out) throws IOException {
    try {
      final GUIClientProxy cache = m_serverEngine.getEventsRouter().getEventOperations().getClientProxyMgr().getClientCache(m_login);
      if (cache != null)
        cache.getPending().clear();
    } catch (Throwable e2) {
      //NOSONAR
    }
    try {
      final GUIClientProxy cache = m_serverEngine.getEventsRouter().getEventOperationsOutage().getClientProxyMgr().getClientCache(m_login);
      if (cache != null)
        cache.getPending().clear();
    } catch (Throwable e2) {
      //NOSONAR
    }
    out.writeUTF("T");
  }

  private void processAssignmentTreeUpdate2(final SDataOutputStream out, final SDataInputStream in) throws IOException {
    // All records are read off the stream before any is applied, so an early error reply never
    // leaves unread input behind. Each record has four strings: parent path, new element or
    // target, action and type.
    final int size = in.readInt();
    final ArrayList<String> parameters = new ArrayList<>();
    final ArrayList<String[]> names = new ArrayList<>();
    for (int i = 0; i < size; ++ i) {
      final String treePathParent = in.readUTF();
      final String newElement = in.readUTF();
      final String action = in.readUTF();
      final String type = in.readUTF();
      parameters.add(treePathParent);
      // The flat list keeps the four strings per record in wire order.
      parameters.add(newElement);
      parameters.add(action);
      parameters.add(type);
      names.add(new String[] {treePathParent, newElement, action, type});
    }
    final SAssignmentRepository sar = m_serverEngine.getAssignmentRepository();
    final AsnDbUpdate adu = new AsnDbUpdate();
    for (String[] arr : names) {
      final String treePathParent = arr[0];
      String newElement = arr[1];
      final String action = arr[2];
      String type = arr[3];
      // A cut image folder is handled as a plain folder, whose type is empty.
      if ("IMAGE_FOLDER_CUT".equals(type)) {
        type = "";
      }
      if (RTLogger.getCurrentLevel() >= 5) {
        RTLogger.print(5, "Action=" + action + " Parent=" + treePathParent + " new=" + newElement);
      }

      final GroupTreeObject root = sar.getAsnTree();
      try {
        if (action.equals(ACTION_ADD)) {
          // Lookup tries a plain folder first, then an assignment group with the same path.
          GroupTreeObject el = root.searchPath(treePathParent, "");
          if (el == null) {
            el = root.searchPath(treePathParent, "pga");
          }
          if (el == null) {
            out.writeUTF("Error creating Element. Parent not found: " + treePathParent);
            out.writeUTF("F");
            return;
          }
          if (!UserManager.getInstance().checkAsnTree(m_login, PGEntityAction.MODIFY, el.getPath())) {
            out.writeUTF("Insufficient rights. Operation not permitted.");
            out.writeUTF("F");
            return;
          }
          final String typeEL = el.getTreeObject().getType();
          if (newElement.contains(BM.GTO_PATH_SEPARATOR)) {
            // A name containing the path separator is built as a full path from the tree root, not
            // under the looked-up parent.
            GroupTreeObject.createPath(newElement, root);
            ServerEngine.getInstance().getAuditLog().logCreate(m_login, treePathParent + "/" + newElement);
          } else {
            String newElementType = "";
            // Elements added directly under a top-level node become assignment groups.
            if (typeEL.equals("toplevel")) {
              newElementType = "pga";
            }
            final GroupTreeObject newEl = new GroupTreeObject(new TreeObject(newElement, newElementType, null));
            el.addElement(newEl);
            ServerEngine.getInstance().getAuditLog().logCreate(m_login, newEl.getPath());
          }
        } else if (action.equals(ACTION_DEL) || action.equals(ACTION_DEL_and_UNDEPLOY)) {
          GroupTreeObject el = root.searchPath(treePathParent, "");
          if (el == null) {
            el = root.searchPath(treePathParent, "pga");
          }
          if (el == null) {
            out.writeUTF("Error deleting Assignment. Assignment group not found: " + treePathParent);
            out.writeUTF("F");
            return;
          }
          if (!UserManager.getInstance().checkAsnTree(m_login, PGEntityAction.MODIFY, el.getPath())) {
            out.writeUTF("Insufficient rights. Operation not permitted.");
            out.writeUTF("F");
            return;
          }
          // A plain delete passes true here and does not undeploy. Only ACTION_DEL_and_UNDEPLOY
          // passes false.
          final boolean dontUndeploy = !ACTION_DEL_and_UNDEPLOY.equals(action);
          final String nameEL = el.getName();
          final String typeEL = el.getType();
          // Descendants are captured before the element is unlinked, because they are used
          // afterwards to remove their assignments.
          final Map<GroupTreeObject, GroupTreeObject> children = el.getAllElementsMap();
          GroupTreeObject gtoParent = el.getParent();
          gtoParent.removeElement(el);
          ServerEngine.getInstance().getAuditLog().logDelete(m_login, treePathParent + "." + typeEL);
          if (typeEL.equals("pga")) {
            // Agents are read before the group's own assignment is deleted. Each policy or binary
            // leaf under the group is then removed for each of those agents.
            final List<String> impactedACs = sar.getAgentsAssigned(nameEL, typeEL);
            sar.deleteAssignment(adu, m_login, nameEL, typeEL, dontUndeploy);
            for (GroupTreeObject gto : children.keySet()) {
              if(gto instanceof GroupTreeObjectLast) {
                GroupTreeObjectLast policyOrbinary = (GroupTreeObjectLast)gto;
                for (String impactedAC : impactedACs) {
                  m_serverEngine.getAssignmentRepository().deleteAssignment(adu, m_login, policyOrbinary.getName(), policyOrbinary.getType(), impactedAC, dontUndeploy);
                }
              }
            }
          } else {
            for (GroupTreeObject groupTreeObject : children.keySet()) {
              sar.deleteAssignment(adu, m_login, groupTreeObject.getName(), groupTreeObject.getType(), dontUndeploy);
            }
          }
        } else if (action.equals(ACTION_RNM)) {
          GroupTreeObject el = root.searchPath(treePathParent, "");
          if (el == null) {
            el = root.searchPath(treePathParent, "pga");
          }
          if (el == null) {
            out.writeUTF("Error rename Assignment. Assignment not found: " + treePathParent);
            out.writeUTF("F");
            return;
          }
          if (!UserManager.getInstance().checkAsnTree(m_login, PGEntityAction.MODIFY, el.getPath())) {
            out.writeUTF("Insufficient rights. Operation not permitted.");
            out.writeUTF("F");
            return;
          }
          // The old name and type are kept because the repository rename needs the old name after
          // setName has run.
          final String nameEL = el.getName();
          final String typeEL = el.getType();
          el.setName(newElement);
          sar.renameAssignment(nameEL, newElement, m_login, typeEL);
          ServerEngine.getInstance().getAuditLog().logRename(m_login, treePathParent, el.getPath());
        } else if (action.equals(ACTION_COPY)) {
          GroupTreeObject el = root.searchPath(treePathParent, type);
          if (el == null) {
            out.writeUTF("Error copy. Assignment not found: " + treePathParent);
            out.writeUTF("F");
            return;
          }
          GroupTreeObject newFolder = root.searchPath(newElement, "");
          if (newFolder == null) {
            newFolder = root.searchPath(newElement, "pga");
          }
          if (newFolder == null) {
            out.writeUTF("Error linking. Target not found: " + newElement);
            out.writeUTF("F");
            return;
          }
          if (!UserManager.getInstance().checkAsnTree(m_login, PGEntityAction.MODIFY, el.getPath())) {
            out.writeUTF("Insufficient rights. Operation not permitted.");
            out.writeUTF("F");
            return;
          }
          if (!UserManager.getInstance().checkAsnTree(m_login, PGEntityAction.MODIFY, newFolder.getPath())) {
            out.writeUTF("Insufficient rights. Operation not permitted.");
            out.writeUTF("F");
            return;
          }

          try {
            final GroupTreeObject clone = el.clone();
            // If the target already holds an element with the same name and type, a folder is
            // added with the suffix "_Copy_" plus the current milliseconds. A leaf is not copied
            // at all, and no error is reported.
            if (newFolder.getChild(el.getName(), el.getType()) != null) {
              if(!(el instanceof GroupTreeObjectLast)) {
                clone.setName(clone.getName() + "_Copy_" + System.currentTimeMillis());
                newFolder.addElement(clone);
                ServerEngine.getInstance().getAuditLog().logCreate(m_login, clone.getPath());
              }
            } else {
              newFolder.addElement(clone);
              ServerEngine.getInstance().getAuditLog().logCreate(m_login, clone.getPath());
            }
          } catch (Throwable e) {
            RTLogger.print(5, "Copy error. ", e);
          }
        } else if (action.equals(ACTION_ADDLINK) || action.equals(ACTION_ADDLINK_noDeploy)) {
          GroupTreeObject newFolder = root.searchPath(newElement, "");
          if (newFolder == null) {
            newFolder = root.searchPath(newElement, "pga");
          }
          if (newFolder == null) {
            out.writeUTF("Error linking. Assignment group not found: " + newElement);
            out.writeUTF("F");
            return;
          }
          // A link target must lie inside an assignment group. Rights are checked on that group,
          // not on the folder.
          final GroupTreeObject assignmentGroup = newFolder.findFirstParent("pga");
          if (assignmentGroup == null) {
            out.writeUTF("Error linking. Assignment group not found: " + newElement);
            out.writeUTF("F");
            return;
          }
          if (!UserManager.getInstance().checkAsnTree(m_login, PGEntityAction.MODIFY, assignmentGroup.getPath())) {
            out.writeUTF("Insufficient rights. Operation not permitted.");
            out.writeUTF("F");
            return;
          }

          // The third slash-separated segment, index 2, picks the source tree. A path with fewer
          // segments throws and is caught by the outer handler.
          final String[] elem = treePathParent.split("/");
          String nameEL = null;
          String typeEL = null;
          if (elem[2].equalsIgnoreCase("Policies")) {
            final SPolicyRepository spr = ServerEngine.getInstance().getPolicyRepository();
            final GroupTreeObject rootPolicy = spr.getPolicyTree();
            final GroupTreeObject el = rootPolicy.searchPath(treePathParent, type);
            if (el != null) {
              nameEL = el.getName();
              typeEL = el.getTreeObject().getType();
              // Only policies of type mon and msg become leaf links. Folders, with an empty type,
              // are linked recursively. Other types add nothing.
              if (typeEL.equals("mon") || typeEL.equals("msg")) {
                final TreeObject to = new TreeObject(el.getName(), typeEL, null);
                try {
                  final GroupTreeObjectLast newEl = new GroupTreeObjectLast(to, treePathParent, null);
                  newFolder.addElement(newEl);
                  ServerEngine.getInstance().getAuditLog().logCreate(m_login, newEl.getPath() + "." + typeEL);
                } catch (RuntimeException e) {
                }
              } else if (typeEL.equalsIgnoreCase("")) {
                // Folder: link its content recursively
                GroupTreeObject newSubFolder = new GroupTreeObject(new TreeObject(el.getName(), typeEL, null));
                newSubFolder = processAssignmentTreeUpdateRecursive(sar, assignmentGroup, action, treePathParent, newSubFolder, el);
                try {
                  newFolder.addElement(newSubFolder);
                  ServerEngine.getInstance().getAuditLog().logCreate(m_login, newSubFolder.getPath());
                } catch (RuntimeException e) {
                }
              }
            } else {
              RTLogger.print(2, "Source not found: " + treePathParent);
            }
          } else if (elem[2].equalsIgnoreCase("Packages")) {
            final BinariesRepository spr = ServerEngine.getInstance().getBinariesRepository();
            final GroupTreeObject rootBinaries = spr.getTree();
            final GroupTreeObject el = rootBinaries.searchPath(treePathParent, type);
            if (el != null) {
              nameEL = el.getName();
              typeEL = el.getTreeObject().getType();
              final TreeObject to = new TreeObject(el.getName(), "pkg", null);
              GroupTreeObjectLast newEl = new GroupTreeObjectLast(to, treePathParent, null);
              newFolder.addElement(newEl);
              ServerEngine.getInstance().getAuditLog().logCreate(m_login, newEl.getPath() + "." + typeEL);
            } else {
              RTLogger.print(2, "Source not found: " + treePathParent);
            }
          }
          // Assignments are created only when a source was found. Each agent of the enclosing
          // group gets one, and this holds for both link actions.
          if (nameEL != null && typeEL != null) {
            final List<String> agents = sar.getAgentsAssigned(assignmentGroup.getName(), "pga");
            for (String agentID : agents) {
              final Assignment asn = Assignment.getInstance(agentID, nameEL, m_login, typeEL);
              sar.addAssignment(asn, true);
            }
          }
        } else if (action.equals(ACTION_MOVE)) {
          final GroupTreeObject el = root.searchPath(treePathParent, type);
          if (el == null) {
            out.writeUTF("Error: Element not found: " + treePathParent);
            out.writeUTF("F");
            return;
          }
          GroupTreeObject newFolder = root.searchPath(newElement, "");
          if (newFolder == null) {
            newFolder = root.searchPath(newElement, "pga");
          }
          if (newFolder == null) {
            out.writeUTF("Error: Path not found: " + newElement);
            out.writeUTF("F");
            return;
          }
          if (!UserManager.getInstance().checkAsnTree(m_login, PGEntityAction.MODIFY, el.getPath())) {
            out.writeUTF("Insufficient rights. Operation not permitted.");
            out.writeUTF("F");
            return;
          }
          if (!UserManager.getInstance().checkAsnTree(m_login, PGEntityAction.MODIFY, newFolder.getPath())) {
            out.writeUTF("Insufficient rights. Operation not permitted.");
            out.writeUTF("F");
            return;
          }
          // Removed before being added so that the element never has two parents. The audit log
          // records the move as a rename from the old path to the new one.
          el.getParent().removeElement(el);
          newFolder.addElement(el);

          ServerEngine.getInstance().getAuditLog().logRename(m_login, treePathParent, el.getPath());

        } else if (action.equals(ACTION_DELLINK) || action.equals(ACTION_DELLINK_noDeploy)) {
          final GroupTreeObject el = root.searchPath(treePathParent, type);
          if (el == null) {
            out.writeUTF("Error delete link. Element not found: " + treePathParent);
            out.writeUTF("F");
            return;
          }
          if (!UserManager.getInstance().checkAsnTree(m_login, PGEntityAction.MODIFY, el.getPath())) {
            out.writeUTF("Insufficient rights. Operation not permitted.");
            out.writeUTF("F");
            return;
          }
          final String nameEL = el.getName();
          final String typeEL = el.getTreeObject().getType();
          final GroupTreeObject gtoParent = el.getParent();
          gtoParent.removeElement(el);
          ServerEngine.getInstance().getAuditLog().logDelete(m_login, treePathParent + "." + typeEL);

          // ACTION_DELLINK_noDeploy removes only the tree link and keeps the assignments.
          if (action.equals(ACTION_DELLINK)) {
            sar.deleteAssignment(adu, m_login, nameEL, typeEL, true);
          }
        }

        for (SlaveServerCard ssc : m_serverEngine.getSlaves()) {
          // Slaves with scenario 1 or lower receive this record's four strings as they were read.
          if (ssc.getScenario() <= 1) {
            final ServerClient sc = ssc.getServerClient();
            sc.start("ASSIGNMENTTREEUPDATE2", null, arr);
          }
        }
        m_serverEngine.getEventsRouter().addPendingToALL("GETASSIGNMENTS");
      } catch (RuntimeException e) {
        RTLogger.print(2, "Assignment tree update failed. Action=" + action + " TreePath=" + treePathParent + " Parameter=" + newElement);
        RTLogger.print(5, "", e);
      }
    }
    // The tree and the assignment changes collected in adu are saved only here, once the loop
    // ends.
    sar.saveTree();
    adu.saveDB(m_serverEngine);
    m_serverEngine.getAssignmentRepository().triggerDelayed(adu.getAllAssignmentIDs());
    // An empty message before "T" marks success. Error replies put their message in this slot and
    // end with "F".
    out.writeUTF("");
    out.writeUTF("T");
  }

    private GroupTreeObject processAssignmentTreeUpdateRecursive(
            SAssignmentRepository sar,
            GroupTreeObject assignmentGroup, String action,
            String treePathParent,
            GroupTreeObject newFolder,
            Object obj
    ) {
        GroupTreeObject gtoNew = null;

        if ((obj instanceof GroupTreeObject) && !(obj instanceof GroupTreeObjectLast)) {
            GroupTreeObject gto = (GroupTreeObject) obj;
            gtoNew = new GroupTreeObject(new TreeObject(gto.getName(), gto.getTreeObject().getType(), null));

            List<GroupTreeObject> list = gto.getElements();
            GroupTreeObject folder = null;
            for (GroupTreeObject o : list) {
                if (o instanceof GroupTreeObjectLast gtol) {
                    String link = "";
                    if (action.equals(ACTION_ADDLINK) || action.equals(ACTION_ADDLINK_noDeploy)) {
                        link = treePathParent + "/" + gtol.getName(); // parent path to the node we are adding
                    }
                    TreeObject to = new TreeObject(gtol.getName(), gtol.getTreeObject().getType(), null);
                    gtoNew.addElement(
                            new GroupTreeObjectLast(to, link, null)
                    );

                    // assign all agents of assignmentGroup to the (node|policy) we just created a link to
                    List<String> agents = sar.getAgentsAssigned(assignmentGroup.getName(), "pga");
                    for (String agentID : agents) {
                        sar.addAssignment(Assignment.getInstance(agentID, gtol.getName(), m_login, gtol.getTreeObject().getType()), true);
                    }

                } else {
                    folder = processAssignmentTreeUpdateRecursive(sar, assignmentGroup, action, treePathParent + "/" + o.getName(), gtoNew, o);
                    gtoNew.addElement(folder);
                }
            }

        } else if (obj instanceof GroupTreeObjectLast gtol) {
            String link = treePathParent + "/" + gtol.getName(); // parent path to the node we are adding
            TreeObject to = new TreeObject(gtol.getName(), gtol.getTreeObject().getType(), null);
            newFolder.addElement(new GroupTreeObjectLast(to, link, null));
            return newFolder;
        }
        return gtoNew;
    }

    private void processDeletePolicy(SDataOutputStream out, SDataInputStream in) throws java.io.IOException {
        int size = in.readInt();
        ArrayList<String> params = new ArrayList<String>(size);
        // iterate over all policies to delete
        // one per record
        ArrayList<String[]> names = new ArrayList<String[]>();
        for (int i = 0; i < size; i++) {
            String objectName = in.readUTF();
            params.add(objectName);
            String objectType = in.readUTF();
            params.add(objectType);
            String filename = in.readUTF();
            params.add(filename);
            names.add(new String[]{objectName, objectType, filename});
        }
        SAssignmentRepository sar = m_serverEngine.getAssignmentRepository();
        SPolicyRepository spr = m_serverEngine.getPolicyRepository();
        String result = "";
        AsnDbUpdate adu = new AsnDbUpdate();

        for (String[] arr : names) {
            String objectName = arr[0]; // without type
            String objectType = arr[1];
            String newPolicyNameToDeploy = arr[2];
            char isOK = 'T';

            // File operations
            String fileNameFull = spr.getFilename(objectName);
            GroupTreeObjectLast gtol = spr.getPolicyTree().findElement(objectName, objectType);
            if (gtol != null) {
                if (!UserManager.getInstance().checkPolicy(m_login, PGEntityAction.MODIFY, gtol.getName(), gtol.getType())) {
                    out.writeUTF("You are not allowed to change this object!");
                    out.writeUTF("F");
                    return;
                }

                // Check and delete any Links
                List<GroupTreeObjectLast> al = sar.getAsnTree().findLinksByName(gtol.getPath());
                RTLogger.print(3, "" + al);
                Iterator<GroupTreeObjectLast> it = al.iterator();
                boolean isSARchanged = (it.hasNext() == true);
                while (it.hasNext()) {
                    GroupTreeObjectLast gtollink = it.next();

                    // delete these links
                    gtollink.getParent().removeElement(gtollink);
                }
                if (isSARchanged == true) {
                    sar.saveTree();
                }
                result = "Policy deleted and will be undeployed from all agents";
                if (!"".equals(newPolicyNameToDeploy)) {
                    // patch Audit -- RENAME
                    ServerEngine.getInstance().getAuditLog().logRename(m_login,
                            objectName + "." + objectType,
                            newPolicyNameToDeploy + "." + objectType
                    );
                } else {
                    // patch Audit -- DELETE
                    ServerEngine.getInstance().getAuditLog().logDelete(m_login,
                            objectName + "." + objectType
                    );
                }

            } else {
                result = "Policy does not exist";
            }

            List<String> agentsImpacted = sar.deleteAssignment(adu, m_login, objectName, objectType, false);

            // In case the deleted policy needs to be removed from KnownMonitor or KnownMessagePolicy
            if (objectType.equals("mon")) {
                spr.removeFromKnownMonitors(objectName, false);
            } else if (objectType.equals("msg")) {
                spr.removeFromKnownMsgPolicies(objectName, false);
            }

            // After a policy is deleted, deploy the new policy name to the impacted agents
            if (!"".equals(newPolicyNameToDeploy)) {
                for (String agentID : agentsImpacted) {
                    sar.addAssignment(adu, agentID, newPolicyNameToDeploy, m_login, objectType, true);
                }
            }

            if (newPolicyNameToDeploy.length() > 0 && !objectName.equals(newPolicyNameToDeploy)) {
                // rename the version history files on the server too
                _renameHistory(objectName + "." + objectType + ".xml.", newPolicyNameToDeploy + "." + objectType + ".xml.");
            }

            // Move file into a backup folder, then make sure it is gone
            File f = new File(SPolicyRepository.getPolicyDir() + File.separator + fileNameFull);
            com.britevio.server.utils.BkpFile.move(f);

            if (f.exists()) {
                if (!f.delete()) {
                    result = "Can't delete file (1): " + fileNameFull;
                    RTLogger.print(5, result);
                    isOK = 'F';
                }
            }
            result += isOK;
        }

        spr.saveTree();
        adu.saveDB(m_serverEngine);

        // trigger updates
        m_serverEngine.getEventsRouter().addPendingToALL("GETASSIGNMENTS");
        m_serverEngine.getAssignmentRepository().triggerDelayed(adu.getAllAssignmentIDs());

        m_serverEngine.getEventsRouter().addPendingToALL("GETPOLICIES");
        m_serverEngine.getEventsRouter().addPendingToALL("GETASSIGNED");

        out.writeUTF(result);
        out.writeUTF("T");

        for (SlaveServerCard ssc : m_serverEngine.getSlaves()) {

            if (ssc.getScenario() <= 1) { // works only in scenario 0 || 1

                ServerClient sc = ssc.getServerClient();
                sc.start("DELETEPOLICY", null, params.toArray(new String[0]));
            }
        }
    }

    private void processUpdatePolicy(SDataOutputStream out, SDataInputStream in, boolean forceVersion) throws java.io.IOException {
        String objectName = in.readUTF();
        String objectType = in.readUTF();
        String filename = in.readUTF();
        String treePath = in.readUTF();
        in.readLong();

        File temp = new File(filename + System.currentTimeMillis() + ".tmp");
        SPolicyRepository policyRepository = m_serverEngine.getPolicyRepository();
        if (objectType.equals("mon")) {
            Policy p;
            String result = "Unexpected Exception";
            char isOK = 'T';
            try {
                in.readFile(temp.getCanonicalPath());
                p = null;
                try {
                    p = policyRepository.getPolicyFactory().initPolicy(temp);
                } catch (PolicyParsingException pe) {
                }

                if (p == null) {
                    result = "Error during init of uploaded policy. " + temp;
                    isOK = 'F';
                } else {

                    if (UserManager.getInstance().checkPolicy(m_login, PGEntityAction.MODIFY, p.getName(), objectType)) {

                        // ignore any incoming filename -- force save in policyDir
                        filename = p.getName() + ".mon.xml";
                        Policy old = policyRepository.getMonitorPolicy(objectName);
                        if (old == null) {
                            result = "Successfuly created a new Monitor Policy. " + p.getName();
                            policyRepository.createMonitorPolicy(p, filename, treePath);

                            //cleanup possible stale versions of policy file
                            deleteOldVersions(filename);

                            //push it out to slaves
                            pushPolicyToProxies(objectName, objectType, filename, treePath);

                            // patch Audit -- CREATE
                            ServerEngine.getInstance().getAuditLog().logCreate(m_login, treePath + "/" + p.getName());

                            m_serverEngine.getEventsRouter().addPendingToALL("GETPOLICIES");
                        } else {
                            if (!(forceVersion == true) && PolicyFactory.getVersionAsInt(p.getVersion()) <= PolicyFactory.getVersionAsInt(old.getVersion())) {
                                result = "Version of the policy conflicts with actual: " + p.getName();
                                isOK = 'F';
                            } else {
                                result = "Monitor Policy was successfuly updated. " + p.getName();
                                policyRepository.createMonitorPolicy(p, filename, treePath);

                                //push it out to slaves
                                pushPolicyToProxies(objectName, objectType, filename, treePath);

                                // patch Audit -- MODIFY
                                ServerEngine.getInstance().getAuditLog().logModify(m_login, treePath + "/" + p.getName(), p.getVersion());
                            }
                        }
                    } else {
                        throw new RuntimeException("You are not allowed to change this object!");
                    }
                }
                RTLogger.print(3, result);
            } catch (Throwable e) {
                result = e.getMessage();
                RTLogger.print(3, "Error processing incoming file", e);
                isOK = 'F';
            } finally {
                try {
                    Files.deleteIfExists(temp.toPath());
                } catch (IOException e) {
                    RTLogger.print(5, "error delete temp file: " + temp.getName(), e);
                }

                out.writeUTF(result);
                out.writeUTF("" + isOK);
            }

        } else if (objectType.equals("msg")) {
            MsgPolicy p = null;
            String result = "Unexpected Exception";
            char isOK = 'T';
            try {
                in.readFile(temp.getCanonicalPath());
                try {
                    p = policyRepository.getPolicyFactory().initMsgPolicy(temp);
                } catch (PolicyParsingException pe) {
                }
                if (p == null) {
                    result = "Error during init of uploaded policy: " + objectName;
                    isOK = 'F';
                } else {

                    if (UserManager.getInstance().checkPolicy(m_login, PGEntityAction.MODIFY, p.getName(), objectType)) {
                        // ignore any incoming filename -- force save in policyDir
                        filename = p.getName() + ".msg.xml";
                        MsgPolicy old = policyRepository.getMessagePolicy(objectName);
                        if (old == null) {
                            result = "Successfuly created a new Message Policy. " + p.getName();
                            policyRepository.createMessagePolicy(p, filename, treePath);

                            //cleanup possible stale versions of policy file
                            deleteOldVersions(filename);

                            //push it out to slaves
                            pushPolicyToProxies(objectName, objectType, filename, treePath);

                            // patch Audit -- CREATE
                            ServerEngine.getInstance().getAuditLog().logCreate(m_login, treePath + "/" + p.getName());

                            m_serverEngine.getEventsRouter().addPendingToALL("GETPOLICIES");
                        } else {
                            if (!(forceVersion == true) && PolicyFactory.getVersionAsInt(p.getVersion()) <= PolicyFactory.getVersionAsInt(old.getVersion())) {
                                result = "Version of the policy conflicts with actual: " + p.getName();
                                isOK = 'F';
                            } else {
                                result = "Message Policy was successfuly updated. " + p.getName();
                                policyRepository.createMessagePolicy(p, filename, treePath);

                                //push it out to slaves
                                pushPolicyToProxies(objectName, objectType, filename, treePath);

                                // patch Audit -- MODIFY
                                ServerEngine.getInstance().getAuditLog().logModify(m_login, treePath + "/" + p.getName(), p.getVersion());
                            }
                        }
                    } else {
                        throw new RuntimeException("You are not allowed to change this object!");
                    }
                }
                RTLogger.print(3, result);
            } catch (Throwable e) {
                result = e.getMessage();
                RTLogger.print(3, "Error processing incoming file", e);
                isOK = 'F';
            } finally {
                try {
                    Files.deleteIfExists(temp.toPath());
                } catch (IOException e) {
                    RTLogger.print(5, "error delete temp file: " + temp.getName(), e);
                }

                out.writeUTF(result);
                out.writeUTF("" + isOK);
            }
        }
    }

    private void pushPolicyToProxies(String objectName, String objectType, String filename, String treePath) {
        for (com.britevio.server.SlaveServerCard ssc : m_serverEngine.getSlaves()) {

            if (ssc.getScenario() <= 1) {
                ssc.getServerClient().start("UPDATEPOLICY_FORCE", null, new String[]{objectName, objectType, SPolicyRepository.getPolicyDir() + "/" + filename, treePath});
            }
        }
    }

    private void deleteOldVersions(String filename) {
        String policyFile = filename;
        File dir_policies = new File(SPolicyRepository.getPolicyDir());
        try {
            File[] oldVersions = dir_policies.listFiles((dir, name) -> name.startsWith(policyFile) && !name.equalsIgnoreCase(policyFile));
            if (oldVersions != null) {
                for (File oldVersion : oldVersions) {
                    try {
                        Files.deleteIfExists(oldVersion.toPath());
                    } catch (Throwable e) {
                        RTLogger.print(3, "Can't delete old version file: " + oldVersion.getName());
                    }
                }
            }
        } catch (Throwable e1) {
            RTLogger.print(1, "Policy directory is not accessible");
        }
    }

    private void processGetFile(SDataOutputStream out, SDataInputStream in) throws java.io.IOException {
        String objectName = in.readUTF();
        String objectType = in.readUTF();
        if (objectType.equals("mon") || objectType.equals("msg")) {
            String filename = m_serverEngine.getPolicyRepository().getFilename(objectName);
            if (filename == null) {
                out.writeUTF("NoFileFound_for_" + objectName);
                out.writeLong(0L);
                out.writeUTF("F");
                return;
            }
            File dir_policies = new File(SPolicyRepository.getPolicyDir());
            File file_policy = new File(dir_policies, filename);
            sendFile(out, file_policy);
        } else if (objectType.equals("file")) {
            if (objectName.equals("boom_packages.xml")) {
                File xml = m_serverEngine.getBinariesRepository().getXmlFile(true);
                sendFile(out, xml);
            } else if (objectName.equals("srv/../boom.props") || objectName.equals("/../../boom.props")) { // the console's read of the settings
                // a copy without the values of passwords and licence keys
                String props = new String(Files.readAllBytes(Paths.get(ServerProperties.PROPS_FILE)));
                sendStringAsFile(out, props.replaceAll("(?mi)^([^#!=:\\n]*(PASS|LIC_)[^=:\\n]*[=:]).*$", "$1"), ServerProperties.PROPS_FILE);
            } else if (objectName.startsWith("srv/")) { // files from SERVER
                if (objectName.equalsIgnoreCase(com.britevio.server.NodeGroupRepository.getInstance().getNodeGroupXMLFile())) { // agentgroups was requested
                    // build XML and send it over as a file (without actual file existing on server)

                    // removing selections and groups not assigned to this user
                    GroupTreeObject tree4User = UserManager.getInstance().getNodeGroups(m_login);
                    XMLTree xt = new XMLTree();
                    Document d = xt.getXML(tree4User); // getting XML obj from tree
                    String res = XMLFactory.writeXml(d);    // saving XML obj to string
                    sendStringAsFile(out, res, "nodeGroups.xml");
                } else if (objectName.startsWith("srv/services/")) {
                    File srvDir = new File("srv");
                    String roleID = m_userRole.getID();
                    String filePath = objectName.replace("/services/", "/services/" + roleID + "/");
                    File nf = new File(filePath);
                    // non-administrators get the role-specific copy if one exists
                    if (!nf.exists() || !isInsideDir(srvDir, nf) || m_userRole.getName().equalsIgnoreCase("Administrator")) {
                        File file = new File(objectName);
                        sendFile(out, isInsideDir(srvDir, file) ? file : null);
                    } else {
                        sendFile(out, nf);
                    }
                } else {
                    File file = new File(objectName);
                    sendFile(out, isInsideDir(new File("srv"), file) ? file : null);
                }
                // files from AGENT
            } else {
                final String filePath = "./srv/packages" + objectName;
                File ff = new File(filePath);
                boolean inPackages = isInsideDir(new File("./srv/packages"), ff);
                if (inPackages && "/SNMP/snmp/users.asf".equalsIgnoreCase(objectName) && ff.exists() && ff.length() == 0) {
                    try (FileWriter fw = new FileWriter(ff)) {
                        fw.write("[\n]");
                    } catch (Throwable ex) {
                    }
                }
                out.writeUTF(filePath);
                if (inPackages && ff.canRead()) {
                    out.writeLong(ff.length());
                    if (ff.length() > 0) {
                        try (FileInputStream fis = new FileInputStream(filePath)) {
                            out.writeFile(fis);
                        }
                    }
                } else {
                    out.writeLong(-1);
                }
            }
        } else if (objectType.startsWith("mon") || objectType.startsWith("msg")) {
            // In case the desired version is going to be viewed
            String filename = SPolicyRepository.getPolicyDir() + File.separator + objectName + "." + objectType;
            File versionOfPolicy = new File(filename);
            sendFile(out, isInsideDir(new File(SPolicyRepository.getPolicyDir()), versionOfPolicy) ? versionOfPolicy : null);
        } else {
            out.writeUTF("NoFileFound_for_" + objectName);
            out.writeLong(0L);
            out.writeUTF("F");
            return;
        }
        out.writeUTF("T");
    }

    /**
     * processes a 'getBinaryPackage' request, which means the client wants to
     * get a ZIP file of a package. The ZIP file is created on demand and
     * deleted after it was sent.
     */
    private void processGetBinaryPackage(SDataOutputStream out, SDataInputStream in) throws java.io.IOException {

        String binPkgName = in.readUTF();

        String strOUT = binPkgName;
        String result = "T";
        java.io.File tmpZip = null;

        try {
            try {
                tmpZip = m_serverEngine.getBinariesRepository().zipPackage(binPkgName);
            } catch (Throwable e) {
                result = "F";
                strOUT = e.getMessage();
            }

            out.writeUTF(result);
            out.writeUTF(strOUT);

            if (result.equals("T")) {
                try {

                    sendFile(out, tmpZip);

                } catch (Throwable e) {
                }
            }
        } finally {
            if (tmpZip != null) {
                try {
                    Files.deleteIfExists(tmpZip.toPath());
                } catch (IOException e) {
                    RTLogger.print(5, "error delete temp file: " + tmpZip.getName(), e);
                }
            }
        }
    }

    private void processGetFileSlave(SDataOutputStream out, SDataInputStream in) throws java.io.IOException {
        String objectName = in.readUTF();
        String objectType = in.readUTF();
        String slaveServer = in.readUTF();
        com.britevio.server.SlaveServerCard ssc = m_serverEngine.getSlave(slaveServer);
        if (ssc == null) {
            for (SlaveServerCard sscN : m_serverEngine.getSlaves()) {
                if (sscN.isMasterOfSlave(slaveServer)) {
                    ServerClient sc = sscN.getServerClientStandAlone();
                    if (sc.run("GETFILE_SLAVE", null, new String[]{objectName, objectType, slaveServer, sscN.getSlaveDir()})) {
                        Object res = sc.getResultObject();
                        if (res instanceof File) {
                            sendFile(out, (File) res);
                            out.writeUTF("T");
                            return;
                        }
                    }
                    // only the first master of the slave is asked
                    break;
                }
            }
        } else {
            ServerClient sc = ssc.getServerClientStandAlone();
            if (sc.run("GETFILE", null, new String[]{objectName, objectType, ssc.getSlaveDir()})) {
                Object res = sc.getResultObject();
                if (res instanceof File) {
                    sendFile(out, (File) res);
                    out.writeUTF("T");
                    return;
                }
            }
        }
        out.writeUTF("NoFileFound_for_" + objectName);
        out.writeLong(0L);
        out.writeUTF("F");
    }

    private static boolean isInsideDir(File base, File file) throws java.io.IOException {
        String basePath = base.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(basePath) || path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    private void sendFile(SDataOutputStream out, File file) throws java.io.IOException {
        if (file == null) {
            file = new File("FileNotExist");
        }
        out.writeUTF(file.getName());
        if (file.exists() && file.canRead()) {
            out.writeLong(file.length());
            if (file.length() > 0) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    out.writeFile(fis);
                }
            }
        } else {
            out.writeLong(-1L);
        }
    }

    /**
     * writes the String content to the output stream in the same form as a
     * file is sent
     *
     * @param out DataOutputStream to write the res as file
     * @param content String of given res
     * @param filename filename to got to DataOutputStream
     */
    private void sendStringAsFile(SDataOutputStream out, String content, String filename) throws java.io.IOException {

        if (content == null) {
            filename = "FileNotExist";
        }

        out.writeUTF(filename);

        if (content == null) {
            out.writeLong(-1L);
        } else {
            out.writeLong(content.getBytes().length);
            out.writeBytes(content.getBytes());
        }
    }

    private void processGetVersions(SDataOutputStream out, SDataInputStream in) throws java.io.IOException {
        String objectName = in.readUTF();
        String objectType = in.readUTF();
        if (objectType.equals("mon") || objectType.equals("msg")) {
            String firstPart = objectName + "." + objectType + ".xml.";
            File dir_policies = new File(SPolicyRepository.getPolicyDir());
            String[] names = dir_policies.list((dir, name) -> name.startsWith(firstPart));
            if (names != null) {
                out.writeInt(names.length);
                for (String name : names) {
                    out.writeUTF(name.replace(firstPart, ""));
                }
            } else {
                out.writeInt(0);
            }
        } else {
            out.writeInt(0);
        }
        out.writeUTF("T");
    }

    private void processGetVersions2(SDataOutputStream out, SDataInputStream in) throws java.io.IOException {
        final String directory = in.readUTF(); //folder path where backup versions are stored
        final String prefix = in.readUTF(); // pattern for getting versions for a paticular service
        try {
            final File dir = new File(directory);
            if (dir.exists() && dir.isDirectory()) {
                String[] names = dir.list((dir1, name) -> name.startsWith(prefix));
                if (names != null) {
                    out.writeInt(names.length);
                    for (String name : names) {
                        out.writeUTF(name.replace(prefix, ""));
                    }
                } else {
                    out.writeInt(0);
                }
                out.writeUTF("T");
            } else {
                out.writeInt(-1);
                out.writeUTF("Directory not found");
            }
        } catch (Throwable e) {
            out.writeInt(-2);
            out.writeUTF("Error: " + e.getMessage());
        }
    }

    /**
     * Reply layout: "mon", a count and name/status pairs; "msg" in the same form; then "pga", a
     * count and, for each assignment, name, type, digest state or agent ID, and lock. It ends with
     * "T". An unknown agent gets only "F".
     */
    private void processGetAssigned(SDataOutputStream out, SDataInputStream in) throws IOException {
        boolean refreshPoliciesCMD = false;
        String agentID = in.readUTF();
        AgentCard ac = m_serverEngine.getAgentRepository().getAgentCardByID(agentID);
        if(ac != null && ac.getRelatedServer() != null) {
            SlaveServerCard ssc = m_serverEngine.getSlave(ac.getRelatedServer());
            ServerClient sc = ssc.getServerClientStandAlone();
            // For an agent behind a slave server, the slave's answer is forwarded element by
            // element.
            sc.run("GETASSIGNED", agentID, (String[])null); //$NON-NLS-1$
            if (sc.isSuccess()) {
                Object object = sc.getResultObject();
                if (object instanceof List<?>) {
                    List<?> list = (List<?>) object;
                    for (Object o : list) {
                        if (o instanceof String) {
                            out.writeUTF((String)o);
                        } else if (o instanceof Integer) {
                            out.writeInt((Integer) o);
                        }
                    }
                } else {
                    out.writeUTF("F"); //$NON-NLS-1$
                }
            } else {
                out.writeUTF("F"); //$NON-NLS-1$
            }
        } else {
            if (ac == null) {
                out.writeUTF("F"); //$NON-NLS-1$
                return;
            }

            Map<String, String> mons = null;
            Map<String,String> msgs;
            Map<String,String> disabled;
            try {
                // new TreeMap(null) throws NullPointerException, so a card without deployed
                // monitor data leaves mons null. The reply then falls back to the server's
                // expected assignments, with "NA" as the agent version.
                mons = new TreeMap<>(ac.getDeployedMonitorPolicies());
            } catch (Throwable ignore) {}
            if (mons == null) {
                Map<Assignment, Object> assignmentsExpected =
                        m_serverEngine.getAssignmentRepository().getAssignments(ac.getAgentID());
                mons = new TreeMap<>();
                msgs = new TreeMap<>();
                disabled = new TreeMap<>();
                // fall back to the assignments expected by the server
                for (Object oa : assignmentsExpected.keySet()) {
                    Assignment asn = (Assignment) oa;
                    if ("mon".equals(asn.getType())) { //$NON-NLS-1$
                        mons.put(asn.getName(), "NA"); //$NON-NLS-1$
                    } else if ("msg".equals(asn.getType())) { //$NON-NLS-1$
                        msgs.put(asn.getName(), "NA"); //$NON-NLS-1$
                    }
                }
            } else {
                msgs = new TreeMap<>(ac.getDeployedMessagePolicies());
                disabled = new TreeMap<>(ac.getDisabledPolicies());
            }
            out.writeUTF("mon"); //$NON-NLS-1$
            out.writeInt(mons.size());
            boolean isSavePolicyRepository = false;

            // TreeMap keys give the policies in name order, and the count written above must match
            // the number of pairs that follow.
            ArrayList<String> al = new ArrayList<>(mons.keySet());
            for (String value : al) {
                out.writeUTF(value);
                Policy monitorPolicy = m_serverEngine.getPolicyRepository().getMonitorPolicy(value);
                String srv_ver = "DELETED"; //$NON-NLS-1$
                if (monitorPolicy != null) {
                    srv_ver = monitorPolicy.getVersion();
                } else {
                    // remove from list
                    m_serverEngine.getPolicyRepository().removeFromKnownMonitors(value, false);
                    isSavePolicyRepository = true;
                    refreshPoliciesCMD = true;
                }
                String agentVersion = mons.get(value);
                if (agentVersion == null) {
                    agentVersion = "X"; //$NON-NLS-1$
                }
                StringBuilder sb = new StringBuilder();
                sb.append(agentVersion).append(' ').append('(').append(srv_ver).append(')');
                // Only a real agent version is checked against the expected assignments; the "NA"
                // and "X" placeholders are two characters or fewer, so they never get the
                // "Unexpected by server" mark.
                if (agentVersion.length() > 2) {
                    Assignment expected = m_serverEngine.getAssignmentRepository().getAssignment(ac.getAgentID(), value, "mon"); //$NON-NLS-1$
                    if (expected == null) {
                        sb.append(' ').append("(! Unexpected by server !)"); //$NON-NLS-1$
                    }
                }
                String status = disabled.get(value);
                if (status != null) {
                    if (status.length() >= 4 && status.charAt(3) == 'E') {
                        sb.append(' ').append("(!DISABLED!)byVar"); //$NON-NLS-1$
                    } else {
                        sb.append(' ').append("(!DISABLED!)"); //$NON-NLS-1$
                    }
                }
                out.writeUTF(sb.toString());
            }
            al = new ArrayList<>(msgs.keySet());
            out.writeUTF("msg"); //$NON-NLS-1$
            out.writeInt(msgs.size());
            for (String s : al) {
                out.writeUTF(s);
                MsgPolicy messagePolicy = m_serverEngine.getPolicyRepository().getMessagePolicy(s);
                String srv_ver = "DELETED"; //$NON-NLS-1$
                if (messagePolicy != null) {
                    srv_ver = messagePolicy.getVersion();
                } else {
                    // remove from list
                    m_serverEngine.getPolicyRepository().removeFromKnownMsgPolicies(s, false);
                    isSavePolicyRepository = true;
                    refreshPoliciesCMD = true;
                }
                String agentVersion = msgs.get(s);
                if (agentVersion == null) {
                    agentVersion = "X"; //$NON-NLS-1$
                }
                StringBuilder sb = new StringBuilder();
                sb.append(agentVersion).append(' ').append('(').append(srv_ver).append(')');
                if (agentVersion.length() > 2) {
                    Assignment expected = m_serverEngine.getAssignmentRepository().getAssignment(ac.getAgentID(), s, "msg"); //$NON-NLS-1$
                    if (expected == null) {
                        sb.append(' ').append("(! Unexpected by server !)"); //$NON-NLS-1$
                    }
                }
                if (disabled.containsKey(s)) {
                    sb.append(' ').append("(!DISABLED!)"); //$NON-NLS-1$
                }
                out.writeUTF(sb.toString());
            }
            Map<Assignment, Object> assignments = m_serverEngine.getAssignmentRepository().getAssignments(agentID);
            // Assignments made through node groups are merged into the direct ones; entries with
            // an equal key are overwritten.
            assignments.putAll(m_serverEngine.getAssignmentRepository().getAssignmentsByNodeGroups(agentID));
            out.writeUTF("pga"); //$NON-NLS-1$
            out.writeInt(assignments.size());
            Map<String, String> binaryFilesOnAgent = new HashMap<>();
            // The hash request is scheduled before the assignment loop so it runs while the reply
            // is being written. It is only waited for when the first "pkg" assignment is reached.
            RemoteCmdClient rca = new RemoteCmdClient('C',
                    ac, "GETHASH=spi", 30); //$NON-NLS-1$
            boolean isBinaryGetHashResultProcessed = false;
            boolean isBinaryGetHashResultOK = false;
            if (ac.isOnline()) {
                ac.scheduleTask(rca);
            } else {
                // agent offline: skip waiting for the hash request
                rca = null;
            }
            for (Object oa : assignments.keySet()) {
                Assignment asn = (Assignment) oa;
                out.writeUTF(asn.getName());
                out.writeUTF(asn.getType());
                if ("pkg".equals(asn.getType())) { //$NON-NLS-1$
                    String difference = "(expected by server)"; //$NON-NLS-1$
                    if (!isBinaryGetHashResultProcessed) { // prepare
                        try {
                            while ((rca != null) && (!rca.isReady())) {
                                sleep(100);
                            }
                            if (rca != null && rca.getResult() != null && rca.getResult().resultCode == 0) {
                                isBinaryGetHashResultOK = true;
                                String result = rca.getResult().getOutput();
                                // The output is read as alternating lines: a file name, then that
                                // file's digest.
                                String[] split = result.split("\r?\n"); //$NON-NLS-1$
                                for (int i = 0; i < split.length; i += 2) {
                                    binaryFilesOnAgent.put(split[i], split[i + 1]);
                                }
                            }
                            isBinaryGetHashResultProcessed = true;
                        } catch (Throwable ignore) {}
                    }
                    if (isBinaryGetHashResultOK) { // actual compare
                        difference = "(OK)"; //$NON-NLS-1$
                        boolean foundMissed = false;
                        boolean foundUnsync = false;
                        boolean foundSync = false;
                        List<String> files = m_serverEngine.getBinariesRepository().getAllFiles(asn.getName());
                        for (String file : files) {
                            try {
                                File bFile = new File(m_serverEngine.getBinariesRepository().getPackageDirectory(),
                                        asn.getName() + "/" + file); //$NON-NLS-1$
                                String serverDigest;
                                if (file.endsWith(".asf")) { //$NON-NLS-1$
                                    serverDigest = AsfUtils.getDigest(bFile, agentID);
                                    if (serverDigest == null) {
                                        // fall back to the regular file digest
                                        serverDigest = FileSyncUtils.getDigest(bFile);
                                    }
                                } else {
                                    serverDigest = FileSyncUtils.getDigest(bFile);
                                }
                                // Both digest helpers return text whose second line is compared
                                // with the agent's value.
                                serverDigest = serverDigest.split("\r?\n")[1]; //$NON-NLS-1$

                                if (binaryFilesOnAgent.get(file) == null) {
                                    foundMissed = true;
                                } else if (serverDigest.equals(binaryFilesOnAgent.get(file))) {
                                    foundSync = true;
                                } else {
                                    foundUnsync = true;
                                }
                            } catch(Exception e) {
                                RTLogger.print(5, "Error getting digest for file: " + file); //$NON-NLS-1$
                            }
                        }
                        // "(OK)" means every file that could be digested matched, and an empty
                        // file list also gives "(OK)". "(X)" means only files missing on the agent
                        // were found, with no match. Any other mix gives "(!)". Files whose digest
                        // fails are logged and left out.
                        if (foundMissed || foundUnsync) {
                            if (foundSync || foundUnsync) {
                                difference = "(!)"; //$NON-NLS-1$
                            } else {
                                difference = "(X)"; //$NON-NLS-1$
                            }
                        }
                    }
                    out.writeUTF(difference);
                } else {
                    // Only a 32-character agent ID is sent; any other ID goes out as an empty
                    // string.
                    if (asn.getAgentID().length() == 32) {
                        out.writeUTF(asn.getAgentID());
                    } else {
                        out.writeUTF(""); //$NON-NLS-1$
                    }
                }
                out.writeInt(asn.getLock());
            }
            if (refreshPoliciesCMD) {
                m_serverEngine.getEventsRouter().addPendingToALL("GETPOLICIES"); //$NON-NLS-1$
            }
            if (isSavePolicyRepository) {
                m_serverEngine.getPolicyRepository().saveTree();
            }
            out.writeUTF("T"); //$NON-NLS-1$
        }
    }

    /**
     * Each assignment is preceded by true, and the list ends with false followed by "T".
     */
    private void processGetAllAssignments(SDataOutputStream out) throws IOException {
        Map<String, Assignment> assignments = m_serverEngine.getAssignmentRepository().getAllAssignments_AlsoSlaves(m_login, null);
        for (Map.Entry<String, Assignment> en : assignments.entrySet()) {
            Assignment asn = en.getValue();
            out.writeBoolean(true);
            asn.send(out);
        }

        out.writeBoolean(false);
        out.writeUTF("T"); //$NON-NLS-1$
    }

    private void processRemoteAction(SDataOutputStream out, SDataInputStream in) throws IOException, InterruptedException {
        String action = in.readUTF();
        try {
            // The first string is an optional action UUID. If it does not parse, that string is
            // itself the action and nothing more is read for it.
            UUID actionID = UUID.fromString(action);
            if (RTLogger.getCurrentLevel() > 6) {
                RTLogger.print(7, "action id is OK : " + actionID); //$NON-NLS-1$
            }
            action = in.readUTF();
        } catch (IllegalArgumentException iae) {
            //ignore
        }
        action = action.trim();
        String nodes = in.readUTF();
        int seconds = in.readInt();
        try {
            // The socket read timeout is 1.5 times the action time, in milliseconds. For example,
            // 20 seconds gives 30000 ms.
            m_socket.setSoTimeout(seconds * 1500);
        } catch (Throwable ignore) {
        }
        StringBuilder sb = new StringBuilder();
        if (nodes.equalsIgnoreCase("BOOM_SERVER")) { //$NON-NLS-1$
            Matcher m = m_slaveServerActionPattern.matcher(action);
            if (m.matches()) {
                try {
                    String marker = m.group(1);
                    String serverText = m.group(2);
                    String server = serverText.trim();

                    // replace removes every copy of the marker, not just the first one.
                    action = action.replace(marker, ""); //$NON-NLS-1$
                    action = action.trim();
                    SlaveServerCard ssc = m_serverEngine.getSlave(server);
                    if (ssc == null) {
                        out.writeUTF("Slave Server not found: " + server); //$NON-NLS-1$
                        RTLogger.print(4, "SlaveServerAction server not found: " + server); //$NON-NLS-1$
                    } else {
                        ServerClient sc = ssc.getServerClientStandAlone();
                        sc.run("ACTION", null, new String[]{action, nodes, "" + seconds}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        // The slave's reply is prefixed with the marker line so the caller can
                        // tell which server answered.
                        sb.append("(BS:").append(server).append(")\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        sb.append(sc.getResultObject());
                        out.writeUTF(sb.toString());
                    }
                } catch (Throwable e) {
                    RTLogger.print(4, "SlaveServerAction failed. action: " + action, e); //$NON-NLS-1$
                    out.writeUTF("Error processing slave server action."); //$NON-NLS-1$
                }
                out.writeUTF("T"); //$NON-NLS-1$
                return;
            } else {
                // Without a "(BS:...)" marker, the action runs on this server.
                processRemoteActionServer(out, action, seconds);
            }
        } else if (nodes.equalsIgnoreCase("*")) { //$NON-NLS-1$

            Map<String, AgentCard> acards = m_serverEngine.getAgentRepository().getAgentCards();
            Iterator<Map.Entry<String, AgentCard>> it = acards.entrySet().iterator();
            List<IRemoteProcessing> al = new ArrayList<>(acards.size());
            while (it.hasNext()) {
                Map.Entry<String, AgentCard> entry = it.next();
                AgentCard ac = entry.getValue();
                // Virtual agents (port 0) and mode 3 agents are skipped. Every other agent gets
                // its task scheduled before any answer is awaited, so the agents run in parallel.
                if(ac.getAgentPort() == 0) {
                    continue;
                }
                if(ac.getMode() == 3) {
                    continue;
                }
                RemoteCmdClient acl = new RemoteCmdClient('A', ac, action, seconds);
                ac.scheduleTask(acl);
                al.add(acl);
                ServerEngine.getInstance().getAuditLog().logRunOnAgent(m_login, ac.getAgentID(), action);
            }

            waitAnswers(sb, al, seconds);
            out.writeUTF(sb.toString());
            RTLogger.print(3, "action finished"); //$NON-NLS-1$
        } else if (nodes.indexOf(' ') != -1) {
            String[] nodesa = nodes.split("\\s+"); //$NON-NLS-1$
            if (SPECIAL_ACTION_DISABLE_AGENTS.equals(action) || SPECIAL_ACTION_ENABLE_AGENTS.equals(action)) {
                if (processActionSpecial(action, seconds, nodesa, sb)) {
                    m_serverEngine.getEventsRouter().addPendingToALL("GETAGENTCARDS"); //$NON-NLS-1$
                }
                out.writeUTF(sb.toString());
                // Any unknown ID in the list turns the final status into "F", even if other agents
                // were updated.
                if (sb.indexOf("Unknown AgentID:") != -1) { //$NON-NLS-1$
                    out.writeUTF("F"); //$NON-NLS-1$
                } else {
                    out.writeUTF("T"); //$NON-NLS-1$
                }
                return;
            }

            List<IRemoteProcessing> al = new ArrayList<>(nodes.length());
            HashMap<SlaveServerCard, String> proxy = new HashMap<>();
            for (String s : nodesa) {
                AgentCard ac = m_serverEngine.getAgentRepository().getAgentCardByID(s);
                if (ac != null) {
                    if (ac.getAgentPort() == 0) {
                        sb.append("Virtual Agent (").append(ac.getLabel()).append(") does not support remote actions.").append('\n'); //$NON-NLS-1$ //$NON-NLS-2$
                    } else if (ac.getRelatedServer() != null) {
                        SlaveServerCard ssc = m_serverEngine.getSlave(ac.getRelatedServer());
                        if (ssc != null) {
                            // Agents owned by the same slave are joined into one space-separated
                            // ID string, so each slave gets a single ACTION call.
                            String st = proxy.get(ssc);
                            if (st == null) {
                                st = s;
                            } else {
                                st = st + ' ' + s;
                            }
                            proxy.put(ssc, st);
                        }
                    } else {
                        // The mode 3 check is made only for agents this server contacts directly;
                        // IDs relayed to a slave are passed on as they are.
                        if(ac.getMode() == 3) {
                            continue;
                        }
                        RemoteCmdClient acl = new RemoteCmdClient('A', ac, action, seconds);
                        ac.scheduleTask(acl);
                        al.add(acl);
                        ServerEngine.getInstance().getAuditLog().logRunOnAgent(m_login, ac.getAgentID(), action);
                    }
                } else {
                    sb.append("Specified Agent not found. ID=").append(s).append('\n'); //$NON-NLS-1$
                }
            }
            for (Map.Entry<SlaveServerCard, String> en : proxy.entrySet()) {
                SlaveServerCard ssc = en.getKey();
                String agents = en.getValue();
                ServerClient sc = ssc.getServerClientStandAlone();
                ServerEngine.getInstance().getAuditLog().logRunOnAgent(m_login, agents, action);
                if (sc.run("ACTION", null, new String[]{action, agents, "" + seconds})) { //$NON-NLS-1$ //$NON-NLS-2$
                    sb.append(sc.getResultObject());
                }
            }

            waitAnswers(sb, al, seconds);
            out.writeUTF(sb.toString());
            RTLogger.print(3, "action finished"); //$NON-NLS-1$
        } else {
            if (SPECIAL_ACTION_DISABLE_AGENTS.equals(action) || SPECIAL_ACTION_ENABLE_AGENTS.equals(action)) {
                if (processActionSpecial(action, seconds, new String[]{nodes}, sb)) {
                    m_serverEngine.getEventsRouter().addPendingToALL("GETAGENTCARDS"); //$NON-NLS-1$
                }
                out.writeUTF(sb.toString());
                if (sb.indexOf("Unknown AgentID:") != -1) { //$NON-NLS-1$
                    out.writeUTF("F"); //$NON-NLS-1$
                } else {
                    out.writeUTF("T"); //$NON-NLS-1$
                }
                return;
            }

            ArrayList<IRemoteProcessing> al = new ArrayList<>();

            AgentCard ac = m_serverEngine.getAgentRepository().getAgentCardByID(nodes);
            if (ac != null && ac.getRelatedServer() != null) {
                // single node
                SlaveServerCard ssc = m_serverEngine.getSlave(ac.getRelatedServer());
                if (ssc != null) {
                    ServerClient sc = ssc.getServerClientStandAlone();
                    if (sc.run("ACTION", null, new String[]{action, nodes, "" + seconds})) { //$NON-NLS-1$ //$NON-NLS-2$
                        sb.append(sc.getResultObject());
                    }
                }
            } else if (ac == null) {
                // return an error
                String error = "Remote action failed. Specified Agent not found. ID=" + nodes; //$NON-NLS-1$
                // The error is written twice to fill both the result field and the status field,
                // and the method returns before the closing "T".
                out.writeUTF(error);
                out.writeUTF(error);
                RTLogger.print(3, error);
                return;
            } else {
                if (ac.getAgentPort() == 0) {
                    String error = "Virtual Agent does not support remote actions."; //$NON-NLS-1$
                    out.writeUTF(error);
                    out.writeUTF(error);
                    return;
                } else {
                    if (action.startsWith("BOOM_AGENT_")) { //$NON-NLS-1$
                        StrUtils strUtils = new StrUtils();
                        String[] params = strUtils.processQuoted(action);
                        // The first quoted token minus the "BOOM_AGENT_" prefix becomes the
                        // transfer command, and the next two unquoted tokens become its arguments.
                        // With fewer than three tokens nothing is scheduled.
                        if(params.length >= 3) {
                            String command = params[0].replace("BOOM_AGENT_", ""); //$NON-NLS-1$ //$NON-NLS-2$
                            FileTransfer ft = new FileTransfer(ac, command,
                                    strUtils.removeQuotes(params[1]),
                                    strUtils.removeQuotes(params[2]),
                                    seconds);
                            ac.scheduleTask(ft);
                            al.add(ft);
                            ServerEngine.getInstance().getAuditLog().logRunOnAgent(m_login, ac.getAgentID(), action);
                        }
                    } else {
                        RemoteCmdClient acl = new RemoteCmdClient('A', ac, action, seconds);
                        ac.scheduleTask(acl);
                        al.add(acl);
                        ServerEngine.getInstance().getAuditLog().logRunOnAgent(m_login, ac.getAgentID(), action);
                    }
                }

                waitAnswers(sb, al, seconds);
            }
            out.writeUTF(sb.toString());
            RTLogger.print(3, "action finished"); //$NON-NLS-1$
        }
        out.writeUTF("T"); //$NON-NLS-1$

    }

    /**
     * Enables or disables the listed agents. Agents relayed by a slave are grouped per slave and
     * forwarded to it, and the rest are updated here. Returns true when at least one local card
     * was saved.
     */
    private boolean processActionSpecial(String action, int seconds, String[] nodesa, StringBuilder output) {
        boolean atLeastOneCardUpdated = false;
        HashMapArray<SlaveServerCard, String> mapToSlaves = new HashMapArray<>();
        for (String id : nodesa) {
            // Empty IDs from repeated spaces in the node list are skipped.
            if (id == null || id.length() == 0) {
                continue;
            }
            AgentCard ac = m_serverEngine.getAgentRepository().getAgentCardByID(id);
            if (ac == null) {
                output.append("Unknown AgentID: ").append(id).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
            } else if (ac.getOSName().startsWith("(BS:")) { //$NON-NLS-1$
                // The server name runs from offset 6 to the first ')' at or after that offset; an
                // OS name with no such ')' throws.
                int closingBracketFirst = ac.getOSName().indexOf(")", 6); //$NON-NLS-1$
                String server = ac.getOSName().substring(6, closingBracketFirst);
                SlaveServerCard ssc = m_serverEngine.getSlave(server);
                // Only slaves with a scenario below 3 receive the relayed IDs; others are dropped
                // silently.
                if (ssc != null && ssc.getScenario() < 3) {
                    mapToSlaves.putV(ssc, id);
                }
            } else {
                // Each state change is sent only when the agent is not already in the target
                // state, but the card is saved and counted as updated either way.
                if (ac.isDisabled() && SPECIAL_ACTION_ENABLE_AGENTS.equals(action)) {
                    ac.sendEnableAgent();
                    if (m_serverEngine.ensureLicense(ac)) {
                        // The change is audited only when ensureLicense returns true, and the log
                        // records the state the card has after that call.
                        ServerEngine.getInstance().getAuditLog().logModify(m_login, "Agent/" + ac, ac.isDisabled() ? "Disabled" : "Enabled"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                } else if (!ac.isDisabled() && SPECIAL_ACTION_DISABLE_AGENTS.equals(action)) {
                    ac.sendDisableAgent();
                    m_serverEngine.unregisterAgentFromLicensed(ac.getAgentID());
                }
                atLeastOneCardUpdated = true;
                m_serverEngine.getAgentRepository().saveAgentCard_notifySingle(ac);
            }
        }

        for (SlaveServerCard slaveServerCard : mapToSlaves.keySet()) {
            StringBuilder sbids = new StringBuilder();
            Iterator<String> its = mapToSlaves.iterator(slaveServerCard);
            while (its.hasNext()) {
                String string = its.next();
                sbids.append(string).append(' ');
            }
            // The ID list ends with a trailing space, and start is used here rather than run, so
            // slave results are not added to the output.
            slaveServerCard.getServerClient().start("ACTION", null, new String[]{action, sbids.toString(), "" + seconds}); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // This text is always appended, even when every ID was unknown.
        output.append("operation scheduled."); //$NON-NLS-1$
        return atLeastOneCardUpdated;
    }

    public void processRemoteActionServer(SDataOutputStream out, String action, int seconds) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (action.startsWith("GET_LOGLEVEL")) {
            try {
                out.writeUTF("Current loglevel: " + RTLogger.getCurrentLevel());
            } catch (Throwable e) {
                out.writeUTF("Command failed. " + e.getMessage());
            }
        } else if (action.startsWith("SET_LOGLEVEL")) {
            String[] arr = action.split("\\s+");
            try {
                int level = Integer.parseInt(arr[1]);
                m_serverEngine.getServerProps().setLogLevel(level);
                RTLogger.storeConfig();
                ServerProperties.saveProps();
                out.writeUTF("Loglevel is now set to " + level);
            } catch (Throwable e) {
                out.writeUTF("Command failed. " + e.getMessage());
            }
        } else if (action.startsWith("GET_PID")) {
            try {
                out.writeUTF(BM.PRODUCT_lowercase + " server PID: " + m_serverEngine.getPID());
            } catch (Throwable e) {
                out.writeUTF("Command failed. " + e.getMessage());
            }
        } else if (action.startsWith("SET_HB_CTIMEOUT")) {
            try {
                StrUtils su = new StrUtils();
                String[] args = su.processQuoted(action);
                int newCtimeout = Integer.parseInt(args[1]);
                ServerProperties.setHB_Ctimeout(newCtimeout);
                ServerProperties.saveProps();
                out.writeUTF("done. HB's connect timeout: " + ServerProperties.getHB_Ctimeout() + " ms");
            } catch (Throwable e) {
                out.writeUTF("Command failed. " + e.getMessage());
            }
        } else if (action.startsWith("SET_HB_RTIMEOUT")) {
            try {
                StrUtils su = new StrUtils();
                String[] args = su.processQuoted(action);
                int newRtimeout = Integer.parseInt(args[1]);
                ServerProperties.setHB_Rtimeout(newRtimeout);
                ServerProperties.saveProps();
                out.writeUTF("done. HB's read timeout: " + ServerProperties.getHB_Rtimeout() + " ms");
            } catch (Throwable e) {
                out.writeUTF("Command failed. " + e.getMessage());
            }
        } else if (action.startsWith("SET_HB_INTERVAL")) {
            try {
                StrUtils su = new StrUtils();
                String[] args = su.processQuoted(action);
                int hbIntervalSeconds = Integer.parseInt(args[1]);
                ServerProperties.setHB_Interval(hbIntervalSeconds);
                ServerProperties.saveProps();
                out.writeUTF("done. HB's Interval: " + ServerProperties.getHB_Interval() + " seconds");
            } catch (Throwable e) {
                out.writeUTF("Command failed. " + e.getMessage());
            }
        } else if (action.startsWith("SET_INSTRUCTION_SERVER")) {
            try {
                StrUtils su = new StrUtils();
                String[] args = su.processQuoted(action);
                m_serverEngine.getServerProps().setInstruction_server(args[1]);
                ServerProperties.saveProps();
                out.writeUTF("done. INSTRUCTION_SERVER: " + m_serverEngine.getServerProps().getInstruction_server());
            } catch (Throwable e) {
                out.writeUTF("Command failed. " + e.getMessage());
            }
        } else if (action.startsWith("SET_AUTO_BACKUP")) {
            try {
                StrUtils su = new StrUtils();
                String[] args = su.processQuoted(action);
                BkpFile.isEnabled = Boolean.parseBoolean(args[1]);
                ServerProperties.saveProps();
                out.writeUTF("done. AUTO_BACKUP: " + BkpFile.isEnabled);
            } catch (Throwable e) {
                out.writeUTF("Command failed " + e.getMessage());
            }
        } else if (action.startsWith("SET_SHORT_LABELS")) {
            try {
                StrUtils su = new StrUtils();
                String[] args = su.processQuoted(action);
                m_serverEngine.getServerProps().setUseAgentShortLabels(Boolean.parseBoolean(args[1]));
                ServerProperties.saveProps();
                out.writeUTF("done. SHORT_LABELS: " + m_serverEngine.getServerProps().isUseAgentShortLabels());
            } catch (Throwable e) {
                out.writeUTF("Command failed " + e.getMessage());
            }
        } else if (action.startsWith("SET_MAX_UI_THREADS")) {
            try {
                StrUtils su = new StrUtils();
                String[] args = su.processQuoted(action);
                int maxUIThreads = Integer.parseInt(args[1]);
                m_serverEngine.getServerProps().setMaxUIThreads(maxUIThreads);
                ServerProperties.saveProps();
                m_serverEngine.getGUIServer().setUILimit(maxUIThreads);
                out.writeUTF("done. Max UI threads: " + m_serverEngine.getServerProps().getMaxUIThreads());
            } catch (Throwable e) {
                out.writeUTF("Command failed. " + e.getMessage());
            }
        } else if (action.startsWith("SET_MAX_AGENT_THREADS")) {
            try {
                StrUtils su = new StrUtils();
                String[] args = su.processQuoted(action);
                int maxAgThreads = Integer.parseInt(args[1]);
                m_serverEngine.getServerProps().setMaxAgentThreads(maxAgThreads);
                ServerProperties.saveProps();
                out.writeUTF("Saved. Max Agent threads: " + m_serverEngine.getServerProps().getMaxAgentThreads() + "\nRestart of the boom server is required to apply this change.");
            } catch (Throwable e) {
                out.writeUTF("Command failed. " + e.getMessage());
            }
        } else if (action.startsWith("SET_MAX_DEPLOY_THREADS")) {
            try {
                StrUtils su = new StrUtils();
                String[] args = su.processQuoted(action);
                int maxDpThreads = Integer.parseInt(args[1]);
                m_serverEngine.getServerProps().setMaxDeployThreads(maxDpThreads);
                ServerProperties.saveProps();
                out.writeUTF("done. Max Deploy threads: " + m_serverEngine.getServerProps().getMaxDeployThreads());
            } catch (Throwable e) {
                out.writeUTF("Command failed. " + e.getMessage());
            }
        } else if (action.startsWith("SET_FW_AGENT_OFFLINE_TIMEOUT")) {
            try {
                StrUtils su = new StrUtils();
                String[] args = su.processQuoted(action);
                int maxDpThreads = Integer.parseInt(args[1]);
                m_serverEngine.getServerProps().setFw_agent_offline_timeout(maxDpThreads);
                ServerProperties.saveProps();
                out.writeUTF("done. FW_AGENT_OFFLINE_TIMEOUT: " + m_serverEngine.getServerProps().getFw_agent_offline_timeout());
            } catch (Throwable e) {
                out.writeUTF("Command failed. " + e.getMessage());
            }
        } else if (action.startsWith("GET_HB_CTIMEOUT")) {
            out.writeUTF("HB_CTIMEOUT: " + ServerProperties.getHB_Ctimeout() + " ms");
        } else if (action.startsWith("GET_HB_RTIMEOUT")) {
            out.writeUTF("HB_RTIMEOUT: " + ServerProperties.getHB_Rtimeout() + " ms");
        } else if (action.startsWith("GET_HB_INTERVAL")) {
            out.writeUTF("HB_INTERVAL: " + ServerProperties.getHB_Interval() + " seconds");
        } else if (action.startsWith("GET_FW_AGENT_OFFLINE_TIMEOUT")) {
            out.writeUTF("FW_AGENT_OFFLINE_TIMEOUT: " + m_serverEngine.getServerProps().getFw_agent_offline_timeout() + " ms");
        } else if (action.startsWith("GET_INSTRUCTION_SERVER")) {
            out.writeUTF("INSTRUCTION_SERVER: " + m_serverEngine.getServerProps().getInstruction_server());
        } else if (action.startsWith("GET_SHORT_LABELS")) {
            out.writeUTF("SHORT_LABELS: " + m_serverEngine.getServerProps().isUseAgentShortLabels());
        } else if (action.startsWith("IAction ")) //IAction <fully_qualified_class> param1 param2...
        {
            try {

                StrUtils su = new StrUtils();
                String[] args = su.processQuoted(action);
                String className = args[1];
                Class cl;
                try {
                    cl = BMClassLoader.findClass2(className);
                } catch (Throwable e) {
                    m_serverEngine.loadJars();
                    cl = BMClassLoader.findClass2(className);
                }
                String[] params = new String[args.length - 2];
                for (int i = 2; i < args.length; i++) {
                    params[i - 2] = args[i];
                }
                Constructor con = cl.getConstructor();
                Object instance = con.newInstance();
                String res = "FAILED";
                if (instance instanceof IAction) {
                    res = ((IAction) instance).run(params, 300);
                }
                out.writeUTF(res);
            } catch (Throwable e) {
                out.writeUTF("Command failed. " + e.getMessage());
                RTLogger.print(4, "Action failed", e);
            }
        } else if (action.startsWith("RESET_MPT")) {
            try {
                m_serverEngine.getEventsRouter().getEventOperations().resetMaxProcessingTime();
                out.writeUTF("Max processing time = 0");
            } catch (Throwable e) {
                out.writeUTF("Command failed. " + e.getMessage());
            }
        } else if (action.startsWith("AGENTS_STATUS")) {
            StringBuilder outBuff = new StringBuilder();
            Map<String, AgentCard> cards = m_serverEngine.getAgentRepository().getAgentCards();
            for (Map.Entry<String, AgentCard> entry : cards.entrySet()) {
                AgentCard ac = entry.getValue();
                outBuff.append(ac.toString()).append('\n');
            }
            out.writeUTF(outBuff.toString());
        } else if (action.startsWith("ADD_SLAVE")) {
            String[] arr = action.split("\\s+");
            String res;
            if (arr.length != 5 && arr.length != 6 && arr.length != 7) {
                res = "Failed. Wrong format.\n Expected:\n<hostname> <user> <password> <scenario(int)> <port(int)> <isTLS(boolean)>";
            } else {
                String hostname = arr[1];
                String user = arr[2];
                String pass = arr[3];
                String scenarioInt = arr[4];
                int port = BM.CLIENT_PORT;
                boolean isTls = false;
                if (arr.length >= 6) {
                    try {
                        port = Integer.parseInt(arr[5]);
                    } catch (NumberFormatException e) {
                        out.writeUTF("Invalid port number: " + arr[5] + " Usage: <hostname> <user> <password> <scenario(int)> <port(int)> <isTLS(boolean)>");
                        return;
                    }
                }
                if (arr.length >= 7) {
                    try {
                        isTls = Boolean.parseBoolean(arr[6]);
                    } catch (Exception e) {
                        out.writeUTF("Invalid isTLS flag: " + arr[6] + " Usage: <hostname> <user> <password> <scenario(int)> <port(int)> <isTLS(boolean)>");
                        return;
                    }
                }
                try {
                    res = m_serverEngine.addNewSlave(hostname, port, user, pass, Integer.parseInt(scenarioInt), isTls);
                } catch (NumberFormatException e) {
                    res = "Failed. Wrong scenario. Expected [1-3] {1-Proxy, 2-Mirror, 3-Master}";
                }
            }
            out.writeUTF(res);
        } else if (action.startsWith("REMOVE_SLAVE")) {
            String[] arr = action.split("\\s+");
            String res;
            if (arr.length != 3) {
                res = "Failed. Wrong format.\n Expected parameters:\n<hostname> <user>";
            } else {
                String hostname = arr[1];
                String user = arr[2];
                res = m_serverEngine.removeSlave(hostname, user);
                m_serverEngine.getEventsRouter().addPendingToALL("GETAGENTCARDS");
            }
            out.writeUTF(res);
        } else if (action.startsWith("ADD_LICENSE")) {
            String res = "Invalid license";
            try {
                String[] arr = action.split("\\s+");
                String lic = arr[1];
                Object[] licInfo = ServerProperties.checkAll(m_serverEngine.getServerProps().getHostname(), lic);
                if ((Integer) licInfo[0] > 0 && (Long) licInfo[1] > 0L) //if valid result
                {
                    if (lic.startsWith("LU")) {
                        ServerProperties.m_lic_users = lic.substring(3);
                        ServerProperties.getMAX_CONNECTED_USERS(this, true);
                        ServerProperties.getMAX_ENABLED_HOSTS(this, true);
                        res = "Added License for " + licInfo[0] + " users";
                    } else if (lic.startsWith("LH")) {
                        ServerProperties.m_lic_hosts = lic.substring(3);
                        ServerProperties.getMAX_ENABLED_HOSTS(this, true);
                        res = "Added License for " + licInfo[0] + " monitored hosts";
                    } else if (lic.startsWith("LA")) {
                        ServerProperties.m_lic_agents = lic.substring(3);
                        ServerProperties.getMAX_ENABLED_HOSTS(this, true);
                        res = "Added License for " + licInfo[0] + " agents";
                    } else if (lic.startsWith("BB")) {
                        ServerProperties.m_lic_b2b = lic.substring(3);
                        int number = ServerProperties.getMAX_B2B(this, true);
                        res = "Added License for " + licInfo[0] + " " + BM.PRODUCT_lowercase + "2" + BM.PRODUCT_lowercase + " integration module(s)";
                        List<SlaveServerCard> slaves = m_serverEngine.getSlaves();
                        if (slaves.size() > 0) {
                            for (SlaveServerCard ssc : slaves) {
                                if (!ssc.isRunning()) {
                                    if (m_serverEngine.getSlaveServerFactory().getRunningSlaves() < number) {
                                        ssc.start();
                                    }
                                }
                            }
                        }
                    }
                    ServerProperties.saveProps();
                }
            } catch (Throwable e) {
                RTLogger.print(3, "Error adding license");
                res = "Error processing license";
            }
            out.writeUTF(res);
        } else if (action.startsWith("LOOKUP")) //Lookup local hosts
        {
            String[] arr = action.split("\\s+");
            String host = arr[1];
            try {
                InetAddress ia = InetAddress.getByName(host);
                StringBuilder sbres = new StringBuilder();
                try {
                    sbres.append("Hostname: ").append(ia.getCanonicalHostName()).append('\n');
                } catch (Throwable e) {
                    sbres.append("Hostname: ").append(ia.getHostName()).append('\n');
                }
                sbres.append("IP: ").append(ia.getHostAddress()).append('\n');
                out.writeUTF(sbres.toString());
            } catch (Throwable e) {
                out.writeUTF("Error host lookup: " + e.getMessage());
            }
        } else if (action.startsWith("RLOOKUP")) //Reverse Lookup local hosts
        {
            String[] arr = action.split("\\s+");
            String host = arr[1];
            try {
                InetAddress ip = InetAddress.getByName(host);
                InetAddress ia = InetAddress.getByAddress(ip.getAddress());
                out.writeUTF(ia.getHostName());
            } catch (Throwable e) {
                out.writeUTF("Error IP lookup: " + e.getMessage());
            }
        } else if (action.startsWith("LDAP")) {
            String result = "done.";
            try {
                StrUtils su = new StrUtils();
                String[] arr = su.processQuoted(action);
                if ("RELOAD".equalsIgnoreCase(arr[1])) {
                    UserManager.getInstance().reloadLDAP();
                } else if ("IMPORT".equalsIgnoreCase(arr[1])) {
                    Properties ldap = new Properties();
                    for (int i = 2; i < arr.length; i++) {
                        String line = arr[i];
                        int eq = line.indexOf('=');
                        if (eq != -1) {
                            String key = line.substring(0, eq);
                            String val = su.removeQuotes(line.substring(eq + 1));
                            ldap.setProperty(key, val);
                        } else //special case
                        {
                            if ("LDAP_TEST".equalsIgnoreCase(line)) {
                                ldap.setProperty("LDAP_TEST", "TRUE");
                            }
                        }
                    }
                    result = UserManager.getInstance().importUsersFromLDAP(ldap);
                } else if ("SAVECONFIG".equalsIgnoreCase(arr[1])) {
                    Properties ldap = new Properties();
                    for (int i = 2; i < arr.length; i++) {
                        String line = arr[i];
                        int eq = line.indexOf('=');
                        if (eq != -1) {
                            String key = line.substring(0, eq);
                            String val = su.removeQuotes(line.substring(eq + 1));
                            ldap.setProperty(key, val);
                        } else //special case
                        {
                            if ("LDAP_TEST".equalsIgnoreCase(line)) {
                                ldap.setProperty("LDAP_TEST", "TRUE");
                            }
                        }
                    }
                    try {
                        UserManager.getInstance().storeLDAPConfig(ldap);
                        result = "\nOK.";
                    } catch (Throwable e) {
                        result = "Error: " + e.getMessage();
                    }
                } else if ("CHECKUSER".equalsIgnoreCase(arr[1])) {
                    Properties ldap = new Properties();
                    for (int i = 2; i < arr.length; i++) {
                        String line = arr[i];
                        int eq = line.indexOf('=');
                        if (eq != -1) {
                            String key = line.substring(0, eq);
                            String val = su.removeQuotes(line.substring(eq + 1));
                            ldap.setProperty(key, val);
                        } else //special case
                        {
                            if ("LDAP_TEST".equalsIgnoreCase(line)) {
                                ldap.setProperty("LDAP_TEST", "TRUE");
                            }
                        }
                    }
                    result = UserManager.getInstance().testUserLDAP(ldap);
                } else if ("CHECK".equalsIgnoreCase(arr[1])) {
                    // LDAP CHECK <user> <pass>
                    try {
                        if (arr.length != 4) {
                            throw new RuntimeException("wrong syntax.\n Expected: LDAP CHECK <user> <pass>");
                        }
                        result = UserManager.getInstance().testUserLDAP(arr[2], arr[3]);
                    } catch (Throwable e) {
                        result = "Error " + e.getMessage();
                    }
                } else if ("ADDUSER".equalsIgnoreCase(arr[1]) || "ADD".equalsIgnoreCase(arr[1])) {
                    //LDAP ADDUSER username 
                    try {
                        if (arr.length < 3) {
                            throw new RuntimeException("wrong syntax.\n Expected: LDAP ADD <user1> [<user2> <user3>]");
                        }
                        String[] users = new String[arr.length - 2];
                        System.arraycopy(arr, 2, users, 0, users.length);
                        for (int i = 0; i < users.length; i++) {
                            users[i] = su.removeQuotesStrict(users[i]);
                        }
                        result = UserManager.getInstance().addUserLDAP(users);
                    } catch (Throwable e) {
                        result = "Error " + e.getMessage();
                    }
                } else if ("DELETECONFIG".equalsIgnoreCase(arr[1])) {
                    //LDAP DELETECONFIG url
                    try {
                        if (arr.length != 3) {
                            throw new RuntimeException("wrong syntax.\n Expected: LDAP DELETE <ldapURL>");
                        }
                        result = UserManager.getInstance().deleteLDAPConfig(arr[2]);
                    } catch (Throwable e) {
                        result = "Error " + e.getMessage();
                    }
                } else if ("LIST".equalsIgnoreCase(arr[1])) {
                    try {
                        result = UserManager.getInstance().listLDAPConfigs2();
                    } catch (Throwable e) {
                        result = "Error " + e.getMessage();
                    }
                } else if ("SAVEORDER".equalsIgnoreCase(arr[1])) {
                    try {
                        if (arr.length < 3) {
                            throw new RuntimeException("wrong syntax.\n Expected: LDAP SAVEORDER <url1> [<url2> <url3>]");
                        }
                        List<String> orderUrl = new ArrayList<>(5);
                        for (int i = 2; i < arr.length; i++) {
                            orderUrl.add(su.removeQuotesStrict(arr[i]));
                        }
                        UserManager.getInstance().saveUrlOrder(orderUrl);
                    } catch (Throwable e) {
                        result = "Error " + e.getMessage();
                    }
                }

            } catch (Throwable e) {
                result = "Error: " + e.getMessage();
            }
            out.writeUTF(result);

        } else if (action.equalsIgnoreCase("RELOAD_HOSTS")) {
            ServerEngine.getInstance().getHostnameResolver().reload();
            out.writeUTF("done.");
        } else if (action.equalsIgnoreCase("REMOVE_FANTOM_AC")) {
            int removed = CheckAgentCardsConflicts.doCheck();
            sb.append("Removed ").append(removed).append(" fantom AgentCards.\ndone.");
            out.writeUTF(sb.toString());
        } else if (action.startsWith("MOVE_INDICATIONS")) {
            String[] arr = action.split("\\s+");
            if (arr.length >= 3) {
                String oldAgentID = arr[1];
                String newAgentID = arr[2];
                int merged = CheckAgentCardsConflicts.doMerge(oldAgentID, newAgentID);
                sb.append("Moved ").append(merged).append(" indications to a new Agent ID.\ndone.");
                out.writeUTF(sb.toString());
            } else {
                out.writeUTF("Wrong parameters. Usage: MOVE_INDICATIONS oldAgentID newAgentID");
            }
        } else if (action.startsWith("GENERATE_STATIC_PACKAGES")) {
            out.writeUTF(NanoHTTPD.generateStaticAgents());
        } else if (action.equals("@DB_ENABLE")) {
            m_serverEngine.getDB().enableDB();
            out.writeUTF("done");
        } else if (action.equals("@DB_DISABLE")) {
            m_serverEngine.getDB().disableDB();
            out.writeUTF("done");
        } else if (action.equals("@DB_PERF_ENABLE")) {
            m_serverEngine.getDB().enableDB_PERF();
            out.writeUTF("done");
        } else if (action.equals("@DB_PERF_DISABLE")) {
            m_serverEngine.getDB().disableDB_PERF();
            out.writeUTF("done");
        } else if (action.equals("@DB_ARCH_START")) {
            try {
                DeleteTask dt = new DeleteTask(ServerEngine.getInstance().getDB());
                Thread tr = new Thread(dt, "ArchiveTask");
                tr.start();
            } catch (Throwable e) {
            }
            out.writeUTF("done");
        } else if (action.startsWith("@DB_SQL")) {
            String[] arr = action.split("\\s+", 2);
            try {
                List<Map<String, Object>> result = m_serverEngine.getDB().selectDirect(arr[1], seconds);
                printSQLResult(out, result);
            } catch (SQLException e) {
                out.writeUTF("SQLException: " + e.getMessage());
            }
        } else if (action.startsWith("@DB_PERF_SQL")) {
            String[] arr = action.split("\\s+", 2);
            try {
                List<Map<String, Object>> result = m_serverEngine.getDB().selectPerfDirect(arr[1], seconds);
                printSQLResult(out, result);
            } catch (SQLException e) {
                out.writeUTF("SQLException: " + e.getMessage());
            }
        } else if (action.equals("@PERF_DISABLE")) {
            m_serverEngine.getServerProps().setIgnorePerfData(true);
            ServerProperties.saveProps();
            out.writeUTF("done");
        } else if (action.equals("@PERF_ENABLE")) {
            m_serverEngine.getServerProps().setIgnorePerfData(false);
            ServerProperties.saveProps();
            out.writeUTF("done");
        } else if (action.equals("RELOAD_IGNORE_PERF_CLASSES_FILE")) {
            m_serverEngine.getPerfSubmitter().reloadIgnorePerfClasses();
            out.writeUTF("done");
        } else if (action.equals("CLEAN_POLICY_TREE")) {
            m_serverEngine.getPolicyRepository().removeUnExistingPolicies();
            LinkedList<String> dummyList = new LinkedList<>();
            m_serverEngine.getPolicyRepository().checkLostAndFound(dummyList);
            ServerEngine.getInstance().getEventsRouter().addPendingToALL("GETPOLICIES");
            out.writeUTF("done");
        } else if (action.equals("@@INIT_POLICY_TREE")) {
            m_serverEngine.getPolicyRepository().init();
            out.writeUTF("done");
        } else if (action.startsWith("GETSPIHASH")) {
            String[] arr = action.split("\\s+", 2);
            if (arr.length == 2) {
                String agentID = arr[1];
                AgentCard ac = m_serverEngine.getAgentRepository().getLocalAgentCard(agentID, false);
                if (ac != null) {
                    if (ac.getMode() == 1 || ac.getMode() == 8) {
                        try {
                            RemoteCmdClient rcc = ac.processSyncStatus();
                            long maxTime = System.currentTimeMillis() + seconds * 1000L;
                            while (!rcc.isReady && System.currentTimeMillis() < maxTime) {
                                sleep(500);
                            }
                            if (ac.m_lastSyncReport == null) {
                                out.writeUTF("Timeout");
                            } else {
                                out.writeUTF(ac.m_lastSyncReport);
                            }
                        } catch (Throwable e) {
                            out.writeUTF(e.getMessage());
                        }
                    } else {
                        out.writeUTF("Agent is offline.");
                    }
                } else {
                    out.writeUTF("Agent not found.");
                }
            } else {
                out.writeUTF("Wrong parameters. Usage: GETSPIHASH agentID");
            }
        } else if (action.startsWith("@@SYNC_AGTS")) {
            processSyncAgentServerAction(m_login, action, seconds, sb);
            out.writeUTF(sb.toString());

        } else if (action.startsWith("AGENT_OUTAGE")) {
            StrUtils su = new StrUtils();
            String[] arr = su.processQuoted(action);
            if (arr.length < 3) {
                sb.append("Wrong parameters. Usage: AGENT_OUTAGE ON|OFF agentID1 [agentID2] ...");
            } else {
                String command = su.removeQuotes(arr[1]);
                if (command.equalsIgnoreCase("ON") || command.equalsIgnoreCase("OFF")) {
                    for (int i = 2; i < arr.length; i++) {
                        String agentID = su.removeQuotes(arr[i]);
                        AgentCard ac = m_serverEngine.getAgentRepository().getLocalAgentCard(agentID, true);
                        if (ac != null) {
                            if (command.equalsIgnoreCase("ON")) {
                                ac.setSingleFlagON(16);
                            } else {
                                ac.setSingleFlagOFF(16);
                            }
                            m_serverEngine.getAgentRepository().saveAgentCard_notifySingle(ac);
                        }
                    }
                    for (SlaveServerCard slaveServerCard : m_serverEngine.getSlaves()) {
                        if (slaveServerCard.getScenario() < 3) {
                            slaveServerCard.getServerClient().start("ACTION", null, new String[]{action, "BOOM_SERVER", "" + seconds});
                        }
                    }
                    m_serverEngine.getEventsRouter().addPendingToALL("GETAGENTCARDS");
                } else {
                    sb.append("Wrong parameters. Usage: AGENT_OUTAGE ON|OFF agentID1 [agentID2] ...");
                }
            }
            out.writeUTF(sb.toString());
        } else if (action.equals("GET_ALL_IP")) {
            for (String ip : m_serverEngine.getServerProps().getAllServerIPs()) {
                sb.append(ip).append('\n');
            }
            out.writeUTF(sb.toString());
        } else if (action.equals("GET_KNOWN_HOSTS")) {
            Map<String, Object> hostCache = new TreeMap<>(m_serverEngine.getEventsRouter().getEventOperations().getMonitoredHosts());
            for (Map.Entry<String, Object> stringObjectEntry : hostCache.entrySet()) {
                sb.append(stringObjectEntry.getKey()).append('\n');
            }
            out.writeUTF(sb.toString());
        } else if (action.equals("RELOAD_AGENT_EXT_FROM_DB")) {
            m_serverEngine.getAgentRepository().reloadAgentCardCM();
            m_serverEngine.getEventsRouter().addPendingToALL("GET_AGENTS_CM");
            out.writeUTF("done.");
        } else if (action.startsWith("SET_AGENT_STATUS")) {
            // SET_AGENT_STATUS <agentID> <state>; "online" or "normal" sets online, anything else offline
            StrUtils su = new StrUtils();
            String[] arr = su.processQuoted(action);
            try {
                String agentID = su.removeQuotesStrict(arr[1]);
                String state = su.removeQuotesStrict(arr[2]);
                AgentCard ac = m_serverEngine.getAgentRepository().getAgentCardByID(agentID);
                if (ac != null) {
                    String status = "online";
                    if ("online".equalsIgnoreCase(state) || "normal".equalsIgnoreCase(state)) {
                        ac.setMode(1);
                    } else {
                        ac.setMode(3);
                        status = "offline";
                    }
                    out.writeUTF("Agent new status is: " + status);
                } else {
                    out.writeUTF("Agent not found. ID=" + agentID);
                }
            } catch (Throwable e) {
                out.writeUTF("Action has invalid syntax: " + action);
            }
        } else if (action.startsWith("SET_AGENT_ATTRIBUTE")) {
            // SET_AGENT_ATTRIBUTE <agentID> <name> <value>
            StrUtils su = new StrUtils();
            String[] arr = su.processQuoted(action);
            try {
                String agentID = su.removeQuotesStrict(arr[1]);
                String attrName = su.removeQuotesStrict(arr[2]);
                String attrValue = su.removeQuotesStrict(arr[3]);

                AgentCardCM ac = m_serverEngine.getAgentRepository().getAgentCardCM(agentID);
                if (ac != null) {
                    ac.add(attrName, attrValue);
                    m_serverEngine.getAgentRepository().saveAgentCardCM(ac);
                    out.writeUTF("OK setting Agent attribute: " + attrName + "=" + attrValue);
                    ServerEngine.getInstance().getAuditLog().log(m_login, "MODIFY", agentID, "Attribute: " + attrName + "=" + attrValue);
                } else {
                    out.writeUTF("Agent not found. ID=" + agentID);
                }
            } catch (Throwable e) {
                out.writeUTF("Action has invalid syntax: " + action);
            }
        } else if (action.startsWith("@@OSCHG")) {
            for (AgentCard ac : m_serverEngine.getAgentRepository().getAgentCards().values()) {
                if (ac.getAgentPort() != 0 && ac.getRelatedServer() == null) {
                    String osName = ac.getOSName();
                    if (osName.contains("_")) {
                        ac.setOSName(osName.substring(0, osName.lastIndexOf('_')));
                    } else {
                        ac.setOSName(osName + "_TEST");
                    }
                    ServerEngine.getInstance().getEventsRouter().addPendingToALL(new CMD("GETAGENTCARDS", ac.getID(), null));
                    break;
                }
            }
            out.writeUTF("OK ;)");
        } else if (action.startsWith("SIGN_AGENT_CERTIFICATE_REQUEST")) {
            StringBuilder stringBuilder = new StringBuilder();
            StrUtils su = new StrUtils();
            String[] args = su.processQuoted(action);
            if (args.length == 3) {
                String agentId = args[1];
                String inputFile = args[2];
                AgentCard ac = m_serverEngine.getAgentRepository().getAgentCardByID(agentId);
                if (!"ca".equals(agentId) && ac != null) {
                    try {
                        byte[] csr = Files.readAllBytes(Paths.get(inputFile));
                        CertificateStateIndicationHelper.sendSendingAgentCSRtoPKI(ac);
                        ServerEngine.getInstance().getPki().processCSR(agentId, csr);
                    } catch (Exception e) {
                        stringBuilder.append("Error: could not sign certificate request ").append(e.getMessage());
                    }
                } else {
                    stringBuilder.append("Error: unknown agent id ").append(agentId);
                }
            } else {
                stringBuilder.append("Error: please specify agent id and input file");
            }
            out.writeUTF(stringBuilder.toString());
        } else if (action.startsWith("DELETE_AGENT_CERTIFICATE")) {
            String[] args = action.split("\\s+");
            if (args.length == 2) {
                String agentId = args[1];
                if (!"ca".equals(agentId) && m_serverEngine.getAgentRepository().getAgentCardByID(agentId) != null) {
                    try {
                        m_serverEngine.getCertificateManager().getTsClient().deleteCertificate(agentId);
                        m_serverEngine.getCertificateManager().getTsClient().saveKeyStore();
                        out.writeUTF("Certificate for agent id " + agentId + " has been deleted");
                    } catch (KeyStoreException e) {
                        out.writeUTF("Error: could not delete certificate for agent id " + agentId + " " + e.getMessage());
                    } catch (CertificateException | NoSuchAlgorithmException e) {
                        out.writeUTF("Error: could not store trust store");
                    }
                } else {
                    out.writeUTF("Error: unknown agent id " + agentId);
                }
            } else {
                out.writeUTF("Error: please specify agent id");
            }
        } else if (action.equals("RELOAD_TRUST_STORE")) {
            try {
                m_serverEngine.getCertificateManager().getTsClient().loadKeyStore();
                out.writeUTF("Trust store reloaded");
            } catch (Exception e) {
                out.writeUTF("Error: could not reload trust store");
            }
        } else if (action.startsWith("LIST_TRUST_STORE")) {
            try {
                List<BasicCertificateInfo> certificatesInfo = m_serverEngine.getCertificateManager().getTsClient().getCertificatesInfo();
                String result = certificatesInfo.stream().map(info -> CertificateSerializationHelper.certificateInfoToString(info) + "\n------------------------------\n").collect(Collectors.joining("\n"));
                out.writeUTF(result);
            } catch (Exception e) {
                out.writeUTF("Error: could not reload trust store");
            }
        } else if (action.startsWith("LIST_KEY_STORE")) {
            try {
                List<BasicCertificateInfo> certificatesInfo = m_serverEngine.getCertificateManager().getKsClient().getCertificatesInfo();
                String result = certificatesInfo.stream().map(info -> CertificateSerializationHelper.certificateInfoToString(info) + "\n------------------------------\n").collect(Collectors.joining("\n"));
                out.writeUTF(result);
            } catch (Exception e) {
                out.writeUTF("Error: could not reload trust store");
            }
        } else if (action.startsWith("UPDATE_SERVER_CERT")) {
            try {
                out.writeUTF(updateServerCertificate());
            } catch (Exception e) {
                out.writeUTF("Error: could not create new keystore. " + e.getMessage());
            }
        } else if (action.startsWith("SWITCH_SERVER_KEY_STORES")) {
            try {
                out.writeUTF(switchServerKeyStores());
            } catch (Exception e) {
                out.writeUTF("Error: could not switch keystores. " + e.getMessage());
            }
        } else if (action.startsWith("ENABLE_AGENT_TLS")) {
            String[] args = action.split("\\s+");
            if (args.length != 3) {
                out.writeUTF("Wrong parameters count. Expected two, got " + (args.length - 1));
                return;
            }
            String agentId = args[1];
            String portStr = args[2];
            try {
                Integer.parseInt(portStr);
            } catch (NumberFormatException e) {
                out.writeUTF("Could not parse port: " + portStr);
                return;
            }

            AgentCard ac = m_serverEngine.getAgentRepository().getAgentCardByID(agentId);
            if (ac == null) {
                out.writeUTF("Could not find agent with ID : " + agentId);
                return;
            }

            try {
                Certificate cert = ServerEngine.getInstance().getCertificateManager().getKsClient().getKeyStore().getCertificate("ca");
                byte[] bytes = CertificateSerializationHelper.serializeCertificate(cert);
                RemoteCmdClient acl = new RemoteCmdClient('A', ac, "BOOM_AGENT ENABLE_AGENT_TLS \"" + new String(bytes) + "\" " + portStr, seconds);
                ac.scheduleTask(acl);
            } catch (KeyStoreException | CertificateEncodingException e) {
                out.writeUTF("Could not get CA certificate " + e.getMessage());
                return;
            }

            out.writeUTF("Task scheduled");
        } else if (action.startsWith("DISABLE_AGENT_TLS")) {
            String[] args = action.split("\\s+");
            if (args.length != 3) {
                out.writeUTF("Wrong parameters count. Expected two, got " + (args.length - 1));
                return;
            }
            String agentId = args[1];
            String communicationType = args[2];

            AgentCard ac = m_serverEngine.getAgentRepository().getAgentCardByID(agentId);
            if (ac == null) {
                out.writeUTF("Could not find agent with ID : " + agentId);
                return;
            }

            RemoteCmdClient acl = new RemoteCmdClient('A', ac, "BOOM_AGENT DISABLE_AGENT_TLS " + communicationType, seconds);
            ac.scheduleTask(acl);

            out.writeUTF("Task scheduled");
        } else if (action.startsWith("REMOVE_AGENT_CSR")) {
            try {
                String[] args = action.split("\\s+");
                if (args.length != 2) {
                    out.writeUTF("Wrong parameters count. Expected one, got " + (args.length - 1));
                    return;
                }
                String agentId = args[1];
                CSRStorage.CSRPayload payload = m_serverEngine.getAgentCertificates().getCsrStorage().removeCSRRequest(agentId);
                m_serverEngine.getAgentCertificates().getCsrStorage().removeCSRResponse(agentId);

                out.writeUTF(payload != null ? "deleted" : "not found");
            } catch (Exception e) {
                RTLogger.print(2, "error remove agent CSR", e);
                out.writeUTF(e.getMessage());
            }

        } else if (action.equals("JETTY_KEYSTORE_RELOAD")) {
            try {
                KeyStoreScanner scanner = new KeyStoreScanner(JettyMain.sslContextFactory);
                scanner.reload();
                out.writeUTF("OK");
            } catch (Exception e) {
                RTLogger.print(1, "FileScanner failed to reload certificate for Jetty", e);
                out.writeUTF(e.getMessage());
            }
        } else if (action.startsWith("USE_LAST_DUPLICATE_TEXT")) {
            try {
                StrUtils su = new StrUtils();
                String[] args = su.processQuoted(action);
                m_serverEngine.getServerProps().setUseLastDuplicateText(Boolean.parseBoolean(args[1]));
                ServerProperties.saveProps();
                out.writeUTF("OK");
            } catch (IOException e) {
                RTLogger.print(1, "Error parsing input: " + action, e);
                out.writeUTF("Error parsing input: " + action);
            }
        } else if (action.startsWith("RUN_ONCE_SERVER_JOB")) {
            try {
                String[] args = new StrUtils().processQuoted(action);
                if (args.length == 2) {
                    ServerEngine.getInstance().getServerJobManager().runJobOnce(new StrUtils().removeQuotesStrict(args[1]));
                    out.writeUTF("OK");
                } else {
                    out.writeUTF("incorrect syntax. RUN_ONCE_SERVER_JOB \"Server job name\"");
                }
            } catch (Throwable e) {
                RTLogger.print(4, "Error: RunOnce ", e);
                out.writeUTF("Error: RunOnce " + e.getMessage());
            }
        } else {
            ExecResult res = ExecUtils.exec2(action, new File("."), seconds);
            StringBuilder outBuff = new StringBuilder();
            outBuff.append("#RESULT CODE: ").append(res.resultCode).append('\n');
            if (res.m_errorMessages.size() > 0) {
                outBuff.append("#STDERR: ").append('\n');
                for (int i = 0; i < res.m_errorMessages.size(); i++) {
                    outBuff.append(res.m_errorMessages.get(i)).append('\n');
                }
            }
            if (res.m_outMessages.size() > 0) {
                outBuff.append("#STDOUT: ").append('\n');
                for (int i = 0; i < res.m_outMessages.size(); i++) {
                    outBuff.append(res.m_outMessages.get(i)).append('\n');
                }
            }
            RTLogger.print(3, "Server action finished." + res);
            out.writeUTF(outBuff.toString());
        }
        ServerEngine.getInstance().getAuditLog().logRunOnServer(m_login, m_serverEngine.getServerProps().getServerId(), action);
    }

    private String switchServerKeyStores() {
        String result;

        try {
            m_serverEngine.getCertificateManager().switchKeyStores();
            result = "Successfully switched the key stores.";
        } catch (KeysStoreSwitchException e) {
            result = "Error: could not switch key stores. " + e.getMessage();

        } catch (KeyStoreRollbackException e) {
            result = "Error: could not switch key stores and could not restore the old one from the backup! " + e.getMessage();
        }

        return result;

    }

    private String updateServerCertificate() throws Exception {
        ServerProperties serverProps = m_serverEngine.getServerProps();
        Path newKsFile = m_serverEngine.getCertificateManager().getRenewalKeyStore().getKeyStorePath();
        CertificateManager tmpCertManager = new CertificateManager();
        Optional<ByteArray> optionalCSR = tmpCertManager.initServerKeyStore(serverProps.getHostname(), serverProps.getClusterName(), serverProps.getClusterIP(), newKsFile.toAbsolutePath().toString(), serverProps.getKsPassEncoded(), serverProps.getAllServerIPs(), serverProps.getAllHostnames());
        if (optionalCSR.isPresent()) {
            CertificateStateIndicationHelper.sendSendingServerCSRtoPKI();
            m_serverEngine.getPki().processCSR("server", optionalCSR.get().getBytes());
        }
        return "Successfully created " + newKsFile.getFileName().toString();
    }

    private void processSyncAgentServerAction(String user, String action, int seconds, StringBuilder sb) {
        try {
            String agentIdsOrNodeGroupsOIDs = action.replace("@@SYNC_AGTS", "").trim();
            StrUtils su = new StrUtils();
            List<String> forSlaves = new LinkedList<>();
            String[] arr = su.processQuoted(agentIdsOrNodeGroupsOIDs);

            if (!UserManager.getInstance().checkAction4Agents(m_userRole.getID(), PGEntityAction.MODIFY, Arrays.asList(arr))) {
                throw new Exception("Insufficient rights. Operation not permitted.");
            }

            Map<String, Object> processed = new HashMap<>(arr.length);

            if (arr.length > 0) {

                for (String s : arr) {
                    String agentID = su.removeQuotes(s);
                    if (!processed.containsKey(agentID)) {
                        processed.put(agentID, agentID);

                        if (agentID.length() == 32) {//NodeGroup
                            String nodeGroupPath = NodeGroupRepository.getInstance().getNodeGroupPath("NodeGroup: " + agentID);
                            if (nodeGroupPath != null) {
                                ServerEngine.getInstance().getAuditLog().logTriggerSync(user, nodeGroupPath);
                            } else {
                                ServerEngine.getInstance().getAuditLog().logTriggerSync(user, "NodeGroup oid: " + agentID);
                            }
                            List<String> ids = NodeGroupRepository.getInstance().getAssociatedAgentIDsByNGOID(agentID);
                            for (String id : ids) {
                                AgentCard ac = m_serverEngine.getAgentRepository().getLocalAgentCard(id, false);
                                if (ac != null) {
                                    processed.put(id, id);
                                    if (ServerActionsManager.getInstance().schedule(new AutoSyncAction(ac))) {
                                        sb.append(ac.getAgentHost()).append(" ").append(ac.getAgentID()).append('\n');
                                    } else {
                                        sb.append(ac.getAgentHost()).append(" rejected. Already running.").append('\n');
                                        SMessage.sendMessage(ac, "Rejected Synchronization Action. Already running for Agent: " + ac.getLabel(), 2, "Job", "Sync", ac.getAgentHost(), 0);
                                    }
                                }
                            }
                            forSlaves.add(agentID);
                        } else if (agentID.length() == 36) {//single agent
                            AgentCard ac = m_serverEngine.getAgentRepository().getAgentCardByID(agentID);
                            if (ac != null) {
                                ServerEngine.getInstance().getAuditLog().logTriggerSync(user, ac.toString());
                            } else {
                                ServerEngine.getInstance().getAuditLog().logTriggerSync(user, "Agent id: " + agentID);
                            }
                            ac = m_serverEngine.getAgentRepository().getLocalAgentCard(agentID, false);
                            if (ac != null) {
                                if (ServerActionsManager.getInstance().schedule(new AutoSyncAction(ac))) {
                                    sb.append(ac.getAgentHost()).append(" ").append(ac.getAgentID()).append('\n');
                                } else {
                                    sb.append(ac.getAgentHost()).append(" rejected. Already running.").append('\n');
                                    SMessage.sendMessage(ac, "Rejected Synchronization Action. Already running for Agent: " + ac.getLabel(), 2, "Job", "Sync", ac.getAgentHost(), 0);
                                }
                            } else {
                                forSlaves.add(agentID);
                            }
                        }
                    }
                }

            }
            if (forSlaves.size() > 0) {
                StringBuilder actionSB = new StringBuilder("@@SYNC_AGTS");
                for (String agid : forSlaves) {
                    actionSB.append(' ').append(agid);
                }
                for (SlaveServerCard ssc : m_serverEngine.getSlaveServerFactory().getSlaves()) {
                    ServerClient sc = ssc.getServerClientStandAlone();
                    sc.start("ACTION", null, new String[]{actionSB.toString(), "BOOM_SERVER", "" + seconds}
                    );
                }
            }
        } catch (Throwable e) {
            sb.append("Error: ").append(e.getMessage());
        }

    }

    private void printSQLResult(SDataOutputStream out, List<Map<String, Object>> result) throws IOException {
        if ((result == null) || (result.size() == 0)) {
            out.writeUTF("0 records found");
        } else {
            Map<String, Object> first = result.get(0);
            Set<String> keys = first.keySet();
            StringBuilder sbr = new StringBuilder();
            for (String fieldName : keys) {
                sbr.append(fieldName).append('\t');
            }
            sbr.append("\r\n");

            Iterator<Map<String, Object>> it = result.iterator();
            int maxStringLength = 83886080;
            while (it.hasNext() && (sbr.length() < maxStringLength)) {
                Map<String, Object> map = it.next();
                for (String fieldName : keys) {
                    sbr.append(map.get(fieldName)).append('\t');
                }
                sbr.append("\r\n");
            }
            if (sbr.length() > maxStringLength) {
                out.writeUTF(sbr.substring(0, maxStringLength));
            } else {
                out.writeUTF(sbr.toString());
            }
        }
    }

    private void processGetUsers(SDataOutputStream out) throws IOException {
        List<User> values = UserManager.getInstance().getUsers();
        Iterator<User> it = values.iterator();

        out.writeInt(values.size());
        while (it.hasNext()) {
            User ac = it.next();
            ac.send(out);
        }
        out.writeUTF("T");
    }

    private void processGetUserRoles(SDataOutputStream out) throws IOException {
        List<UserRole> values = UserManager.getInstance().getRoles(m_login);
        Iterator<UserRole> it = values.iterator();

        out.writeInt(values.size());
        while (it.hasNext()) {
            UserRole ac = it.next();
            ac.send(out);
        }
        out.writeUTF("T");
    }

    private void processGetUItems(SDataOutputStream out) throws IOException {
        List<UItem> values = UserManager.getInstance().getUItems();
        Iterator<UItem> it = values.iterator();

        out.writeInt(values.size());
        while (it.hasNext()) {
            UItem ui = it.next();
            ui.send(out);
        }
        out.writeUTF("T");
    }

    private void processGetUserRole(SDataOutputStream out, SDataInputStream in) throws IOException {
        String userName = in.readUTF();
        UserRole role = UserManager.getInstance().getRoleForUser(userName);
        if (role == null) {
            out.writeUTF("F");
        } else {
            RTLogger.print(5, "User=" + userName + " Role=" + role.getName());
            out.writeUTF("T");
            role.send(out);
        }
        out.writeUTF("T");
    }

    private void waitAnswers(StringBuilder sb, List<IRemoteProcessing> al, int seconds) throws InterruptedException {
        Iterator<IRemoteProcessing> tasks = al.iterator();
        long endTime = System.currentTimeMillis() + seconds * 1000L + 10000L;
        while ((tasks.hasNext()) && (System.currentTimeMillis() < endTime)) {
            sleep(500);
            while (tasks.hasNext()) {
                IRemoteProcessing cl = tasks.next();
                if (cl.isReady()) {
                    if (cl.getResult().resultCode == 0) {
                        sb.append("Result = Success\n");
                    } else if (cl.getResult().resultCode == Integer.MAX_VALUE) {
                        sb.append("Result = TIMEOUT reached\n");
                    } else {
                        sb.append("Result = FAILED\n");
                    }
                    String agentHost = cl.getAgentCard().getAgentHost();
                    sb.append("=== Start of Output from ").append(agentHost).append(" (").append(m_sdf.format(new Date())).append(") ===").append('\n');
                    sb.append(cl.getResult().getOutput());
                    sb.append("\n=== End of Output from ").append(agentHost).append(" ===").append('\n');
                    RTLogger.print(3, "Agent responded " + agentHost);
                    tasks.remove();
                }
            }
            tasks = al.iterator();
        }
        while (tasks.hasNext()) {
            IRemoteProcessing cl = tasks.next();
            sb.append("Result = FAILED\nTimeout is reached for ").append(cl.getAgentCard().getAgentHost());
            tasks.remove();
        }
    }

    private void processingJob(SDataOutputStream out, SDataInputStream in) throws IOException {
        String result = "T";

        String jobName = in.readUTF();
        int parameters = in.readInt();

        if (m_COMMAND_OPTIONS.containsKey("BOOM_SERVER")) {
            String server = m_COMMAND_OPTIONS.get("BOOM_SERVER");
            String[] arr = new String[parameters];
            for (int i = 0; i < parameters; i++) {
                arr[i] = in.readUTF();
            }
            SlaveServerCard ssc = m_serverEngine.getSlaveServerFactory().getSlave(server);
            if (ssc != null) {
                ServerClient sc = ssc.getServerClientStandAlone();
                sc.run("JOB", jobName, arr);
                if (sc.isSuccess()) {
                    out.writeUTF("T");
                } else {
                    out.writeUTF((sc.getResultObject() == null) ? "Unknown error processing command on slave: " + ssc : "" + sc.getResultObject());
                }
            } else {
                out.writeUTF("Slave server not found: " + server);
            }
            return;
        }

        switch (jobName) {
            case "APPROVE_AGENT":
                processApproveAgents(in, parameters);
                break;
            case "DELETE_AGENT":
                result = processDeleteAgents(in, parameters);
                break;
            case "JOB_CREATE_AGENT":
                result = processCreateAgent(in, parameters);
                break;
            case "AGENT_REDEPLOY":
                result = processUpgradeAgents(in, parameters);
                break;
            case "AGENT_RESTART":
                result = processRestartAgents(in, parameters);
                break;
        }
        out.writeUTF(result);
    }

    private String processRestartAgents(SDataInputStream in, int parameters) throws IOException {
        String result = "T";
        Map<String, AgentCard> acards = m_serverEngine.getAgentRepository().getAgentCards();
        String[] agentIDs = new String[parameters];
        for (int i = 0; i < agentIDs.length; i++) {
            agentIDs[i] = in.readUTF();
        }
        if (!UserManager.getInstance().checkAction4Agents(m_userRole.getID(), PGEntityAction.MODIFY, Arrays.asList(agentIDs))) {
            result = "Insufficient rights. Operation not permitted.";
        } else {

            for (String agentID : agentIDs) {
                AgentCard ac = acards.get(agentID);
                if (ac != null) {
                    if (ac.getAgentPort() != 0) {
                        if (ac.getRelatedServer() != null) {
                            SlaveServerCard ssc = m_serverEngine.getSlave(ac.getRelatedServer());
                            if (ssc != null) {
                                if (ssc.getScenario() < 3) {
                                    ssc.getServerClient().start("JOB", "AGENT_RESTART", new String[]{ac.getAgentID()});
                                }
                            }
                        } else {
                            RemoteCmdClient rcc = new RemoteCmdClient('Y', ac, null, 180);
                            ac.scheduleTask(rcc);
                            ServerEngine.getInstance().getAuditLog().log(m_login, "RESTART", ac.getAgentID(), "start action");
                        }
                    }
                }
            }
        }

        return result;
    }

    private String processUpgradeAgents(SDataInputStream in, int parameters) throws IOException {
        String result = "T";
        Map<String, AgentCard> acards = m_serverEngine.getAgentRepository().getAgentCards();
        String[] agentIDs = new String[parameters];
        for (int i = 0; i < agentIDs.length; i++) {
            agentIDs[i] = in.readUTF();
        }

        if (!UserManager.getInstance().checkAction4Agents(m_userRole.getID(), PGEntityAction.MODIFY, Arrays.asList(agentIDs))) {
            result = "Insufficient rights. Operation not permitted.";
        } else {

            for (String agentID : agentIDs) {
                AgentCard ac = acards.get(agentID);
                if (ac != null) {
                    if (ac.getAgentPort() != 0) {
                        if (ac.getRelatedServer() != null) {
                            SlaveServerCard ssc = m_serverEngine.getSlave(ac.getRelatedServer());
                            if (ssc != null) {
                                if (ssc.getScenario() < 3) {
                                    ssc.getServerClient().start("JOB", "AGENT_REDEPLOY", new String[]{ac.getAgentID()});
                                }
                            }
                        } else {
                            DeployClient dc = new DeployClient(ac);
                            DeploymentManager.getInstance().schedule(dc);
                            ServerEngine.getInstance().getAuditLog().log(m_login, "UPGRADE", ac.getAgentID(), "start action");
                            SMessage.sendMessage(ac, "Agent re-deploy task started", 1, "BOOM Server", "BOOM_SERVER", ac.getAgentHost(), 0);
                        }
                    }
                }
            }
        }

        return result;
    }

    private String processDeleteAgents(SDataInputStream in, int parameters) throws IOException {
        String result = "T";
        String agentID;
        List<String> array = new ArrayList<>(parameters);
        for (int i = 0; i < parameters; i++) {
            agentID = in.readUTF();
            array.add(agentID);
        }

        if (!UserManager.getInstance().checkAction4Agents(m_userRole.getID(), PGEntityAction.MODIFY, array)) {
            result = "Insufficient rights. Operation not permitted.";
        } else {
            String error = "";
            List<String> notFoundIDs = new ArrayList<>();
            for (String agentID1 : array) {
                if (m_serverEngine.getAgentRepository().getAgentCardByID(agentID1) == null) {
                    if (error.isEmpty()) {
                        error = "Agent(s) not found: " + agentID1;
                    } else {
                        error += ", " + agentID1;
                    }
                    notFoundIDs.add(agentID1);
                }
            }
            array.removeAll(notFoundIDs);

            m_serverEngine.getAgentRepository().deleteAgents(array);

            for (String agentID1 : array) {
                ServerEngine.getInstance().getAuditLog().logDelete(m_login, agentID1);
            }

            if (!error.isEmpty()) {
                result = error;
            }
        }
        return result;
    }

    private String processCreateAgent(SDataInputStream in, int parameters) throws IOException {
        String result = "T";
        String[] array = new String[parameters];

        StringBuilder errors = new StringBuilder();

        for (int i = 0; i < array.length; i++) {
            array[i] = in.readUTF();
            if (array[i].contains("{")) {//JSON create request
                CreateAgentRcpUi uiReq = new GsonBuilder().create().fromJson(array[i], CreateAgentRcpUi.class);
                try {
                    try {
                        if ((uiReq.ip == null) && (uiReq.host == null)) {
                            throw new UnknownHostException("No host or IP specified: " + uiReq);
                        } else if ((uiReq.ip != null) && (uiReq.host == null)) {
                            InetAddress ia = InetAddress.getByName(uiReq.ip);
                            uiReq.host = ia.getHostName();
                        } else if ((uiReq.ip == null) && (uiReq.host != null)) {
                            InetAddress ia = InetAddress.getByName(uiReq.host);
                            uiReq.ip = ia.getHostAddress();
                        }
                    } catch (Exception e) {
                        RTLogger.print(1, "Error resolving host/ip : " + uiReq.ip, e);
                    }

                    AgentCard ac = new AgentCard(uiReq.id, uiReq.host, uiReq.ip, uiReq.label, "User created");
                    ac.setAgentPort(uiReq.port);
                    ac.setOSName("Connecting...");
                    if (uiReq.approved) {
                        ac.setApproved();
                    } else {
                        ac.setUnApproved();
                    }
                    ac.setRelatedServer(uiReq.slaveServer);
                    if (uiReq.firewalled) {
                        ac.setModeSilently(7);
                    } else {
                        ac.setMode(0);
                    }
                    if (uiReq.isTLS) {
                        ac.setSingleFlagON(64);
                    } else {
                        ac.setSingleFlagOFF(64);
                    }

                    m_serverEngine.getAgentRepository().createAgentCard(ac, m_login);
                } catch (Exception e) {
                    errors.append(e.getMessage()).append('\n');
                    RTLogger.print(2, "Failed creating AgentCard: " + uiReq, e);
                }
            } else {

                AgentCard ac = new AgentCard(array[i]);
                try {
                    m_serverEngine.getAgentRepository().createAgentCard(ac, m_login);
                    ServerEngine.getInstance().getAuditLog().logCreate(m_login, "AgentID=" + ac.getAgentID());
                } catch (Exception e) {
                    errors.append(e.getMessage()).append('\n');
                    RTLogger.print(2, "Skip creation of the conflicting AgentCard.", e);
                }
            }

        }

        if (errors.length() > 0) {
            result = errors.toString();
        }
        m_serverEngine.getEventsRouter().addPendingToALL("GETAGENTCARDS");

        return result;
    }

    private void processApproveAgents(SDataInputStream in, int parameters) throws IOException {
        String[] array = new String[parameters];
        for (int i = 0; i < array.length; i++) {
            array[i] = in.readUTF();
        }

        if (!UserManager.getInstance().checkAction4Agents(m_userRole.getID(), PGEntityAction.MODIFY, Arrays.asList(array))) {
            RTLogger.print(2, "Insufficient rights. Operation not permitted. User=" + m_login);
            return;
        }

        Thread runBkgr = new Thread(() -> {
            int count = 0;
            boolean isLocalAgentFound = false;

            for (String s : array) {
                boolean isLocalAgent = m_serverEngine.getAgentRepository().approveAgent(s);
                if (isLocalAgent) {
                    isLocalAgentFound = true;
                }
                ServerEngine.getInstance().getAuditLog().log(m_login, "APPROVEAGENT", s, null);
                count++;
                if (isLocalAgentFound && (count > 50)) {
                    m_serverEngine.getEventsRouter().addPendingToALL("GETAGENTCARDS");
                    count = 0;
                }
            }
            if (isLocalAgentFound) {
                m_serverEngine.getEventsRouter().addPendingToALL("GETAGENTCARDS");
            }
        });
        runBkgr.start();
    }

    private void processDeploy(SDataOutputStream out, SDataInputStream in) throws IOException {
        String result = "Unknown error";
        char isOK = 'F';
        try {

            String targets = in.readUTF();

            int params = in.readInt();

            List<String> pairsToDeploy = new ArrayList<>(params * 2);
            for (int i = 0; i < params; i++) {

                String deployType = in.readUTF();
                pairsToDeploy.add(deployType);

                String objectName = in.readUTF();
                pairsToDeploy.add(objectName);
            }

            if ((UserManager.getInstance().getRights(UserRight.RIGHT_NODES, m_userRole) == UserRight.DISABLED)) {
                throw new Exception("Insufficient rights. Operation not permitted.");
            }
            RTLogger.print(5, "to deploy=" + params);
            ServerThreadPool.getInstance().submit(() -> {
                try {
                    processDeploy(targets, pairsToDeploy, m_login, m_userRole);
                    m_serverEngine.getEventsRouter().addPendingToALL("GET_ALL_ASSIGNMENTS");
                } catch (Throwable e1) {
                    RTLogger.print(3, "", e1);
                }
            });
            result = "OK";
            isOK = 'T';
        } catch (Throwable e) {
            RTLogger.print(5, "CMD failed. ", e);
            result = e.getMessage();
        } finally {
            out.writeUTF(result);
            out.writeUTF(isOK + "");
        }
    }

    private void processDeploy(String targets, List<String> pairsToDeploy, 
        String login, UserRole role) {
        String[] agIDs = new String[1];
        if (targets.indexOf(',') != -1) {
            agIDs = targets.split("\\s*,\\s*");
        } else {
            agIDs[0] = targets;
        }
        List<String> agentIDs = new ArrayList<>(agIDs.length);
        for (String id : agIDs) {
            if (UserManager.getInstance().checkAction4Agents(role.getID(),
                PGEntityAction.MODIFY,
                Collections.singletonList(id))) {
                agentIDs.add(id);
            } else {
                RTLogger.print(2, "Skip deploy cmd. "
                    + "Operation is not permitted for "
                    + "user " + login + " on agent ID: " + id);
            }
        }
        Map<SlaveServerCard, String> toSlaves = new HashMap<>();
        AsnDbUpdate adu = new AsnDbUpdate();
        for (int i = 0; i < pairsToDeploy.size(); i += 2) {
            String deployType = pairsToDeploy.get(i);
            String objectName = pairsToDeploy.get(i + 1);
            if ("REDEPLOY".equals(targets)) {
                ServerEngine.getInstance().getAuditLog().logReDeploy(login,
                        objectName + "." + deployType, "ALL");
                processRedeployAll(adu, pairsToDeploy, login, role);

            } else {
                ServerEngine.getInstance().getAuditLog().logDeploy(login,
                        objectName + "." + deployType, targets);
                for (String agentID : agentIDs) {
                    AgentCard target = m_serverEngine.getAgentRepository()
                            .getAgentCardByID(agentID);
                    if (target == null || target.getRelatedServer() == null) {
                        m_serverEngine.getAssignmentRepository().addAssignment(
                                adu, agentID, objectName, login, deployType, false);
                    } else {
                        SlaveServerCard ssc = m_serverEngine.getSlave(
                                target.getRelatedServer());
                        if (ssc != null) {
                            toSlaves.merge(ssc, target.getAgentID(), (a,b) -> a+","+b);
                        }
                    }
                }
                RTLogger.print(5, "to deploy : %s %s -> agents count: %s", deployType,
                        objectName, agentIDs.size());
            }
        }
        adu.saveDB(m_serverEngine);
        
        if (toSlaves.size() > 0) {
            for (Map.Entry<SlaveServerCard, String> en : toSlaves.entrySet()) {
                SlaveServerCard ssc = en.getKey();
                if (ssc != null && ssc.getScenario() < 3) {
                    ssc.getServerClient().start("DEPLOY", en.getValue(),
                        pairsToDeploy.toArray(new String[0]));
                }
            }
        }
        m_serverEngine.getAssignmentRepository()
            .triggerDelayed(adu.getAllAssignmentIDs());
    }

    /**
     * Special case processing of REDEPLOY to all agents.
     *
     * @param adu
     * @param pairsToDeploy - list of couples: obj type, obj name.
     */
    private void processRedeployAll(AsnDbUpdate adu,
            List<String> pairsToDeploy, String login, UserRole role) {

        for (int i = 0; i < pairsToDeploy.size(); i += 2) {
            String deployType = pairsToDeploy.get(i);
            String objectName = pairsToDeploy.get(i + 1);

            ArrayList<Assignment> assignments = m_serverEngine
                    .getAssignmentRepository().getAssignments(objectName,
                            deployType);

            if (assignments != null) {
                for (Assignment asn : assignments) {
                    AgentCard target = m_serverEngine.getAgentRepository()
                            .getAgentCardByID(asn.getAgentID());
                    if (target != null) {
                        if (UserManager.getInstance().checkAction4Agents(role.getID(),
                            PGEntityAction.MODIFY,
                            Collections.singletonList(target.getAgentID()))) {
                            m_serverEngine.getAssignmentRepository().addAssignment(adu,
                                    target.getAgentID(), objectName, login, deployType, false);
                            } else {
                            RTLogger.print(2, "Skip redeploy cmd. "
                                + "Operation is not permitted for "
                                + "user " + login + " on agent ID: " + target.getAgentID());
                            }
                        }
                }
            }
        }
        
        for (SlaveServerCard ssc : m_serverEngine.getSlaves()) {
            if (ssc != null && ssc.getScenario() < 3) {
                ssc.getServerClient().start("DEPLOY", "REDEPLOY",
                    pairsToDeploy.toArray(new String[0]));
                }
        }
    }
    
    private void processDeployVirtual(SDataOutputStream out, SDataInputStream in)
        throws IOException {
        String result = "done";
        char isOK = 'F';
        try {
            Map<SlaveServerCard, String> toSlaves = new HashMap<>();
            List<String> pairsToDeploy = new ArrayList<>();
            String[] aIDs = new String[1];
            aIDs[0] = in.readUTF();
            if (aIDs[0].indexOf(',') != -1) aIDs = aIDs[0].split("\\s*,\\s*");
            int params = in.readInt();
            
            if (UserManager.getInstance().checkAction4Agents(
                m_userRole.getID(),
                PGEntityAction.MODIFY, Arrays.asList(aIDs)) == false) {
                for (int i = 0; i < params; i++) {
                    in.readUTF(); // type
                    in.readUTF(); // name
                }
                throw new Exception("Insufficient rights. " + "Operation not permitted.");                
            }
            
            AsnDbUpdate adu = new AsnDbUpdate();
            RTLogger.print(5, "Virtual deploy=" + params);
            for (int i = 0; i < params; i++) {
                String deployType = in.readUTF();                
                pairsToDeploy.add(deployType);
                String objectName = in.readUTF();
                pairsToDeploy.add(objectName);
                
                for (String agentID : aIDs) {
                    AgentCard target = m_serverEngine.getAgentRepository().getAgentCardByID(agentID);
                    if (target == null || target.getRelatedServer() == null) {
                        List<SlaveServerCard> slaves = m_serverEngine.getSlaves();
                        for (SlaveServerCard ssc : slaves) {
                            if (ssc.getScenario() <= 1)
                            {
                                toSlaves.merge(ssc, agentID, (a,b) -> a+","+b);
                            }
                        }
                        RTLogger.print(5, "to Virtual deploy : " + deployType + " "
                                + objectName);

                        m_serverEngine.getAssignmentRepository().setAssignmentDeployedVirtual(
                                adu, agentID, objectName, m_login, deployType);
                    } else {
                        SlaveServerCard ssc = m_serverEngine.getSlave(
                                target.getRelatedServer());
                        if (ssc != null) {
                            toSlaves.merge(ssc, target.getAgentID(), (a,b) -> a+","+b);
                        }
                    }
                }
            }
            adu.saveDB(m_serverEngine);
            if (toSlaves.size() > 0) {
                for (Map.Entry<SlaveServerCard, String> en : toSlaves.entrySet()) {
                    SlaveServerCard ssc = en.getKey();
                    if (ssc != null && ssc.getScenario() < 3) {
                        ssc.getServerClient().start("DEPLOY_VIRTUAL", en.getValue(),
                            pairsToDeploy.toArray(new String[0]));
                    }
                }
            }
            isOK = 'T';
        } catch (Throwable e) {
            RTLogger.print(5, "CMD failed. ", e);
            result = e.getMessage();
        } finally {
            out.writeUTF(result);
            out.writeUTF("" + isOK);
            m_serverEngine.getEventsRouter().addPendingToALL("GET_ALL_ASSIGNMENTS");
        }
    }

    private void processDeployDelayed(SDataOutputStream out, SDataInputStream in)
            throws IOException {
        String result = "Unknown error";
        char isOK = 'F';
        try {
            Map<SlaveServerCard, String> toSlaves = new HashMap<>();
            String[] aIDs = new String[1];
            String targets = in.readUTF();
            if (targets.indexOf(',') != -1) {
                aIDs = targets.split("\\s*,\\s*");
            } else {
                aIDs[0] = targets;
            }
            int params = in.readInt();
            
            if (UserManager.getInstance().checkAction4Agents(
                m_userRole.getID(),
                PGEntityAction.MODIFY, Arrays.asList(aIDs)) == false) {
                for (int i = 0; i < params; i++) {
                    in.readUTF(); // type
                    in.readUTF(); // name
                }
                throw new Exception("Insufficient rights. " + "Operation not permitted.");                
            }
            
            
            
            List<String> pairsToDeploy = new ArrayList<>(params * 2);
            AsnDbUpdate adu = new AsnDbUpdate();
            
            RTLogger.print(5, "to deployDelayed=" + params);
            for (int i = 0; i < params; i++) {
                String deployType = in.readUTF();
                pairsToDeploy.add(deployType);
                String objectName = in.readUTF();
                pairsToDeploy.add(objectName);
                ServerEngine.getInstance().getAuditLog().logDeployQueue(m_login,
                        objectName + "." + deployType, targets);

                for (String aID : aIDs) {
                    AgentCard target = m_serverEngine.getAgentRepository()
                        .getAgentCardByID(aID);
                    if (target == null || target.getRelatedServer() == null) {
                        List<SlaveServerCard> slaves = m_serverEngine.getSlaves();
                        for (SlaveServerCard ssc : slaves) {
                            if (ssc.getScenario() <= 1)
                            {
                                toSlaves.merge(ssc, aID, (a,b) -> a+","+b);
                            }
                        }
                        RTLogger.print(5, "to deployDelayed : " + deployType + " " + objectName);
                        m_serverEngine.getAssignmentRepository().addAssignment(adu,
                                aID, objectName, m_login, deployType, true);
                    } else {
                        SlaveServerCard ssc = m_serverEngine.getSlave(target.getRelatedServer());
                        if (ssc != null && ssc.getScenario() < 3) {
                            toSlaves.merge(ssc, target.getAgentID(), (a,b) -> a+","+b);
                        }
                    }
                }
            }
            RTLogger.print(5, "Start ASN db update");
            adu.saveDB(m_serverEngine);
            RTLogger.print(5, "Stop ASN db update");
            isOK = 'T';
            if (toSlaves.size() > 0) {
                for (Map.Entry<SlaveServerCard, String> en : toSlaves.entrySet()) {
                    SlaveServerCard ssc = en.getKey();
                    if (ssc != null && ssc.getScenario() < 3) {
                        ssc.getServerClient().start("DEPLOY_DELAYED", 
                            en.getValue(), pairsToDeploy.toArray(new String[0]));
                    }
                }
            }
        } catch (Throwable e) {
            RTLogger.print(5, "CMD failed. ", e);
            result = e.getMessage();
        } finally {
            out.writeUTF(result);
            out.writeUTF("" + isOK);
            m_serverEngine.getEventsRouter().addPendingToALL("GET_ALL_ASSIGNMENTS");
        }
    }

    private void processGetAnnotation(SDataOutputStream out, SDataInputStream in)
            throws IOException {
        char isOK = 'F';
        try {
            String messageID = in.readUTF();
            List<String> annot;
            IEventProcessor eventOperations = m_serverEngine.getEventsRouter();
            SEventFwd e = eventOperations.getEvent(messageID);
            annot = eventOperations.getAnnotations(messageID);
            RTLogger.print(5, new StringBuilder("Annotation count=").append(annot.size())
                    .append(" for indi ID=").append(messageID));
            if (e == null) {
                for (SlaveServerCard ssc : m_serverEngine.getSlaves()) {
                    addAnnotationsFromSlave(messageID, eventOperations, annot, ssc);
                }
            } else {
                AgentCard ac = null;
                if (e.getT1() != null && e.getT1().length() > 30) {
                    ac = m_serverEngine.getAgentRepository().getAgentCardByID(e.getT1());
                    if (ac == null) {
                        ac = m_serverEngine.getAgentRepository().getAgentCard(e.getAgentNode(), 0);
                    }
                }
                
                if (ac != null && ac.getRelatedServer() != null) {
                    SlaveServerCard ssc = m_serverEngine.getSlave(ac.getRelatedServer());
                    addAnnotationsFromSlave(messageID, eventOperations, annot, ssc);
                }
            }

            out.writeInt(annot.size());
            for (String s : annot) {
                out.writeUTF(s);
            }
            isOK = 'T';
        } catch (Throwable e) {
            RTLogger.print(5, "GetAnnotation failed. ", e);
        } finally {
            out.writeUTF("" + isOK);
        }
    }
    
    private void addAnnotationsFromSlave(String messageID, 
        IEventProcessor eventOperations, List<String> annot, SlaveServerCard ssc) {
        if (ssc != null) {
            ServerClient sc = ssc.getServerClientStandAlone();
            boolean isOK = false;
            try {
                isOK = sc.run("GET_ANNOT", messageID, (String[]) null);
            } catch (Throwable t) {
                //skip;
            }
            if (isOK) {
                List<String> slaveAnnotations = (List<String>) sc.getResultObject();
                if (slaveAnnotations != null) {
                    for (String str : slaveAnnotations) {
                        if (!annot.contains(str)) {
                            annot.add(str);
                        }
                        if (ssc.getScenario() <= 2) {
                            // store at master side only for scenario 1 & 2.
                            try {
                                Annotation an = Annotation.parseString(str);
                                if (an != null) {
                                    eventOperations.markToSaveAnnotations(messageID, an);
                                }
                            } catch (Throwable e1) {
                                RTLogger.print(5, "Slave annotation failed to store: " + str, e1);
                            }
                        }
                    }
                }
            }
        }
    }

    private void processPutAnnotation(SDataOutputStream out, SDataInputStream in)
            throws IOException {
        char isOK = 'F';
        try {
            String messageID = in.readUTF();
            String annotation = in.readUTF();
            String text = m_login + "\n" + annotation;
            String status = "OMN";
            long time = System.currentTimeMillis();
            Annotation ann = new Annotation(text, time, status);
            m_serverEngine.getEventsRouter().markToSaveAnnotations(messageID, ann);
            m_serverEngine.getEventsRouter().setAnnotationFlag(messageID);
            isOK = 'T';
        } catch (Throwable e) {
            RTLogger.print(5, "PutAnnotation action failed. ", e);
        } finally {
            out.writeUTF("" + isOK);
        }
    }

    private void processUnDeploy(SDataOutputStream out, SDataInputStream in)
            throws IOException {
        String result = "done";
        char isOK = 'F';
        try {
            String targets = in.readUTF();
            int params = in.readInt();
            
            List<String> pairsToDeploy = new ArrayList<>(params * 2);
            for (int i = 0; i < params; i++) {
                String deployType = in.readUTF();                
                pairsToDeploy.add(deployType);
                String objectName = in.readUTF();
                pairsToDeploy.add(objectName);
            }
            
            if (UserManager.getInstance().getRights(UserRight.RIGHT_NODES, m_userRole) == UserRight.DISABLED) {
                throw new Exception("Insufficient rights. " + "Operation not permitted.");                
            }
            ServerThreadPool.getInstance().submit(() -> {
                try {
                    processUnDeploy(targets, pairsToDeploy, m_login, m_userRole);
                    m_serverEngine.getEventsRouter().addPendingToALL("GET_ALL_ASSIGNMENTS");
                } catch (Throwable e) {
                    RTLogger.print(3, "", e);
                }
            });
            isOK = 'T';
        } catch (Throwable e) {
            RTLogger.print(5, "CMD failed. ", e);
            result = e.getMessage();
        } finally {
            out.writeUTF(result);
            out.writeUTF("" + isOK);
        }
    }
    
    private void processUnDeploy(String targets, List<String> pairsToDeploy, 
        String login, UserRole role) {
        String[] agIDs = new String[1];
        if (targets.indexOf(',') != -1) {
            agIDs = targets.split("\\s*,\\s*");
        } else {
            agIDs[0] = targets;
        }
        List<String> agentIDs = new ArrayList<>(agIDs.length);
        for (String id : agIDs) {
            if (UserManager.getInstance().checkAction4Agents(role.getID(),
                PGEntityAction.MODIFY,
                Collections.singletonList(id))) {
                agentIDs.add(id);
            } else {
                RTLogger.print(2, "Skip undeploy cmd. "
                    + "Operation is not permitted for "
                    + "user " + login + " on agent ID: " + id);
            }
        }
        Map<SlaveServerCard, String> toSlaves = new HashMap<>();
        AsnDbUpdate adu = new AsnDbUpdate();
        for (int i = 0; i < pairsToDeploy.size(); i += 2) {
            String deployType = pairsToDeploy.get(i);
            String objectName = pairsToDeploy.get(i + 1);
            if ("REDEPLOY".equals(targets)) {
                ServerEngine.getInstance().getAuditLog().logUnDeploy(m_login,
                        objectName + "." + deployType, "ALL");
            } else {
                ServerEngine.getInstance().getAuditLog().logUnDeploy(m_login,
                        objectName + "." + deployType, targets);
            }
            
            for (String agentID : agentIDs) {
                AgentCard target = m_serverEngine.getAgentRepository()
                        .getAgentCardByID(agentID);
                RTLogger.print(4, "to Undeploy=" + objectName + "." + deployType 
                    + " from Agent ID: " + agentID);
                if (target == null || target.getRelatedServer() == null) {
                    RTLogger.print(5, "to Undeploy : " + deployType + " " + objectName);

                    if (agentID.equalsIgnoreCase("REDEPLOY")) {
                        List<SlaveServerCard> slaves = m_serverEngine.getSlaves();
                        for (SlaveServerCard ssc : slaves) {
                            if (ssc.getScenario() < 3) {
                                toSlaves.merge(ssc, agentID, (a,b) -> a+","+b);
                            }
                        }
                        
                        List<String> impactedACs = new ArrayList<>();
                        ArrayList<Assignment> assignments = m_serverEngine
                                .getAssignmentRepository().getAssignments(objectName, deployType);
                        if (assignments != null) {
                            for (Assignment asn : new ArrayList<>(assignments)) {
                                String asnAgentID = asn.getAgentID();
                                if (asnAgentID == null || impactedACs.contains(asnAgentID)) {
                                    continue;
                                }
                                if (UserManager.getInstance().checkAction4Agents(role.getID(),
                                    PGEntityAction.MODIFY,
                                    Collections.singletonList(asnAgentID))) {
                                    m_serverEngine.getAssignmentRepository().deleteAssignment(
                                        adu, m_login, objectName, deployType, asnAgentID, false);
                                    impactedACs.add(asnAgentID);
                                } else {
                                    RTLogger.print(2, "Skip undeploy cmd. "
                                        + "Operation is not permitted for "
                                        + "user " + login + " on agent ID: " + asnAgentID);
                                }
                            }
                        }

                        if (deployType.equals("pga")) {
                            GroupTreeObject asnGrp = m_serverEngine.getAssignmentRepository()
                                    .getAsnTree().findFirstGroup(objectName, deployType);
                            List<GroupTreeObjectLast> list = asnGrp.getAllGTOLs();
                            for (GroupTreeObjectLast policyOrbinary : list) {
                                for (String impactedAC : impactedACs) {
                                    m_serverEngine.getAssignmentRepository().deleteAssignment(
                                            adu, m_login, policyOrbinary.getName(),
                                            policyOrbinary.getTreeObject().getType(),
                                            impactedAC, false);
                                }
                            }
                        }

                    } else {
                        m_serverEngine.getAssignmentRepository().deleteAssignment(
                                adu, m_login, objectName, deployType, agentID, false);

                        if (deployType.equals("pga")) {
                            GroupTreeObject asnGrp = m_serverEngine.getAssignmentRepository()
                                    .getAsnTree().findFirstGroup(objectName, deployType);
                            List<GroupTreeObjectLast> list = asnGrp.getAllGTOLs();
                            for (GroupTreeObjectLast policyOrbinary : list) {
                                m_serverEngine.getAssignmentRepository().deleteAssignment(
                                        adu, m_login, policyOrbinary.getName(),
                                        policyOrbinary.getTreeObject().getType(),
                                        agentID, false);
                            }
                        }
                    }

                } else {
                    SlaveServerCard ssc = m_serverEngine.getSlave(target.getRelatedServer());
                    if (ssc != null) {
                        toSlaves.merge(ssc, target.getAgentID(), (a,b) -> a+","+b);
                    }
                }
            }
        }
        adu.saveDB(m_serverEngine);
        
        if (toSlaves.size() > 0) {
            for (Map.Entry<SlaveServerCard, String> en : toSlaves.entrySet()) {
                SlaveServerCard ssc = en.getKey();
                if (ssc != null && ssc.getScenario() < 3) {
                    ssc.getServerClient().start("UNDEPLOY", en.getValue(),
                        pairsToDeploy.toArray(new String[0]));
                }
            }
        }
        
        m_serverEngine.getAssignmentRepository()
            .triggerDelayed(adu.getAllAssignmentIDs());
    }

    private void processUnDeployDelayed(SDataOutputStream out, SDataInputStream in) throws IOException {
        String result = "done";
        char isOK = 'F';
        try {
            Map<SlaveServerCard, String> toSlaves = new HashMap<>();
            String[] aIDs = new String[1];
            String targets = in.readUTF();
            if (targets.indexOf(',') != -1) {
                aIDs = targets.split("\\s*,\\s*");
            } else {
                aIDs[0] = targets;
            }
            int params = in.readInt();
            if (!UserManager.getInstance().checkAction4Agents(this.m_userRole.getID(), PGEntityAction.MODIFY, Arrays.asList(aIDs))) {
                // consume the remaining request data before failing
                for(int i = 0; i < params; i++) {
                    in.readUTF();
                    in.readUTF();
                }

                throw new Exception("Insufficient rights. Operation not permitted.");
            }

            List<String> pairsToDeploy = new ArrayList<>(params * 2);
            AsnDbUpdate adu = new AsnDbUpdate();

            for(int i = 0; i < params; ++i) {
                String deployType = in.readUTF();
                pairsToDeploy.add(deployType);
                String objectName = in.readUTF();
                pairsToDeploy.add(objectName);
                if (!deployType.equals("")) {
                    ServerEngine.getInstance().getAuditLog().logUnDeployQueue(this.m_login, objectName + "." + deployType, targets);

                    for(String aID : aIDs) {
                        AgentCard target = this.m_serverEngine.getAgentRepository().getAgentCardByID(aID);
                        RTLogger.print(5, "to UndeployDelayed=" + params + " from Agent ID: " + aID);
                        if (target != null && target.getRelatedServer() != null) {
                            SlaveServerCard ssc = this.m_serverEngine.getSlave(target.getRelatedServer());
                            if (ssc != null) {
                                toSlaves.merge(ssc, target.getAgentID(), (first, second) -> {
                                    return first + "," + second;
                                });
                            }
                        } else {
                            RTLogger.print(5, "to UndeployDelayed : " + deployType + " " + objectName);
                            if (aID.equalsIgnoreCase("REDEPLOY")) {
                                List<String> impactedACs = this.m_serverEngine.getAssignmentRepository().deleteAssignment(adu, this.m_login, objectName, deployType, true);
                                if (deployType.equals("pga")) {
                                    GroupTreeObject asnGrp = this.m_serverEngine.getAssignmentRepository().getAsnTree().findFirstGroup(objectName, deployType);
                                    List<GroupTreeObjectLast> list = asnGrp.getAllGTOLs();

                                    for(GroupTreeObjectLast policyOrbinary : list) {
                                        for(String impactedAC : impactedACs) {
                                            this.m_serverEngine.getAssignmentRepository().deleteAssignment(adu, this.m_login, policyOrbinary.getName(), policyOrbinary.getTreeObject().getType(), impactedAC, true);
                                        }
                                    }
                                }
                            } else {
                                this.m_serverEngine.getAssignmentRepository().deleteAssignment(adu, this.m_login, objectName, deployType, aID, true);
                                if (deployType.equals("pga")) {
                                    GroupTreeObject asnGrp = this.m_serverEngine.getAssignmentRepository().getAsnTree().findFirstGroup(objectName, deployType);
                                    List<GroupTreeObjectLast> list = asnGrp.getAllGTOLs();

                                    for(GroupTreeObjectLast policyOrbinary : list) {
                                        this.m_serverEngine.getAssignmentRepository().deleteAssignment(adu, this.m_login, policyOrbinary.getName(), policyOrbinary.getTreeObject().getType(), aID, true);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            adu.saveDB(this.m_serverEngine);
            isOK = 'T';
            if (toSlaves.size() > 0) {
                for(Map.Entry<SlaveServerCard, String> en : toSlaves.entrySet()) {
                    SlaveServerCard ssc = en.getKey();
                    if (ssc != null && ssc.getScenario() < 3) {
                        ssc.getServerClient().start("UNDEPLOY_DELAYED", en.getValue(), pairsToDeploy.toArray(new String[0]));
                    }
                }
            }
        } catch (Throwable e) {
            RTLogger.print(5, "CMD failed. ", e);
            result = e.getMessage();
        } finally {
            out.writeUTF(result);
            out.writeUTF("" + isOK);
            this.m_serverEngine.getEventsRouter().addPendingToALL("GET_ALL_ASSIGNMENTS");
        }

    }

    private void processAcknMsg(SDataOutputStream out, SDataInputStream in, IEventProcessor eo, String command) throws IOException {
        String result = "Unknown error";
        char isOK = 'F';

        try {
            String allIDs = in.readUTF();
            String[] arrIDs = allIDs.split("\\s*,\\s*");
            ArrayList<String> al = new ArrayList<>(Arrays.asList(arrIDs));
            HashMapArray<SlaveServerCard, String> slaves = new HashMapArray<>();

            for(String id : al) {
                SEventFwd sef = eo.getEvent(id);
                if (sef == null) {
                    RTLogger.print(5, "EventNotFound (close) ID=" + id);
                    continue;
                }

                AgentCard ac = null;
                if (sef.getT1() != null && sef.getT1().length() > 30) {
                    ac = this.m_serverEngine.getAgentRepository().getAgentCardByID(sef.getT1());
                }

                if (ac == null) {
                    ac = this.m_serverEngine.getAgentRepository().getAgentCard(sef.getAgentNode(), 0);
                }

                if (ac != null && ac.getRelatedServer() != null) {
                    SlaveServerCard ssc = this.m_serverEngine.getSlave(ac.getRelatedServer());
                    if (ssc.getScenario() == 2 || ssc.getScenario() == 1) {
                        slaves.putV(ssc, "" + id);
                    }
                }
            }

            for(SlaveServerCard ssc : slaves.keySet()) {
                List<String> msgsIDs = slaves.getArray(ssc);
                ssc.getServerClient().start(command, null, msgsIDs.toArray(new String[0]));
            }

            EventBatchJob batch = new EventBatchJob(eo, al, this.m_login, false);
            batch.start();
            result = "operation scheduled";
            isOK = 'T';
        } catch (Throwable e) {
            RTLogger.print(5, "CMD failed. ", e);
            result = e.getMessage();
        } finally {
            out.writeUTF(result);
            out.writeUTF("" + isOK);
        }
    }

    private void processArchMsg(SDataOutputStream out, SDataInputStream in, IEventProcessor eo) throws IOException {
        String result = "Unknown error";
        char isOK = 'F';

        try {
            String allIDs = in.readUTF();
            String[] arrIDs = allIDs.split("\\s*,\\s*");
            List<String> al = new ArrayList<>(Arrays.asList(arrIDs));

            for(SlaveServerCard ssc : this.m_serverEngine.getSlaves()) {
                if (ssc.getScenario() <= 2) {
                    if (ssc.getScenario() == 0) {
                        if (eo instanceof EventOperationsOutage) {
                            ssc.getServerClient().start("DELETE_MSG_O", null, arrIDs);
                        } else {
                            ssc.getServerClient().start("DELETE_MSG", null, arrIDs);
                        }
                    } else if (eo instanceof EventOperationsOutage) {
                        ssc.getServerClient().start("ARCH_MSG_O", null, arrIDs);
                    } else {
                        ssc.getServerClient().start("ARCH_MSG", null, arrIDs);
                    }
                }
            }

            EventBatchJob batch = new EventBatchJob(eo, al, false);
            batch.start();
            result = "operation scheduled";
            isOK = 'T';
        } catch (Throwable e) {
            RTLogger.print(4, "CMD failed. ", e);
            result = "" + e.getMessage();
        } finally {
            out.writeUTF(result);
            out.writeUTF("" + isOK);
        }

    }

    private void processDeleteMsg(SDataOutputStream out, SDataInputStream in, IEventProcessor eo) throws IOException {
        String result = "Unknown error";
        char isOK = 'F';

        try {
            String allIDs = in.readUTF();
            String[] arrIDs = allIDs.split("\\s*,\\s*");
            List<String> al = Arrays.asList(arrIDs);

            for(SlaveServerCard ssc : this.m_serverEngine.getSlaves()) {
                if (ssc.getScenario() <= 2) {
                    if (ssc.getScenario() == 0) {
                        if (eo instanceof EventOperationsOutage) {
                            ssc.getServerClient().start("DELETE_MSG_O", null, arrIDs);
                        } else {
                            ssc.getServerClient().start("DELETE_MSG", null, arrIDs);
                        }
                    } else if (eo instanceof EventOperationsOutage) {
                        ssc.getServerClient().start("ARCH_MSG_O", null, arrIDs);
                    } else {
                        ssc.getServerClient().start("ARCH_MSG", null, arrIDs);
                    }
                }
            }

            EventBatchJob batch = new EventBatchJob(eo, al, true);
            batch.start();
            result = "operation scheduled";
            isOK = 'T';
        } catch (Throwable e) {
            RTLogger.print(5, "CMD failed. ", e);
            result = e.getMessage();
        } finally {
            out.writeUTF(result);
            out.writeUTF("" + isOK);
        }

    }

    private void processGetActions(SDataOutputStream out) throws IOException {
        ActionsRepository aRep = this.m_serverEngine.getActionRepository();
        List<File> tosend = new LinkedList<>();
        Iterator<String> it = aRep.getFilesIterator();

        while(it.hasNext()) {
            String filename = it.next();
            int id = UserManager.getInstance().getActionID(filename);
            if (UserManager.getInstance().getRights(id, this.m_login) > UserRight.DISABLED) {
                File file = aRep.getActionsDirectory().resolve(filename).toFile();
                tosend.add(file);
            }
        }

        out.writeInt(tosend.size());

        for(File f : tosend) {
            this.sendFile(out, f);
        }

        out.writeUTF("T");
    }

    private void processUpdateActions(SDataOutputStream out, SDataInputStream in) throws IOException {
        String meta = in.readUTF();
        Action action = Action.getNew();
        action.read(in);
        ActionsRepository ar = this.m_serverEngine.getActionRepository();

        try {
            ar.updateAction(action, meta);
            ServerEngine.getInstance().getAuditLog().logModify(this.m_login, "ActionID=" + action.m_ID, action.getProperties().toString());
            out.writeUTF("OK");
            out.writeUTF("T");

            for(SlaveServerCard ssc : this.m_serverEngine.getSlaves()) {
                if (ssc.getScenario() <= 1) {
                    ServerClient sc = ssc.getServerClient();
                    sc.start("UPDATEACTION", meta, new IODataStream[]{action});
                }
            }
        } catch (Exception e) {
            out.writeUTF("Error: " + e.getMessage());
            out.writeUTF("F");
        }

        this.m_serverEngine.getEventsRouter().addPendingToALL("GETACTIONS");
    }

    private synchronized boolean checkUser(String login, String password, String host) {
        this.m_userRole = UserManager.getInstance().checkUser(login, password);
        if (this.m_userRole != null) {
            if (m_users.get(login) == null) {
                RTLogger.print(2, "User '" + login + "' has logged in from " + host + " TLS=" + this.isTLS);
            }

            return true;
        } else {
            RTLogger.print(1, "User '" + login + "' failed to login from " + host + " TLS=" + this.isTLS);
            return false;
        }
    }

    private void processDeploymentTrigger(SDataOutputStream out, SDataInputStream in) throws IOException {
        int size = in.readInt();
        List<String> agentIDs = new ArrayList<>();
        boolean isAllFound = false;

        for(int i = 0; i < size; ++i) {
            String agentID = in.readUTF();
            agentIDs.add(agentID);
        }

        if (!UserManager.getInstance().checkAction4Agents(this.m_userRole.getID(), PGEntityAction.MODIFY, agentIDs)) {
            out.writeUTF("Insufficient rights. Operation not permitted.");
        } else {
            for(String id : agentIDs) {
                if (id.equals("*")) {
                    this.m_serverEngine.getAssignmentRepository().triggerAllDeployments();
                    isAllFound = true;
                    ServerEngine.getInstance().getAuditLog().log(this.m_login, "TRIGGERALLDEPLOYMENTS", "ALL", null);
                } else if (!isAllFound) {
                    List<Assignment> foundAndTriggered = this.m_serverEngine.getAssignmentRepository().triggerDelayed4Agent(id);

                    for(Assignment asn : foundAndTriggered) {
                        ServerEngine.getInstance().getAuditLog().logDeploy(this.m_login, asn.getName() + "." + asn.getType(), asn.getAgentID());
                    }
                }
            }

            out.writeUTF("T");

            for(SlaveServerCard ssc : this.m_serverEngine.getSlaves()) {
                if (ssc.getScenario() < 3) {
                    ServerClient serverClient = ssc.getServerClient();
                    serverClient.start("DEPLOYMENT_TRIGGER", null, agentIDs.toArray(new String[0]));
                }
            }

            this.m_serverEngine.getEventsRouter().addPendingToALL("GET_ALL_ASSIGNMENTS");
        }
    }

    private void processDeploymentTriggerFiltered(SDataOutputStream out, SDataInputStream in) throws IOException {
        int size = in.readInt();
        List<String> list = new ArrayList<>(size);

        for(int i = 0; i < size; ++i) {
            String asnID = in.readUTF();
            list.add(asnID);
        }

        List<Assignment> foundAndTriggered = this.m_serverEngine.getAssignmentRepository().triggerDelayed(list);
        out.writeUTF("T");

        for(Assignment asn : foundAndTriggered) {
            ServerEngine.getInstance().getAuditLog().logDeploy(this.m_login, asn.getName() + "." + asn.getType(), asn.getAgentID());
        }

        for(SlaveServerCard ssc : this.m_serverEngine.getSlaves()) {
            if (ssc.getScenario() < 3) {
                ServerClient serverClient = ssc.getServerClient();
                serverClient.start("DEPLOYMENT_TRIGGER_FILTERED", null, list.toArray(new String[0]));
            }
        }

        this.m_serverEngine.getEventsRouter().addPendingToALL("GET_ALL_ASSIGNMENTS");
    }

    private void processDeploymentCancel(SDataOutputStream out, SDataInputStream in) throws IOException {
        int size = in.readInt();
        List<String> list = new ArrayList<>(size);

        for(int i = 0; i < size; ++i) {
            String assignmentID = in.readUTF();
            list.add(assignmentID);
        }

        out.writeUTF("T");
        RTLogger.print(4, "ASN. Cancel deployments for " + size + " elements");
        List<Assignment> foundAndTriggered = this.m_serverEngine.getAssignmentRepository().cancelDelayed(list, this.m_login);

        for(Assignment asn : foundAndTriggered) {
            ServerEngine.getInstance().getAuditLog().log(this.m_login, "CANCELDEPLOYMENT", asn.getName() + "." + asn.getType(), asn.getAgentID());
        }

        RTLogger.print(4, "ASN. Cancel deployments finished");

        for(SlaveServerCard ssc : this.m_serverEngine.getSlaves()) {
            if (ssc.getScenario() < 3) {
                ServerClient serverClient = ssc.getServerClient();
                serverClient.start("DEPLOYMENT_CANCEL", null, list.toArray(new String[0]));
            }
        }

        this.m_serverEngine.getEventsRouter().addPendingToALL("GET_ALL_ASSIGNMENTS");
    }

    private void processGetForwardPolicies(SDataOutputStream out) throws IOException {
        List<ForwardPolicy> arr = this.m_serverEngine.getForwardManager().getPolicies();
        out.writeInt(arr.size());

        for(ForwardPolicy fp : arr) {
            File file = this.m_serverEngine.getForwardManager().getFile4Policy(fp);
            this.sendFile(out, file);
        }

        out.writeUTF("T");
    }

    private void processGetForwardFilters(SDataOutputStream out) throws IOException {
        this.sendFile(out, this.m_serverEngine.getForwardManager().getFiltersCache().getFgfFile());
        out.writeUTF("T");
    }

    private void processPutForwardFilters(SDataOutputStream out, SDataInputStream in) throws IOException {
        Path defaultFgFPath = this.m_serverEngine.getForwardManager().getFiltersCache().getFgfPath();
        Path tmpFgFPath = defaultFgFPath.getParent().resolve("fgf.tmp");

        try {
            in.readFile(tmpFgFPath.toAbsolutePath().toString());
            this.m_serverEngine.getForwardManager().getFiltersCache().processNewFile(tmpFgFPath);
            out.writeUTF("T");
            ServerEngine.getInstance().getAuditLog().log(this.m_login, "MODIFY", "AttributeFilters", this.m_serverEngine.getForwardManager().getFiltersCache().getForwardFiltersInMemory().toString());
            this.m_serverEngine.getForwardManager().validateFilters();
            this.m_serverEngine.getEventsRouter().addPendingToALL("GET_FORWARD_POLICIES");
        } catch (Throwable e) {
            RTLogger.print(2, "", e);
            out.writeUTF("" + e.getMessage());
        }

    }

    private void processUpdateForwardPolicies(SDataOutputStream out, SDataInputStream in) throws IOException {
        String name = in.readUTF();
        String tmpFile = SPolicyRepository.getPolicyDir() + File.separator + name + ".fwd.xml.tmp";
        if (!isInsideDir(SPolicyRepository.getPolicyDir(), Paths.get(tmpFile))) {
            // consume the transmitted file before failing
            Path discard = Files.createTempFile("fwd", ".tmp");
            try {
                in.readFile(discard.toAbsolutePath().toString());
            } finally {
                Files.deleteIfExists(discard);
            }
            RTLogger.print(2, "Invalid forward filter policy name: " + name);
            out.writeUTF("Invalid policy name: " + name);
            return;
        }
        in.readFile(tmpFile);

        try {
            File fwp = new File(tmpFile);
            FPolicyFactory pf = new FPolicyFactory();
            ForwardPolicy fp = pf.loadForwardPolicy(fwp);

            // retry deleting the temporary file a few times
            int count = 3;
            while (!fwp.delete() && count-- > 0) {
                sleep(200);
            }

            ServerEngine.getInstance().getAuditLog().log(this.m_login, "MODIFY", "NotificationFilter", fp.getPolicyName());
            this.m_serverEngine.getForwardManager().updateFwdPolicy(name, fp);
            out.writeUTF("T");
            this.m_serverEngine.getEventsRouter().addPendingToALL("GET_FORWARD_POLICIES");
        } catch (Throwable e) {
            RTLogger.print(2, "", e);
            out.writeUTF("" + e.getMessage());
        }

    }

    private void processDeleteForwardPolicies(SDataOutputStream out, SDataInputStream in) throws IOException {
        String name = in.readUTF();

        try {
            ForwardPolicy fp = this.m_serverEngine.getForwardManager().forgetFwdPolicy(name);
            if (fp != null) {
                ServerEngine.getInstance().getAuditLog().log(this.m_login, "DELETE", "NotificationFilter", name);
                File policyFile = this.m_serverEngine.getForwardManager().getFile4Policy(fp);
                BkpFile.move(policyFile);
                if (policyFile.exists() && !policyFile.delete()) {
                    RTLogger.print(5, "Can't delete file (1): " + policyFile.getAbsolutePath());
                }

                out.writeUTF("T");
                this.m_serverEngine.getEventsRouter().addPendingToALL("GET_FORWARD_POLICIES");
            } else {
                out.writeUTF("Not found: " + name);
                RTLogger.print(2, "Forward filter policy not found: " + name);
            }
        } catch (Throwable e) {
            RTLogger.print(2, "", e);
            out.writeUTF("" + e.getMessage());
        }

    }

    private void processActivateForwardPolicy(SDataOutputStream out, SDataInputStream in) throws IOException {
        String name = in.readUTF();
        boolean activate = in.readBoolean();

        try {
            this.m_serverEngine.getForwardManager().setActive(name, activate);
            out.writeUTF("T");
            ServerEngine.getInstance().getAuditLog().log(this.m_login, activate ? "ENABLE" : "DISABLE", "NotificationFilter", name);
            this.m_serverEngine.getEventsRouter().addPendingToALL("GET_FORWARD_POLICIES");
        } catch (Throwable e) {
            RTLogger.print(2, "", e);
            out.writeUTF("" + e.getMessage());
        }

    }

    private void processRenamePolicyHistory(SDataOutputStream out, SDataInputStream in) throws IOException {
        String oldname = in.readUTF();
        String newname = in.readUTF();

        try {
            this._renameHistory(oldname, newname);

            for(SlaveServerCard ssc : this.m_serverEngine.getSlaves()) {
                if (ssc.getScenario() <= 1 || 8 == ssc.getScenario()) {
                    ServerClient sc = ssc.getServerClient();
                    sc.start("RENAME_POLICYHISTORY", null, new String[]{oldname, newname});
                }
            }
        } catch (Throwable e) {
            RTLogger.print(2, "", e);
            out.writeUTF("F");
        }

        out.writeUTF("T");
    }

    private void _renameHistory(String oldname, String newname) {
        String d = SPolicyRepository.getPolicyDir();
        File dir = new File(d);
        File[] flist = dir.listFiles(new FileFilterPrefix(oldname));
        if (flist != null) {
            for(File file : flist) {
                String nname = file.getName();
                nname = nname.replace(oldname, newname);
                Path target = Paths.get(d, nname);
                if (!isInsideDir(d, target)) {
                    RTLogger.print(3, "can't rename history file: " + file.getName() + " to: " + target);
                    continue;
                }

                try {
                    Files.move(file.toPath(), target);
                } catch (IOException e) {
                    RTLogger.print(3, "can't rename history file: " + file.getName() + " to: " + target, e);
                }
            }
        }

    }

    private static boolean isInsideDir(String dir, Path path) {
        Path base = Paths.get(dir).toAbsolutePath().normalize();
        Path resolved = path.toAbsolutePath().normalize();
        return resolved.startsWith(base) && !resolved.equals(base);
    }

    private void getAvailableSmsTransports(SDataOutputStream out) throws IOException {
        out.writeInt(0);
        out.writeUTF("T");
    }

    private void getINotifyList(SDataOutputStream out) throws IOException {
        List<NovelConfig> list  = NotifierManager.getInstance().getConfigs();
        List<NovelConfig> guiList = list.stream()
            .map(GUIWorker::convertNotificationNovelConfigForGui)
            .collect(Collectors.toList());
        out.writeInt(guiList.size());
        for (NovelConfig novelConfig : guiList) {
            novelConfig.send(out);
        }
        out.writeUTF("T");
    }

    private void startNotifier(SDataOutputStream out, SDataInputStream in) throws IOException {
        String name = in.readUTF();

        try {
            Notifier noti = NotifierManager.getInstance().start(name);
            if (noti == null) {
                throw new RuntimeException("Notification interface not found: " + name);
            }

            ServerEngine.getInstance().getAuditLog().logEnable(m_login,
                    "NotificationConfig",
                    name);

            out.writeUTF("T");
            m_serverEngine.getEventsRouter().addPendingToALL("GET_INOTIFY_LIST");
        } catch (Throwable ex) {
            out.writeUTF("" + ex.getMessage());
        }
    }

    private void stopNotifier(SDataOutputStream out, SDataInputStream in) throws IOException {
        String name = in.readUTF();

        try {
            Notifier noti = NotifierManager.getInstance().stop(name);
            if (noti == null) {
                throw new RuntimeException("Notification interface not found: " + name);
            }

            ServerEngine.getInstance().getAuditLog().logDisable(m_login,
                    "NotificationConfig",
                    name);

            out.writeUTF("T");
            m_serverEngine.getEventsRouter().addPendingToALL("GET_INOTIFY_LIST");
        } catch (Throwable ex) {
            out.writeUTF("" + ex.getMessage());
        }
    }

    private void saveNotifierConfig(SDataOutputStream out, SDataInputStream in) throws IOException {
        NovelConfig conf = new NovelConfig();
        conf.read(in);
        try {
            if (!NotifierManager.getInstance().saveConfig(conf)) {
                out.writeUTF("Error saving configuration");
                return;
            } else {
                ServerEngine.getInstance().getAuditLog().logModify(m_login,
                        "NotificationConfig",
                        conf.getId());

                m_serverEngine.getEventsRouter().addPendingToALL("GET_INOTIFY_LIST");
                out.writeUTF("T");
            }
        } catch (Throwable e) {
            out.writeUTF(e.getMessage() == null ? "Error saving configuration" : e.getMessage());
        }
    }

    private void testNotifierConfig(SDataOutputStream out, SDataInputStream in) throws IOException {
        NovelConfig conf = new NovelConfig();
        conf.read(in);
        String rcp = in.readUTF();
        String result = NotifierManager.getInstance().testConfig(conf, rcp);
        out.writeUTF(result);
        out.writeUTF("T");
    }

    private void deleteNotifierConfig(SDataOutputStream out, SDataInputStream in) throws IOException {
        String name = in.readUTF();
        String type = in.readUTF();

        if (!NotifierManager.getInstance().deleteConfig(name, type)) {
            out.writeUTF("F");
        } else {
            ServerEngine.getInstance().getAuditLog().logDelete(m_login,
                    "NotificationConfig " + name);

            m_serverEngine.getEventsRouter().addPendingToALL("GET_INOTIFY_LIST");
            out.writeUTF("T");
        }
    }

    private void processUndeployAll(SDataInputStream in, SDataOutputStream out) throws IOException {
        int size = in.readInt();
        List<String> tmp = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            String agentID = in.readUTF();
            tmp.add(agentID);
        }
        out.writeUTF("T");

        List<String> agentIDs = tmp;
        String login = m_login;
        UserRole role = m_userRole;

        ServerThreadPool.getInstance().submit( () -> {
            Map<SlaveServerCard, List<String>> toSlaves = new HashMap<>();
            AsnDbUpdate adu = new AsnDbUpdate();
            try {
                for (String id : agentIDs) {
                    AgentCard target = m_serverEngine.getAgentRepository().getAgentCardByID(id);
                    if (UserManager.getInstance().checkAction4Agents(role.getID(), PGEntityAction.MODIFY, Collections.singletonList(id))) {
                        if (target.getRelatedServer() != null) {
                            SlaveServerCard ssc = m_serverEngine.getSlave(target.getRelatedServer());
                            List<String> li;
                            if (!toSlaves.containsKey(ssc)) {
                                li = new ArrayList<>();
                                toSlaves.put(ssc, li);
                            } else {
                                li = toSlaves.get(ssc);
                            }
                            li.add(id);
                        } else {

                            Map<Assignment, Object> assignments = m_serverEngine.getAssignmentRepository().getAssignments(id);

                            List<Assignment> pga = new LinkedList<>();
                            List<Assignment> pkg = new LinkedList<>();
                            List<Assignment> pol = new LinkedList<>();
                            for (Assignment asn : assignments.keySet()) {
                                if ("pga".equals(asn.getType())) {
                                    pga.add(asn);
                                } else if ("pkg".equals(asn.getType())){
                                    pkg.add(asn);
                                } else {
                                    pol.add(asn);
                                }
                            }

                            List<String> ids = new ArrayList<>(pol.size());
                            for (Assignment asn : pga) {
                                m_serverEngine.getAssignmentRepository().deleteAssignment(adu, login, asn.getName(), asn.getType(), asn.getAgentID(), false);
                                ids.add(asn.getID());
                            }

                            for (Assignment asn : pol) {
                                m_serverEngine.getAssignmentRepository().deleteAssignment(adu, login, asn.getName(), asn.getType(), asn.getAgentID(), false);
                                ids.add(asn.getID());
                            }

                            m_serverEngine.getAssignmentRepository().triggerDelayed(ids);

                            // packages are removed after a pause, once the other assignments are gone
                            sleep(1000);

                            ids = new ArrayList<>(pol.size());
                            for (Assignment asn : pkg) {
                                m_serverEngine.getAssignmentRepository().deleteAssignment(adu, login, asn.getName(), asn.getType(), asn.getAgentID(), false);
                                ids.add(asn.getID());
                            }

                            m_serverEngine.getAssignmentRepository().triggerDelayed(ids);
                        }
                    } else {
                        RTLogger.print(2, "Skip undeploy cmd. Operation is not permitted for user "+ login + " on agent ID: " + id);
                    }
                }
            } catch (Throwable e) {
                RTLogger.print(3, "", e);
            }

            adu.saveDB(m_serverEngine);
            //notify slaves if they have any related agents
            if (toSlaves.size() > 0) {
                for (Map.Entry<SlaveServerCard, List<String>> en : toSlaves.entrySet()) {
                    SlaveServerCard ssc = en.getKey();

                    if (ssc != null && ssc.getScenario() < 3) {
                        ScUndeployAll sc = new ScUndeployAll(ssc, toSlaves.get(ssc));
                        ssc.getServerClient().start(sc);
                    }
                }
            }
            m_serverEngine.getEventsRouter().addPendingToALL("GET_ALL_ASSIGNMENTS");
        });

        ServerEngine.getInstance().getAuditLog().logUnDeploy(m_login,
                String.join(",", agentIDs),
                "ALL");
    }

    /**
     * Processes commands to set agent's custom attributes
     * @param out DataOutput
     * @param in DataInput
     * @param user UserName
     * @throws IOException
     */
    public void processSetAgentAttributes(SDataOutputStream out, SDataInputStream in, String user) throws IOException {
        if (UserManager.getInstance().getRights(UserRight.RIGHT_EXTENDED_AGENT_ATTRIBUTES, user) >= UserRight.OWNER) {
            out.writeUTF("T");
            try {
                ScPutAgentsCM putCommand = new ScPutAgentsCM(null, null);
                List<AgentCardCM> attributes = putCommand.runCommandOnServer(in);
                List<AgentCardCM> localAgents = new ArrayList<>();
                Map<String, List<AgentCardCM>> slaveAgents = new HashMap<>();

                for (AgentCardCM attribute : attributes) {
                    AgentCard ac = ServerEngine.getInstance().getAgentRepository().getAgentCardByID(attribute.getID());
                    if (ac != null) {
                        if (ac.isLocalAgent()) {
                            localAgents.add(attribute);
                        } else {
                            if (ac.getRelatedServer() != null && !ac.getRelatedServer().isEmpty()) {
                                slaveAgents.computeIfAbsent(ac.getRelatedServer(), key -> new ArrayList<>()).add(attribute);
                            }
                        }
                    } else {
                        RTLogger.print(5, "Set Agent attribute. Agent not found: " + attribute.getID());
                    }
                }

                if (!localAgents.isEmpty()) {
                    m_serverEngine.getAgentRepository().saveAgentCardCM(localAgents);

                    String agentIds = localAgents.stream().map(AgentCardCM::getID).collect(Collectors.joining(","));
                    ServerEngine.getInstance().getAuditLog().logModify(m_login,
                            agentIds,
                            "Custom attributes");
                }

                if (!slaveAgents.isEmpty()) {
                    for (String slave : slaveAgents.keySet()) {
                        SlaveServerCard ssc = m_serverEngine.getSlave(slave);
                        if (ssc != null) {
                            ScPutAgentsCM sscmd = new ScPutAgentsCM(ssc, slaveAgents.get(slave));
                            sscmd.addCmdPostProcess(sc -> RTLogger.print(5, "Agent attributes forwarded to slave. isOK?: " + sc.isSuccess()));
                            sscmd.start();
                        } else {
                            RTLogger.print(5, "Set Agent attribute. Slave not found: " + slave);
                        }
                    }
                }
            } catch (Exception e) {
                RTLogger.print(3, "Error processing agent attributes", e);
            }

            m_serverEngine.getEventsRouter().addPendingToALL("GET_AGENTS_CM");
        } else {
            out.writeUTF("Insufficient rights");
        }
    }


    private static void sleep(int millis) throws InterruptedException {
        synchronized (m_nodeGroupLock) {
            m_nodeGroupLock.wait(millis);
        }
    }

}
