package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.server.db.DBException;
import com.britevio.shared.Cryptor;
import com.britevio.shared.UserRole;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.notify.NovelConfig;
import com.britevio.shared.sc.CMDS;
import com.dalsano.SocketUtils;
import com.dalsano.TlsUtils;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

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
     */
    public static Pattern m_slaveServerActionPattern = Pattern.compile(".*(\\Q(BS:\\E(.*)\\)).*");
    // control user last activity. in milliseconds
    public long m_lastTimeActivity = System.currentTimeMillis();
    public Map<String, String> m_COMMAND_OPTIONS = new LinkedHashMap<>();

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
                        String hostAddress2 = gw.m_hostAddressConnected;
                        String sessionID2 = gw.m_sessionID;

                        if (!hostAddress2.equals(m_hostAddressConnected) || !sessionID2.equals(m_sessionID)) { //second session is not allowed
                            String msg = "User \"" + m_login + "\" tries to connect from: " + from;
                            RTLogger.print(3, msg);
                            msg = "Rejected. \"" + m_login + "\" already connected from " + hostAddress2 + "|" + sessionID2;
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

}
