/*
 * Runs a background thread that keeps one socket connection to the server and polls it in a loop,
 * copying indication events into the event storages. getInstance creates and starts the single
 * instance. run then calls performGetActiveMessages once per cycle and sleeps between cycles. On a
 * fresh socket the cycle logs in and bulk-loads active and closed indications. On a live socket it
 * sends PING, fetches incremental updates and outage data, then dispatches pending server commands
 * as jobs. Any failure closes and nulls the socket so the next cycle reconnects, and
 * isReconnectDone = 2 makes that reconnect clear caches and call refreshData to reapply user
 * rights to the open views.
 */
package com.britevio.boom.engine;

import com.britevio.boom.authentication.UserManagementView;
import com.britevio.boom.exception.ConnectionException;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.ApplicationActionBarAdvisor;
import com.britevio.boom.gui.ApplicationWorkbenchWindowAdvisor;
import com.britevio.boom.gui.dialogs.ProgressDialog;
import com.britevio.boom.gui.dialogs.SendMessageDialog;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.graph.NodeGroupsView;
import com.britevio.boom.gui.views.ActionView;
import com.britevio.boom.gui.views.ActionsListView;
import com.britevio.boom.gui.views.AgentCardView;
import com.britevio.boom.gui.views.AssignmentListView;
import com.britevio.boom.gui.views.AssignmentsSummaryView;
import com.britevio.boom.gui.views.BinariesListView;
import com.britevio.boom.gui.views.DashBoardServicesView;
import com.britevio.boom.gui.views.DashBoardView2;
import com.britevio.boom.gui.views.MaintenanceView;
import com.britevio.boom.gui.views.MessagesView;
import com.britevio.boom.gui.views.NodeListView;
import com.britevio.boom.gui.views.PerfView;
import com.britevio.boom.gui.views.PolicyListView;
import com.britevio.boom.gui.views.PolicyView;
import com.britevio.boom.gui.views.ServerFilterView;
import com.britevio.boom.gui.views.ServerJobsView;
import com.britevio.ctrl.sc.in.ScGetAgentCards;
import com.britevio.ctrl.sc.in.ScGetAllAsn;
import com.britevio.ctrl.sc.in.ScGetUserAttributes;
import com.britevio.ctrl.sc.in.ScRefreshNodes;
import com.britevio.log.RTLogger;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.UserRight;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSocket;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Polling thread kept as a singleton: the constructor is private, so getInstance is the only way
 * to create it, and the thread is already started when getInstance returns.
 */
public class GuiClient extends Thread {

    /**
     * A null value means "not connected". performGetActiveMessages opens a new socket whenever it
     * finds null, and its error path sets it back to null, which is how every reconnect is
     * triggered.
     */
    private Socket m_sock = null;

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance;
     * stopClient resets it to null so a later getInstance builds and starts a new thread.
     */
    private static volatile GuiClient m_client = null;

    /**
     * Changes only through compareAndSet on the transitions: false to true after a successful full
     * load shows "Server online" once, and true to false on the first failure shows the reconnect
     * message once.
     */
    private AtomicBoolean isONLINE = new AtomicBoolean(false);
    /**
     * 0 before the first full load, 1 after a full load, 2 after a lost connection. A full load
     * that sees 2 clears caches, reloads the role and schedules agent card and assignment
     * refreshes; it returns to 1 and calls refreshData only when indications are not ignored.
     */
    private int isReconnectDone = 0;
    /**
     * When true, askForPending is skipped, so server-side pending commands are never fetched or
     * dispatched.
     */
    public static boolean m_ignorePending = false;
    /**
     * While false, pending REFRESH_ACKNMESSAGES commands are dropped in askForPending.
     */
    private boolean m_isOldServer = false;

    // obtain new events from server as compressed zip stream
    private boolean m_isEXTZIP = true;

    private int m_defaultTimeout = 60000;

    /**
     * Time in ms of the last full agent-card refresh that was scheduled without delay;
     * askForPending uses it to keep full refreshes BMUI.m_minRefreshTime seconds apart.
     */
    private long m_lastGetAgentCardsCommand = 0;

    /**
     * Loop condition of run; stopClient clears it, and so does the OutOfMemoryError path.
     */
    private volatile boolean m_uiRunning = true;

    /**
     * Set only in run's finally block; stopClient waits until it becomes true.
     */
    private volatile boolean m_stopped = false;

    /**
     * True from the moment a new socket connects until its full load ends; while true no PING is
     * sent, because on a new connection the server speaks first.
     */
    public boolean m_isnewConnect;

    /**
     * Target for regular indication events; the constructor fetches it from Repository.
     */
    protected IEventStorageSubmit m_eventStorage = null;

    /**
     * Target for outage (maintenance) events, filled only through requestServerOutages.
     */
    protected IEventStorageSubmit m_eventStorageOutage = null;

    /**
     * Set by activateOutageFetch(false). The DISABLEOUTAGE_O request is resent on each incremental
     * cycle until the server answers with a string starting with "T".
     */
    protected AtomicBoolean m_sendDisableOutage = new AtomicBoolean(false);

    /**
     * Both streams wrap the current socket. They are rebuilt after a TLS upgrade and closed in the
     * error path.
     */
    protected SDataInputStream is = null;
    protected SDataOutputStream os = null;

    /**
     * Filled after the TLS handshake and shown as a prefix of the "Server online" status message.
     */
    protected boolean isTlsActive = false;
    protected String tlsVersion = "";

    /**
     * 0 = outage data off, 1 = initial outage load due, 2 = loaded, fetch increments only. Every
     * failure moves 2 back to 1, so outage data is reloaded in full after a reconnect.
     */
    protected AtomicInteger m_askOutage = new AtomicInteger(0);

    /**
     * Double-checked lazy creation; the second null check inside the lock stops two racing callers
     * from each starting a polling thread.
     */
    public static GuiClient getInstance() {
	if (m_client == null) {
	    synchronized (GuiClient.class) {
		if (m_client == null) {
		    m_client = new GuiClient("serverPollClient");
		    m_client.start();
		}
	    }
	}
	return m_client;
    }

    /**
     * The name given here becomes the Thread name.
     */
    private GuiClient(String name) {
	super(name);
	m_eventStorage = Repository.getEventStorageSubmit();
	m_eventStorageOutage = Repository.getOuEventStorageSubmit();
    }

    /**
     * Activation only moves 0 to 1, so a state of 2 (already loaded) is not forced into a new full
     * load. Deactivation resets to 0 and queues the server-side disable request.
     */
    public void activateOutageFetch(final boolean activate) {
	if (activate) {
	    if (m_askOutage.compareAndSet(0, 1)) {
		RTLogger.print(2, "Outage data will be loaded");
	    }
	} else {
	    m_askOutage.set(0);
	    m_sendDisableOutage.compareAndSet(false, true);
	    RTLogger.print(2, "Outage data processing disabled");
	}
    }

    /**
     * Runs one poll cycle: connect if needed, read the server's question, then do either a full
     * load or an incremental update, followed by the pending commands. Every Throwable except
     * OutOfMemoryError ends in cleanup and a RuntimeException, so the caller run only logs it and
     * retries after its delay.
     */
    private void performGetActiveMessages() {
	// queued jobs are dropped when a connection is (re)made, not on every poll cycle
	if (m_sock == null) {
	    Repository.getJobManager().clean();
	}

	try {
	    // Reset on every cycle so that only a cycle that opens a socket treats itself as a new
	    // connection.
	    m_isnewConnect = false;

	    if (m_sock == null) {
		m_sock = new Socket();

		// Bind the Socket to a free local port chosen by the system.
		m_sock.bind(null);

		// A blocked read fails after 60 s with SocketTimeoutException. That lands in the generic
		// catch and forces a reconnect.
		m_sock.setSoTimeout(60000);
		// 1MByte
		m_sock.setReceiveBufferSize(1024000);
		// In the arguments (connectionTime, latency, bandwidth), bandwidth gets the highest
		// relative weight, latency the next, and connection time the lowest.
		m_sock.setPerformancePreferences(0, 1, 2);
		m_sock.setTcpNoDelay(true);
		// With linger on and a 1 s timeout, close() blocks for at most one second while unsent
		// data is flushed.
		m_sock.setSoLinger(true, 1);
		m_sock.setKeepAlive(true);

		// A connect attempt gives up after 10 s and takes the failure path like any other error.
		m_sock.connect(new InetSocketAddress(BMUI.localhost,
			BMUI.port.intValue()), 10000);

		m_isnewConnect = true;

		is = new SDataInputStream(m_sock.getInputStream());
		// The protocol version comes from ServerClient's earlier detection and is reset in the
		// error path so it is detected again after a reconnect.
		os = new SDataOutputStream(m_sock.getOutputStream(),
			ServerClient.getDetectedServerProtocolVersion());
		if (BMUI.m_activateTls) {
		    // The upgrade returns a new socket, so both streams must be rebuilt on it; the old
		    // streams still point at the plain socket.
		    m_sock = TlsUtils.upgradeToTLS(m_sock);
		    is = new SDataInputStream(m_sock.getInputStream());
		    // The version is read from the plain-socket stream before it is replaced; the new TLS
		    // stream's version is then set to 0.
		    os = new SDataOutputStream(m_sock.getOutputStream(), os.getVersion());
		    // The cast relies on upgradeToTLS returning an SSLSocket.
		    tlsVersion = ((SSLSocket) m_sock).getSession().getProtocol();
		    isTlsActive = true;
		    os.setVersion(0);
		}
	    }

	    if (!m_isnewConnect) {
		os.writeUTF("PING");
	    }
	    // The server's answer decides the branch. On a fresh connection "login" runs the handshake
	    // and gives 0, a full load. A PING answered with "valid" gives 7, an incremental update.
	    String str = is.readUTF();
	    int res = processServerQuestion(str, os, is);

	    boolean isUpdated = false;

	    if (res == 0) {
		setStatus(true);
		startProgressBar("Connecting");

		// detect protocol version
		ServerClient.detectProtocolVersion(os, is);
		// clear list
		m_eventStorage.removeAll();

		// Only a cycle after a lost connection (state 2) clears caches and reloads the role and
		// rights-dependent data; the first connect skips all of this.
		if (isReconnectDone == 2) {
		    // clear all caches after reconnect
		    Repository.getInstance().cleanDataOnReconnect();

		    if (BMUI.m_cleaningMode) {
			DiskEventStorage.clearAll();
		    }

		    // clear after reconnecting
		    refreshMessageBrowsers();
		    // A ConnectionException while reloading the role is swallowed so the rest of the
		    // reload still runs.
		    try {
			Repository.getInstance().fetchUserRole();
		    } catch (ConnectionException e1) {
		    }

		    // Send Agent card refresh
		    if (Repository.getInstance().getRights(UserRight.RIGHT_NODES) > UserRight.DISABLED) {
			ScGetAgentCards scga = new ScGetAgentCards(
				Repository.getInstance(), AgentCard.class);
			scga.addCmdPostProcess(Repository.getInstance());
			// Agent cards, node refresh and assignments get increasing delay arguments (50, 100,
			// 500), so they are scheduled in that order.
			Repository.getJobManager().schedule(scga, 50);

			ScRefreshNodes scrn = new ScRefreshNodes(
				Repository.getInstance(),
				Repository.getUserTmpDirectory());
			scrn.addCmdPostProcess(Repository.getInstance());
			Repository.getJobManager().schedule(scrn, 100);
		    }

		    if (Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS) > UserRight.DISABLED) {
			ScGetAllAsn sc = new ScGetAllAsn(
				Repository.getInstance(), Repository.getInstance());
			Repository.getJobManager().schedule(sc, 500);
		    }
		}

		// With all indications ignored, nothing is loaded and isReconnectDone keeps its value, so
		// a state of 2 is handled again on the next full load.
		if (BMUI.m_ignoreAllIndications != true) {
		    if (Repository.getInstance().getRights(UserRight.RIGHT_INDICATION) > UserRight.DISABLED) {
			startProgressBar("Loading active indications");
			RTLogger.print(3, "Start loading active messages");
			long start = System.currentTimeMillis();
			// Always requests the compressed form; if m_isEXTZIP is false this throws and the
			// cycle reconnects.
			requestServer("GETACTIVEMESSAGES_EXT_ZIP", os, is);
			RTLogger.print(3,
				"Finish loading active messages. sec:"
					+ (System.currentTimeMillis() - start)
					/ 1000);
		    }

		    // In cleaning mode the events went to disk storage instead of m_eventStorage, so the
		    // table refresh is skipped.
		    if (BMUI.m_cleaningMode != true) {
			refreshMessageBrowsers();
		    }
		    // Closed indications are loaded only if they are not ignored and the user has
		    // indication rights.
		    if (BMUI.m_ignoreClosedIndications != true
			    && BMUI.m_ignoreAllIndications != true
			    && Repository.getInstance().getRights(UserRight.RIGHT_INDICATION) > UserRight.DISABLED) {
			startProgressBar("Loading closed indications");
			RTLogger.print(3, "Start loading ackn messages");
			long start = System.currentTimeMillis();

			requestServer("GETACKNMESSAGES_EXT_ZIP", os, is);
			RTLogger.print(3, "Finish loading ackn messages. sec:"
				+ (System.currentTimeMillis() - start) / 1000);

			refreshMessageBrowsers();
		    }
		    // A first load moves 0 to 1. A reconnect load moves 2 to 1 and calls refreshData so
		    // the views match the reloaded rights.
		    if (isReconnectDone == 0) {
			isReconnectDone = 1;
		    } else if (isReconnectDone == 2) {
			isReconnectDone = 1;
			refreshData();
		    }
		}

		if (isONLINE.compareAndSet(false, true)) {
		    setMessage((isTlsActive ? "[" + tlsVersion + "] " : "")
			    + "Server online", false);
		}
		RTLogger.print(3, "Stop loading messages");
		m_isnewConnect = false;
	    } else {

		// Each request is written as call() || isUpdated, so the call is always evaluated. With
		// the operands swapped, a true from an earlier request would skip the later ones and leave
		// their replies unread on the stream. The order is new, deleted, updated, archived.
		setStatus(true);
		long start = System.currentTimeMillis();
		isUpdated = requestServer("GETUPDATENEW_EXT", os, is) || isUpdated;
		long rtime = System.currentTimeMillis() - start;
		// Only slow calls are logged, in whole seconds: an rtime of 12500 ms prints 12.
		if (rtime > 10000) {
		    RTLogger.print(3, "CMD_GETUPDATENEW_EXT rtime(sec): "
			    + (rtime / 1000));
		}

		start = System.currentTimeMillis();
		isUpdated = requestServer("GETUPDATEDELETED", os, is) || isUpdated;
		rtime = System.currentTimeMillis() - start;
		if (rtime > 10000) {
		    RTLogger.print(3, "CMD_GETUPDATEDELETED rtime(sec): "
			    + (rtime / 1000));
		}

		start = System.currentTimeMillis();
		isUpdated = requestServer("GETUPDATEUPDATED_EXT", os, is) || isUpdated;
		rtime = System.currentTimeMillis() - start;
		if (rtime > 10000) {
		    RTLogger.print(3, "CMD_GETUPDATEUPDATED_EXT rtime(sec): "
			    + (rtime / 1000));
		}

		start = System.currentTimeMillis();
		isUpdated = requestServer("GETARCHIVED", os, is) || isUpdated;
		rtime = System.currentTimeMillis() - start;
		if (rtime > 10000) {
		    RTLogger.print(3, "CMD_GETARCHIVED rtime(sec): "
			    + (rtime / 1000));
		}

		boolean outageInitialLoad = false;
		// Outage handling follows m_askOutage: 1 runs the initial load and moves to 2, 2 fetches
		// increments, and 0 does nothing.
		switch (m_askOutage.get()) {
		case 1:
		    // check if first-time-init and load
		    m_eventStorageOutage.removeAll();
		    initialLoadOutages(is, os);
		    // compareAndSet instead of set, so an activateOutageFetch(false) that reset the state
		    // to 0 during the load is not overwritten with 2.
		    m_askOutage.compareAndSet(1, 2);
		    outageInitialLoad = true;
		    break;
		case 2:
		    // initial-init already done, now check if further
		    // notifications to process
		    requestNotificationsOutage(is, os);
		    break;
		default:
		    // else do not do anything
		    break;
		}

		// check if disable needs to be done (not in the cycle of the
		// initial outage load)
		if (!outageInitialLoad && m_sendDisableOutage.get()) {
		    os.writeUTF("DISABLEOUTAGE_O");
		    String result = is.readUTF();
		    // Any reply not starting with "T" leaves the flag set, so the disable request is
		    // retried on the next incremental cycle.
		    if (result.startsWith("T")) {
			m_sendDisableOutage.set(false);
		    }
		}
	    }

	    // All updates from this cycle lead to a single table refresh.
	    if (isUpdated == true) {
		refreshMessageBrowsers();
	    }
	    try {
		sleep(500);
	    } catch (Throwable e) {
	    }

	    // Pending commands are fetched after every cycle, full or incremental, on the same
	    // connection.
	    if (m_ignorePending != true) {
		askForPending(os, is);
	    }
	} catch (OutOfMemoryError e1) {
	    Thread.yield();
	    m_eventStorage.removeAll();
	    m_eventStorageOutage.removeAll();
	    Runtime.getRuntime().runFinalization();
	    RTLogger.print(1, "Client failed", e1);
	    UIJob ui = new UIJob("OutOfMemory") {
		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {
		    try {
			new ShowMessageBox(
				"Out of Memory",
				"Not enough memory to load data from the server!\nApplication will exit.",
				1);
		    } catch (Throwable e) {
		    } finally {
			// In finally, so the workbench is closed even if showing the message box fails.
			PlatformUI.getWorkbench().close();
		    }
		    return Status.OK_STATUS;
		}
	    };

	    Repository.getUIJobManager().schedule(ui);
	    m_uiRunning = false;
	    m_askOutage.compareAndSet(2, 1);
	} catch (Throwable e1) {
	    RTLogger.print(2, "", e1);
	    if (isONLINE.compareAndSet(true, false)) {
		setMessage("Reconnecting to server...", !isONLINE.get());
		ServerClient.resetDetectedServerProtocolVersion();
		RTLogger.print(1, "Client failed", e1);
		isReconnectDone = 2;
	    }

	    if (is != null) {
		try {
		    is.close();
		} catch (Throwable e2) {
		}
	    }
	    if (os != null) {
		try {
		    os.close();
		} catch (Throwable e2) {
		}
	    }
	    if (m_sock != null) {
		try {
		    m_sock.close();
		} catch (Throwable e2) {
		}
	    }

	    // One second pause before the socket is nulled and the exception is rethrown; run then
	    // adds its own m_delayGuiClient delay before reconnecting.
	    try {
		sleep(1000);
	    } catch (Throwable e2) {
	    }

	    m_sock = null;
	    // An outage state of 2 drops back to 1 so outage data is loaded in full again on the new
	    // connection.
	    m_askOutage.compareAndSet(2, 1);
	    throw new RuntimeException("Server is offline");
	}
    }

    /**
     * Outage counterpart of the incremental branch: the same four update requests in the same
     * order, with each call evaluated before the || so none is skipped, and one outage table
     * refresh if anything changed.
     */
    protected void requestNotificationsOutage(final SDataInputStream is,
	    final SDataOutputStream os) throws IOException {
	boolean refreshOutage = false;
	refreshOutage = requestServerOutages("GETUPDATENEW_EXT_O", os, is)
		|| refreshOutage;
	refreshOutage = requestServerOutages("GETUPDATEDELETED_O", os, is)
		|| refreshOutage;
	refreshOutage = requestServerOutages("GETUPDATEUPDATED_EXT_O", os, is)
		|| refreshOutage;
	refreshOutage = requestServerOutages("GETARCHIVED_O", os, is)
		|| refreshOutage;

	if (refreshOutage)
	    refreshOutageMessageBrowsers();
    }

    /**
     * The active outage load needs no extra right, but the closed outage load needs
     * maintenance-indication rights and both ignore flags unset. Each part is followed by its own
     * table refresh.
     */
    protected void initialLoadOutages(final SDataInputStream is,
	    final SDataOutputStream os) throws IOException {
	m_eventStorageOutage.removeAll();
	RTLogger.print(3, "Start loading outage messages");
	requestServerOutages("GETACTIVEMESSAGES_EXT_ZIP_O", os, is);
	refreshOutageMessageBrowsers();
	if (BMUI.m_ignoreClosedIndications != true
		&& BMUI.m_ignoreAllIndications != true
		&& Repository.getInstance().getRights(UserRight.RIGHT_MAINTENANCE_INDICATIONS) > UserRight.DISABLED) {
	    RTLogger.print(3, "Start loading outage closed messages");
	    requestServerOutages("GETACKNMESSAGES_EXT_ZIP_O", os, is);
	    refreshOutageMessageBrowsers();
	}
	RTLogger.print(3, "Stop loading outage messages");
    }

    /**
     * Repaints the indication tables from m_eventStorage; a fill taking 2300 ms logs "RfrshBrs = 2
     * sec!".
     */
    public void refreshMessageBrowsers() {
	long start = System.currentTimeMillis();
	m_eventStorage.fillTable();
	long rtime = System.currentTimeMillis() - start;

	if (rtime > 1000) {
	    RTLogger.print(5, "RfrshBrs = " + (rtime / 1000) + " sec!");
	}
    }

    public void refreshOutageMessageBrowsers() {
	m_eventStorageOutage.fillTable();
    }

    /**
     * Handshake step. For "login" it sends the user and session UUID joined by a separator
     * character, expects "password", sends the password, then expects "OK". Any other reply
     * throws, and the caller turns that into a reconnect. "valid" returns 7; every other question
     * returns 0.
     */
    private int processServerQuestion(String question, SDataOutputStream os,
	    SDataInputStream is) throws IOException {
	int res = 0;

	if (question.equalsIgnoreCase("login")) {
	    os.writeUTF(Repository.m_user + '\u25ba'
		    + Repository.m_sessionUUID);
	    String nextToken = is.readUTF();
	    if (nextToken.equalsIgnoreCase("password")) {
		os.writeUTF(Repository.m_pass);
		String response = is.readUTF();

		if (response.equals("OK")) {
		} else {
		    throw new RuntimeException(response);
		}
	    } else {
		throw new RuntimeException("login name unknown");
	    }
	} else if (question.equalsIgnoreCase("valid")) {
	    res = 7;
	}
	return res;
    }

    /**
     * Sends one command and reads its reply. Records arrive as a true boolean followed by the
     * record, a false boolean ends the list, and a status string follows, where "T" means success.
     * Returns true if any record was read. An unknown command sends nothing, keeps "F" and is
     * logged as failed.
     */
    protected boolean requestServer(String command, SDataOutputStream os,
	    SDataInputStream is) throws IOException {
	String res = "F";
	boolean isUpdated = false;
	if (command.equals("GETACTIVEMESSAGES_EXT")
		|| command.equals("GETUPDATENEW_EXT")) {
	    os.writeUTF(command);
	    // The announced size is read and ignored; the boolean markers alone control the loop.
	    is.readInt(); // size
	    while (is.readBoolean()) {
		SEventFwd e = new SEventFwd();

		e.readSv2(is);

		// In cleaning mode records are still read, so the stream stays in step, but they are
		// discarded.
		if (!BMUI.m_cleaningMode) {
		    // State '-' marks an active event; any other state is stored as acknowledged.
		    if (e.getState() == '-') {
			m_eventStorage.addEvent(e);
		    } else {
			m_eventStorage.addAcknowledged(e);
		    }
		    isUpdated = true;
		}
	    }
	    res = is.readUTF();
	}

	else if (command.equals("GETACTIVEMESSAGES_EXT_ZIP")) {

	    if (!m_isEXTZIP) {
		throw new SocketTimeoutException();
	    }

	    RTLogger.print(5, "GETACTIVEMESSAGES_EXT_ZIP");
	    os.writeUTF("GETACTIVEMESSAGES_EXT_ZIP");

	    int blockSize = -1;
	    byte[] block;
	    ByteArrayInputStream bis;
	    SDataInputStream byteIS;

	    int count = 0;
	    // Framed reply: an int length > 0 followed by that many bytes, each block holding its own
	    // boolean-prefixed records; a length of 0 or less ends the list. Lengths above 50,000,000
	    // are rejected before the buffer is allocated.
	    while ((blockSize = is.readInt()) > 0) {

		if (blockSize > 50000000) {
		    throw new IOException("transport notok " + blockSize);
		}

		block = new byte[blockSize];
		is.readFully(block);

		bis = new ByteArrayInputStream(block);
		byteIS = new SDataInputStream(bis);

		while (byteIS.readBoolean()) {
		    isUpdated = true;
		    SEventFwd e = new SEventFwd();
		    e.readSv2(byteIS);
		    count++;
		    if (e.getState() == '-') {
			if (!BMUI.m_cleaningMode) {
			    m_eventStorage.addEvent(e);
			} else {
			    // In cleaning mode events go to disk storage, and closed ones only when closed
			    // indications are not ignored.
			    DiskEventStorage.getActiveStorage().addEvents(e);
			}

		    } else {
			if (!BMUI.m_cleaningMode) {
			    m_eventStorage.addAcknowledgedInitial(e);
			} else {
			    if (BMUI.m_ignoreClosedIndications != true) {
				DiskEventStorage.getClosedStorage().addEvents(e);
			    }
			}
		    }
		}

		startProgressBar("Loading active indications ... (" + count
			+ ")");
		// In cleaning mode the disk storages are flushed whenever the count passes 10000 after a
		// block: at 10,500 they flush and the count restarts at 0, as does the progress text.
		if (BMUI.m_cleaningMode && count > 10000) {
		    count = 0;
		    DiskEventStorage.getActiveStorage().flush();
		    DiskEventStorage.getClosedStorage().flush();
		}
	    }
	    res = is.readUTF();
	    // zip compressed

	    DiskEventStorage.getActiveStorage().flush();
	    DiskEventStorage.getClosedStorage().flush();
	}

	else if (command.equals("GETUPDATEDELETED")) {
	    os.writeUTF(command);
	    int processed = 0;
	    // Each entry is a 36-character id, optionally followed by a state character; without one
	    // the state stays 'A'. An entry shorter than 36 characters throws in substring, is logged
	    // and skipped, yet still counts as an update.
	    while (is.readBoolean()) {
		String s = is.readUTF();
		try {
		    String id = s.substring(0, 36);
		    char state = 'A';
		    try {
			state = s.charAt(36);
		    } catch (Throwable e) {
		    }
		    if (BMUI.m_cleaningMode) {
			// In cleaning mode the id is also recorded as closed on disk.
			DiskEventStorage.addClosed(id);
		    }
		    m_eventStorage.removeID(id, state);
		    processed++;
		} catch (Throwable e) {
		    RTLogger.print(5, e.getMessage() + "");
		}
		isUpdated = true;
	    }
	    res = is.readUTF();
	    if (processed > 1) {
		RTLogger.print(4, "closed indications " + processed);
	    }
	}

	else if (command.equals("GETUPDATEUPDATED_EXT")) {
	    os.writeUTF("GETUPDATEUPDATED_EXT");
	    while (is.readBoolean()) {
		SEventFwd e = new SEventFwd();

		e.readSv2(is);

		isUpdated = true;
		// Errors from updateEvent are swallowed so one bad record does not stop the read loop and
		// leave the stream half read.
		try {
		    if (!BMUI.m_cleaningMode) {
			m_eventStorage.updateEvent(e);
		    }
		} catch (Throwable e1) {
		}
		;
	    }
	    res = is.readUTF();
	}

	else if (command.equals("GETACKNMESSAGES_EXT")
		|| command.equals("GETACKNMESSAGES_EXT_ZIP") && !m_isEXTZIP) {
	    os.writeUTF("GETACKNMESSAGES_EXT");
	    is.readInt();
	    while (is.readBoolean()) {
		isUpdated = true;
		SEventFwd e = new SEventFwd();

		e.readSv2(is);

		m_eventStorage.addAcknowledged(e);
	    }
	    res = is.readUTF();
	}

	else if (command.equals("GETACKNMESSAGES_EXT_ZIP")) {
	    os.writeUTF("GETACKNMESSAGES_EXT_ZIP");

	    int blockSize = -1;
	    byte[] block;
	    ByteArrayInputStream bis;
	    SDataInputStream byteIS;

	    int count = 0;
	    while ((blockSize = is.readInt()) > 0) {

		if (blockSize > 50000000) {
		    throw new IOException("transport notok " + blockSize);
		}

		block = new byte[blockSize];
		is.readFully(block);

		bis = new ByteArrayInputStream(block);
		byteIS = new SDataInputStream(bis);

		while (byteIS.readBoolean()) {
		    isUpdated = true;
		    SEventFwd e = new SEventFwd();
		    e.readSv2(byteIS);
		    if (!BMUI.m_cleaningMode) {
			m_eventStorage.addAcknowledgedInitial(e);
		    } else {
			DiskEventStorage.getClosedStorage().addEvents(e);
		    }
		    count++;
		}
		// In cleaning mode closed storage is flushed after each block rather than every 10000
		// records.
		if (BMUI.m_cleaningMode) {
		    DiskEventStorage.getClosedStorage().flush();
		}
		startProgressBar("Loading closed indications ... (" + count
			+ ")");
	    }
	    res = is.readUTF();
	    // zip compressed
	}

	else if (command.equals("GETARCHIVED")) {
	    os.writeUTF(command);
	    // Any failure is rethrown as an IOException naming the command, so the caller reconnects.
	    try {
		while (is.readBoolean()) {
		    String id = is.readUTF();
		    if (BMUI.m_cleaningMode) {
			DiskEventStorage.addArchived(id);
		    }
		    m_eventStorage.removeClosedID(id);
		    isUpdated = true;
		}
		res = is.readUTF();
	    } catch (Throwable e) {
		throw new IOException("Failed " + command, e);
	    }
	    ;
	}

	// A failed status is only logged; the records already read stay in storage.
	if (!"T".equals(res)) {
	    RTLogger.print(3, "Failed " + command);
	}

	return isUpdated;
    }

    /**
     * Same wire protocol as requestServer, but fills m_eventStorageOutage and has no cleaning-mode
     * disk path. Unknown commands send nothing and are logged as failed.
     */
    protected boolean requestServerOutages(String command,
	    SDataOutputStream os, SDataInputStream is) throws IOException {
	String res = "F";
	boolean isUpdated = false;
	if (command.equals("GETUPDATENEW_EXT_O")) {
	    os.writeUTF(command);
	    is.readInt(); // size
	    while (is.readBoolean()) {
		SEventFwd e = new SEventFwd();

		e.readSv2(is);

		if (e.getState() == '-') { // active
		    m_eventStorageOutage.addEvent(e);
		} else {
		    m_eventStorageOutage.addAcknowledged(e);
		}
		isUpdated = true;
	    }
	    res = is.readUTF();
	}

	else if (command.equals("GETACTIVEMESSAGES_EXT_ZIP_O")) {
	    RTLogger.print(5, command);
	    os.writeUTF(command);

	    int blockSize = -1;
	    byte[] block;
	    ByteArrayInputStream bis;
	    SDataInputStream byteIS;

	    int count = 0;
	    while ((blockSize = is.readInt()) > 0) {

		if (blockSize > 50000000) {
		    throw new IOException("transport notok " + blockSize);
		}

		block = new byte[blockSize];
		is.readFully(block);
		bis = new ByteArrayInputStream(block);
		byteIS = new SDataInputStream(bis);
		while (byteIS.readBoolean()) {
		    isUpdated = true;
		    SEventFwd e = new SEventFwd();

		    e.readSv2(byteIS);

		    count++;
		    if (e.getState() == '-') { // active
			m_eventStorageOutage.addEvent(e);
		    } else {
			m_eventStorageOutage.addAcknowledgedInitial(e);
		    }
		}
		startProgressBar("Loading active maintenance indications ... ("
			+ count + ")");
	    }
	    res = is.readUTF();
	    // zip compressed
	}

	else if (command.equals("GETUPDATEDELETED_O")) {
	    os.writeUTF(command);
	    int processed = 0;
	    while (is.readBoolean()) {
		String s = is.readUTF();
		try {
		    String id = s.substring(0, 36);
		    char state = 'A';
		    try {
			state = s.charAt(36);
		    } catch (Throwable e) {
		    }
		    m_eventStorageOutage.removeID(id, state);
		    processed++;
		} catch (Throwable e) {
		    RTLogger.print(5, e.getMessage() + "");
		}
		isUpdated = true;
	    }
	    res = is.readUTF();
	    // The level check skips building the message when logging at level 4 is off.
	    if (processed > 1 && RTLogger.getCurrentLevel() >= 4) {
		RTLogger.print(4, "closed indications " + processed);
	    }
	}

	else if (command.equals("GETUPDATEUPDATED_EXT_O")) {
	    os.writeUTF(command);
	    while (is.readBoolean()) {
		SEventFwd e = new SEventFwd();

		e.readSv2(is);

		isUpdated = true;
		m_eventStorageOutage.updateEvent(e);
	    }
	    res = is.readUTF();
	}

	else if (command.equals("GETACKNMESSAGES_EXT_ZIP_O")) {
	    os.writeUTF(command);

	    int blockSize = -1;
	    byte[] block;
	    ByteArrayInputStream bis;
	    SDataInputStream byteIS;

	    int count = 0;
	    while ((blockSize = is.readInt()) > 0) {

		if (blockSize > 50000000) {
		    throw new IOException("transport notok " + blockSize);
		}

		block = new byte[blockSize];
		is.readFully(block);

		bis = new ByteArrayInputStream(block);
		byteIS = new SDataInputStream(bis);

		while (byteIS.readBoolean()) {
		    isUpdated = true;
		    SEventFwd e = new SEventFwd();
		    e.readSv2(byteIS);
		    m_eventStorageOutage.addAcknowledgedInitial(e);
		    count++;
		}
		startProgressBar("Loading closed maintenance indications ... ("
			+ count + ")");
	    }
	    res = is.readUTF();
	    // zip compressed
	}

	else if (command.equals("GETARCHIVED_O")) {
	    os.writeUTF(command);
	    try {
		while (is.readBoolean()) {
		    String id = is.readUTF();
		    m_eventStorageOutage.removeClosedID(id);
		    isUpdated = true;
		}
		res = is.readUTF();
	    } catch (Throwable e) {
		throw new IOException("Failed " + command, e);
	    }
	    ;
	}

	if (!res.equals("T")) {
	    RTLogger.print(3, "Failed " + command);
	}

	return isUpdated;
    }

    /**
     * Reads the pending list: a count, then for each entry a command, an action (empty becomes
     * null) and a counted list of parameters. Repeats of a parameterless command are dropped,
     * keeping the first. The list is dispatched after it has been read completely; a read error
     * logs the index reached and throws IOException.
     */
    private void askForPending(SDataOutputStream os, SDataInputStream is)
	    throws IOException {
	String res = "F";
	os.writeUTF("GETPENDING");
	Object[] cmdArr = null;
	ArrayList<String> distinct = new ArrayList<String>();
	ArrayList<Object[]> cmdList = new ArrayList<Object[]>();
	int size = is.readInt(); // alle Elemente
	if (size > 10) {
	    RTLogger.print(4, "pending " + size + " actions");
	}
	String commandToProcess = null;
	int i = 0;

	// fill tmp action list
	try {
	    for (; i < size; i++) {
		commandToProcess = is.readUTF(); // 1. Syntaxelement
		String actionToProcess = is.readUTF(); // 2. Parameter
		if (actionToProcess.length() == 0) {
		    actionToProcess = null;
		}

		String[] arr = null; // ggfs. weitere Parameter
		int paramSize = is.readInt();
		if (paramSize > 0) {
		    arr = new String[paramSize];
		    for (int j = 0; j < paramSize; j++) {
			arr[j] = is.readUTF();
		    }
		}

		// Each entry is stored as {command, action or null, parameters or null}; later code casts
		// the elements back by position.
		cmdArr = new Object[] { commandToProcess, actionToProcess, arr };

		// "GETxxxxxxx" ohne Parameter => einmalig ausführen
		//
		if (commandToProcess != null && actionToProcess == null
			&& arr == null) {
		    // Example: GETPOLICIES, GETPOLICIES, GETACTIONS with no action or parameters gives a
		    // list of one GETPOLICIES and one GETACTIONS.
		    if (distinct.contains(commandToProcess)) {
			// nur das erste ist im Stack
			continue;
		    }
		    // merken, welches Kommand drin steht
		    distinct.add(commandToProcess);
		}
		cmdList.add(cmdArr);

		// Spezialbehandlung
		if ("FORCE_EXIT".equals(commandToProcess)) {
		    String user = actionToProcess;
		    // FORCE_EXIT acts during reading, and only when the named user differs from the
		    // current user; forceExit ends with System.exit, so it never returns.
		    if (!Repository.m_user.equals(user)) {
			forceExit(user);
		    }
		}
	    }
	    // The status string comes only after all entries have been read.
	    res = is.readUTF();
	    if (!res.equals("T")) {
		RTLogger.print(3, "Failed GETPENDING");
	    }
	} catch (Throwable e) {
	    RTLogger.print(3, "Pending failed on number: " + i
		    + " lastSuccessCmd:" + commandToProcess);
	    throw new IOException("Failed GETPENDING", e);
	}

	if (cmdList.size() > 5) {
	    RTLogger.print(5, "distinct pending actions" + cmdList.size());
	}

	// pending actions verarbeiten
	for (i = 0; i < cmdList.size(); i++) {
	    Object[] arr = cmdList.get(i);
	    String cmdToProcess = (String) arr[0];
	    RTLogger.print(5, "Processing pending cmd : " + cmdToProcess);

	    // REFRESH_ACKNMESSAGES is only handled for old servers
	    if (m_isOldServer != true
		    && cmdToProcess.equals("REFRESH_ACKNMESSAGES")) {
		continue;
	    }

	    int delay = 0;
	    String actionToProcess = (String) arr[1];
	    // Agent cards need to be send one by one...
	    if ("GETAGENTCARDS".equals(cmdToProcess)) {
		// full refresh ...
		if (actionToProcess == null) {
		    // skip if one already waiting
		    ScGetAgentCards ssc = new ScGetAgentCards(
			    Repository.getInstance(), AgentCard.class);
		    if (Repository.getJobManager().isScheduledOrDelayedOrRunning(
			    ssc)) {
			// skip cmd
			RTLogger.print(5, "GAC skipped 1" + "");
			continue;
		    } else {
			// schedule new refresh...
			// honor min refresh time ...
			long diffWithLastGAC = System.currentTimeMillis()
				- m_lastGetAgentCardsCommand;
			if (diffWithLastGAC < (BMUI.m_minRefreshTime * 1000)) {
			    delay = (int) ((BMUI.m_minRefreshTime * 1000) - diffWithLastGAC);
			} else
			    m_lastGetAgentCardsCommand = System
				    .currentTimeMillis();
			RTLogger.print(5, "GAC will be scheduled " + delay);
			ssc.addCmdPostProcess(Repository.getInstance());
			Repository.getJobManager().schedule(ssc, delay);

			continue;
		    }
		} else
		    cmdToProcess = "GETAGENTCARD_SINGLE";
	    }
	    // SHOW_MESSAGE and GET_ANYUPDATE are handled locally. Any other command is offered to the
	    // command router first and becomes a ServerClient job only if no listener handles it;
	    // GET_ALL_ASSIGNMENTS is delayed by 5000.
	    if ("SHOW_MESSAGE".equals(cmdToProcess)) {
		showMessage(arr, actionToProcess);
	    } else if ("GET_ANYUPDATE".equals(cmdToProcess)) {
		Repository.scheduleAnyUpdate();
	    } else if (!Repository.getInstance().getCmdRouter()
		    .informCmdListeners(cmdToProcess, actionToProcess)) {

		if ("GET_ALL_ASSIGNMENTS".equals(cmdToProcess)) {
		    delay = 5000;
		}

		ServerClient sc = new ServerClient(
			cmdToProcess,
			/* actionToProcess is the command-parameter */actionToProcess,
			(String[]) arr[2]);

		Repository.getJobManager().schedule(sc, delay);
	    }
	}
    }

    /**
     * Messages sent by the current user are ignored. The others open a non-blocking dialog through
     * a UI job, since this method runs on the polling thread.
     */
    private void showMessage(Object[] arr, String actionToProcess) {
	// Nachricht an alle User außer den sendenden
	final String user = actionToProcess;
	if (Repository.m_user.equals(user)) {
	    return;
	}
	final String[] msgs = (String[]) arr[2];
	UIJob job = new UIJob("Message " + System.currentTimeMillis()) {
	    @Override
	    public IStatus runInUIThread(IProgressMonitor monitor) {
		Map<String, String> vars = new HashMap<>();
		StringBuffer sb = new StringBuffer();
		for (int k = 0; k < msgs.length; k++) {
		    // An entry containing SEPARATOR is split into a key and value for vars and left out of
		    // the text: "kSEPARATORv" maps k to v. Other entries form the text, joined by CRLF, so
		    // ["a","b"] shows as "a\r\nb".
		    if (msgs[k].contains("SEPARATOR")) {
			try {
			    String[] pa = msgs[k]
				    .split("\\QSEPARATOR\\E");
			    vars.put(pa[0], pa[1]);
			} catch (Throwable e) {
			}
		    } else {
			sb.append(msgs[k]);
			if (k < msgs.length - 1) {
			    sb.append("\r\n");
			}
		    }
		}

		SendMessageDialog smd = new SendMessageDialog(user,
			sb.toString());
		smd.setBlockOnOpen(false);
		smd.open();

		return Status.OK_STATUS;
	    }
	};
	Repository.getUIJobManager().schedule(job);
    }

    /**
     * Runs on the polling thread. It marks offline, schedules a UI countdown of 5 one-second steps
     * that closes the workbench, then sleeps 15 s and calls System.exit(0) whether or not the
     * workbench closed.
     */
    private void forceExit(final String user) {

	isONLINE.set(false);

	UIJob ui = new UIJob("ForceExit") {
	    @Override
	    public IStatus runInUIThread(IProgressMonitor monitor) {
		try {
		    RTLogger.print(1, "GUI will exit now! Exit forced by user: "
			    + user);
		    ProgressDialog pd = new ProgressDialog(
			    "GUI will exit now!", "Exit forced by user: "
				    + user, 0, 5);
		    pd.setBlockOnOpen(false);
		    pd.open();
		    // 5 seconds countdown
		    for (int i = 1; i < 6; i++) {
			try {
			    GuiClient.sleep(1000);
			} catch (Throwable e) {
			}
			pd.setProgress("Exit forced by user: " + user, i);
		    }

		    try {
			PlatformUI.getWorkbench().close();
		    } catch (Throwable e) {
		    }
		} catch (Throwable e) {
		    e.printStackTrace();
		}
		return Status.OK_STATUS;
	    }
	};

	Repository.getUIJobManager().schedule(ui);

	try {
	    sleep(15000);
	} catch (Throwable e1) {
	}
	// force exit after 15 sec of safe exit
	System.exit(0);
    }

    /**
     * Loops until m_uiRunning is cleared. Each cycle's error is logged, and after every cycle the
     * status light is set off, the progress bar is stopped and the thread sleeps m_delayGuiClient.
     * The finally block signals stopClient that the thread is done.
     */
    public void run() {
	try {
	    while (m_uiRunning) {
		try {
		    // load data from server
		    performGetActiveMessages();
		} catch (Throwable e) {
		    RTLogger.print(1, "client error ", e);
		} finally {
		    setStatus(false);
		    stopProgressBar();
		    try {
			sleep(BMUI.m_delayGuiClient);
		    } catch (Throwable e) {
		    }
		}
	    }
	} finally {
	    m_stopped = true;
	}
    }

    /**
     * Status text goes through a UI job because this runs on the polling thread; scheduling
     * failures are ignored.
     */
    private void setMessage(final String message, final boolean isERROR) {
	try {
	    StatusJob statusJob = new StatusJob("StatusUpdate");
	    statusJob.m_message = message;
	    statusJob.m_isERROR = isERROR;
	    UIJobManager.getInstance().schedule(statusJob);
	} catch (Throwable e) {
	}
    }

    private void setStatus(final boolean isGreen) {
	try {
	    UIJobManager.getInstance().schedule(new StatusJob1("STLIGHT", isGreen));
	} catch (Throwable e) {
	}
    }

    /**
     * Shown only when the status-bar progress is enabled and cleaning mode is off; the job name
     * carries the current time in seconds.
     */
    private void startProgressBar(final String message) {
	if (BMUI.m_LoadIndiStatusBarShow && !BMUI.m_cleaningMode) {
	    ProgressBarJob pbJob = new ProgressBarJob(
		    "PBUpdateStart-" + System.currentTimeMillis() / 1000,
		    message);
	    UIJobManager.getInstance().schedule(pbJob);
	}
    }

    private void stopProgressBar() {
	if (BMUI.m_LoadIndiStatusBarShow && !BMUI.m_cleaningMode) {
	    ProgressBarJob pbJob = new ProgressBarJob("PBUpdateStop");
	    UIJobManager.getInstance().schedule(pbJob);
	}
    }

    /**
     * Schedules a UI job that reapplies user rights after a reconnect. It snapshots the old
     * rights, reloads the role and then goes through each area. At a current right of at most 1
     * the area's views are closed; otherwise its data is fetched again and, where the old right
     * was above 1, open tabs, editors or views are closed too.
     */
    private void refreshData() {
	UIJob ui = new UIJob("RefreshData") {
	    @Override
	    public IStatus runInUIThread(IProgressMonitor monitor) {
		// Each key stores a right read before the reload and is read back further down next to the
		// same right, giving the old value for that area.
		Map<Integer, Integer> userRightsBackup = new HashMap<Integer, Integer>();
		userRightsBackup.put(1000, Repository.getInstance().getRights(UserRight.RIGHT_INDICATION));
		userRightsBackup.put(2016, Repository.getInstance().getRights(UserRight.RIGHT_MAINTENANCE_INDICATIONS));
		userRightsBackup.put(1002, Repository.getInstance().getRights(UserRight.RIGHT_NODES));
		userRightsBackup.put(1001, Repository.getInstance().getRights(UserRight.RIGHT_POLICIES));
		userRightsBackup.put(1008, Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS));
		userRightsBackup.put(1006, Repository.getInstance().getRights(UserRight.RIGHT_BINARIES));
		userRightsBackup.put(1007, Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS));
		userRightsBackup.put(1004, Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT));
		userRightsBackup.put(1009, Repository.getInstance().getRights(UserRight.RIGHT_SERVERFILTERS));
		userRightsBackup.put(2003, Repository.getInstance().getRights(UserRight.RIGHT_SERVERJOBS));
		userRightsBackup.put(2004, Repository.getInstance().getRights(UserRight.RIGHT_SERVERCONFIG));
		userRightsBackup.put(2010, Repository.getInstance().getRights(UserRight.RIGHT_OUTAGE_POLICIES));
		userRightsBackup.put(2011, Repository.getInstance().getRights(UserRight.RIGHT_AGENTOUTAGES));
		userRightsBackup.put(2012, Repository.getInstance().getRights(UserRight.RIGHT_MODIFYPOLICIES));
		userRightsBackup.put(2014, Repository.getInstance().getRights(UserRight.RIGHT_NOTIFICATION_INTERFACES));
		userRightsBackup.put(
			ServiceDashBoardProvider.VIEW_ID,
			Repository.getInstance().getRights(
				ServiceDashBoardProvider.VIEW_ID));
		userRightsBackup.put(
			DashBoardServicesView.VIEW_ID,
			Repository.getInstance().getRights(UserRight.RIGHT_INDICATION));
		userRightsBackup.put(1010, Repository.getInstance().getRights(UserRight.RIGHT_SERVICETREE));
		userRightsBackup.put(1003, Repository.getInstance().getRights(UserRight.RIGHT_PERFVIEW));

		{
		    // Reload user rights from server
		    try {
			// The new rights must be loaded before any comparison below; a ConnectionException
			// leaves the old rights in place and the job goes on.
			Repository.getInstance().fetchUserRole();
		    } catch (ConnectionException e) {
		    }

		    ApplicationWorkbenchWindowAdvisor.m_instance
			    .postWindowOpen();

		    IWorkbenchWindow[] arr = Activator.getDefault()
			    .getWorkbench().getWorkbenchWindows();

		    // Indicationen & DashBoardView2
		    int oldRights = userRightsBackup.get(1000);
		    int currentRights = Repository.getInstance().getRights(UserRight.RIGHT_INDICATION);
		    // The secondary message view (id MsgView2) is hidden first, then the main message view
		    // and the dashboard are closed.
		    if (currentRights <= 1) {
			try {
			    try {
				IWorkbenchPage wp = MessagesView.getInstance()
					.getSite()
					.getPage();
				IViewReference wpv = wp
					.findViewReference(
						"com.britevio.boom.gui.views.msgview",
						"MsgView2");
				MessagesView.getInstance().getSite().getPage()
					.hideView(wpv);
			    } catch (Throwable e) {
			    }
			    closeView(
				    arr,
				    MessagesView.getInstance(),
				    "com.britevio.boom.gui.views.msgview");
			} catch (Throwable e) {
			}
			try {
			    closeView(
				    arr,
				    DashBoardView2.getInstance(),
				    "com.britevio.boom.gui.views.dashboardview2");
			} catch (Throwable e) {
			}
		    }

		    // OutageView
		    oldRights = userRightsBackup.get(2016);
		    currentRights = Repository.getInstance().getRights(UserRight.RIGHT_MAINTENANCE_INDICATIONS);
		    if (currentRights <= 1) {
			try {
			    closeView(
				    arr,
				    MaintenanceView.getInstance(),
				    "com.britevio.boom.gui.views.MaintenanceView");
			} catch (Throwable e) {
			}
		    }

		    // AgentKarten
		    oldRights = userRightsBackup.get(1002);
		    currentRights = Repository.getInstance().getRights(UserRight.RIGHT_NODES);
		    if (currentRights <= 1) {
			try {
			    closeView(
				    arr,
				    AgentCardView.getInstance(),
				    "com.britevio.boom.gui.views.agentcardview");
			} catch (Throwable e) {
			}
			try {
			    closeView(
				    arr,
				    NodeListView.getInstance(),
				    "com.britevio.boom.gui.views.nodelistview");
			} catch (Throwable e) {
			}
		    } else if (oldRights <= 1) {
			processCommand("GETAGENTCARDS", true);
		    } else {
			processCommand("GETAGENTCARDS", true);
			try {
			    AgentCardView.getInstance().closeOpenTabs("CLOSE_ALL");
			} catch (Throwable e) {
			}
		    }

		    // Policies
		    oldRights = userRightsBackup.get(1001);
		    currentRights = Repository.getInstance().getRights(UserRight.RIGHT_POLICIES);
		    if (currentRights <= 1) {
			try {
			    closeView(
				    arr,
				    PolicyView.getInstance(),
				    "com.britevio.boom.gui.views.policyview");
			} catch (Throwable e) {
			}
			try {
			    closeView(
				    arr,
				    PolicyListView.getInstance(),
				    "com.britevio.boom.gui.views.policylistview");
			} catch (Throwable e) {
			}
		    } else if (oldRights <= 1) {
			processCommand("GETPOLICIES", true);
		    } else {
			processCommand("GETPOLICIES", true);
			try {
			    PolicyView.getInstance().closeOpenTabs();
			} catch (Throwable e) {
			}
		    }

		    // Assignments & Zuordnungsübersicht
		    oldRights = userRightsBackup.get(1008);
		    currentRights = Repository.getInstance().getRights(UserRight.RIGHT_ASSIGNMENTS);
		    if (currentRights <= 1) {
			try {
			    closeView(
				    arr,
				    AssignmentListView.getInstance(),
				    "com.britevio.boom.gui.views.assignmentlistview");
			} catch (Throwable e) {
			}
			try {
			    closeView(
				    arr,
				    AssignmentsSummaryView.getInstance(),
				    "com.britevio.boom.gui.views.assignmentssummaryview");
			} catch (Throwable e) {
			}
		    } else if (oldRights <= 1) {
			processCommand("GETASSIGNMENTS", true);
		    } else {
			processCommand("GETASSIGNMENTS", true);
		    }

		    // Aktionen
		    oldRights = userRightsBackup.get(1007);
		    currentRights = Repository.getInstance().getRights(UserRight.RIGHT_ACTIONS);
		    if (currentRights <= 1) {
			try {
			    closeView(
				    arr,
				    ActionsListView.getInstance(),
				    "com.britevio.boom.gui.views.actlistview");
			} catch (Throwable e) {
			}
			try {
			    closeView(
				    arr,
				    ActionView.getInstance(),
				    "com.britevio.boom.gui.views.actionview");
			} catch (Throwable e) {
			}
		    } else if (oldRights <= 1) {
			processCommand("GETACTIONS", true);
		    } else {
			processCommand("GETACTIONS", true);
			try {
			    closeView(
				    arr,
				    ActionView.getInstance(),
				    "com.britevio.boom.gui.views.actionview");
			} catch (Throwable e) {
			}
		    }

		    // Hilfeanforderungen

		    processCommand("GET_HELPS", true);

		    // ServerFilter
		    oldRights = userRightsBackup.get(1009);
		    currentRights = Repository.getInstance().getRights(UserRight.RIGHT_SERVERFILTERS);
		    if (currentRights <= 1) {
			try {
			    closeView(
				    arr,
				    ServerFilterView.getInstance(),
				    "com.britevio.boom.gui.views.serverfilterview");
			} catch (Throwable e) {
			}
		    } else if (oldRights <= 1) {
			processCommand("GET_FORWARD_FILTERS", false);
			processCommand("GET_FORWARD_POLICIES", true);
		    } else {
			processCommand("GET_FORWARD_FILTERS", false);
			processCommand("GET_FORWARD_POLICIES", true);
			try {
			    closeView(
				    arr,
				    ServerFilterView.getInstance(),
				    "com.britevio.boom.gui.views.serverfilterview");
			} catch (Throwable e) {
			}
		    }

		    // Binaries
		    oldRights = userRightsBackup.get(1006);
		    currentRights = Repository.getInstance().getRights(UserRight.RIGHT_BINARIES);
		    if (currentRights <= 1) {
			try {
			    closeView(
				    arr,
				    BinariesListView.getInstance(),
				    "com.britevio.boom.gui.views.binlistview");
			} catch (Throwable e) {
			}
		    } else if (oldRights <= 1) {
			BinariesListView.getInstance().refreshTree(true);
		    } else {
			BinariesListView.getInstance().refreshTree(true);
			try {
			    IEditorReference[] editors = BinariesListView
				    .getInstance().getSite()
				    .getPage()
				    .getEditorReferences();
			    PlatformUI.getWorkbench()
				    .getActiveWorkbenchWindow()
				    .getActivePage().closeEditors(
					    editors,
					    false);
			} catch (Throwable e) {
			}
		    }

		    // Node Groups
		    oldRights = userRightsBackup.get(1010);
		    currentRights = Repository.getInstance().getRights(UserRight.RIGHT_SERVICETREE);
		    if (currentRights <= 1) {
			try {
			    closeView(
				    arr,
				    NodeGroupsView.getInstance(),
				    "com.britevio.boom.gui.graph.nodegroupsview");
			} catch (Throwable e) {
			}
		    } else if (oldRights > 1)
			try {
			    closeView(
				    arr,
				    NodeGroupsView.getInstance(),
				    "com.britevio.boom.gui.graph.nodegroupsview");
			} catch (Throwable e) {
			}

		    // ServiceDashBoardView
		    oldRights = userRightsBackup
			    .get(DashBoardServicesView.VIEW_ID);
		    currentRights = Repository.getInstance()
			    .getRights(
				    DashBoardServicesView.VIEW_ID);
		    if (currentRights <= 1) {
			try {
			    closeView(
				    arr,
				    DashBoardServicesView.getInstance(),
				    "com.britevio.boom.gui.views.dashboardcustomerview");
			} catch (Throwable e) {
			}
		    } else if (oldRights > 1)
			try {
			    closeView(
				    arr,
				    DashBoardServicesView.getInstance(),
				    "com.britevio.boom.gui.views.dashboardcustomerview");
			} catch (Throwable e) {
			}

		    // PerfView
		    oldRights = userRightsBackup.get(1003);
		    currentRights = Repository.getInstance().getRights(UserRight.RIGHT_PERFVIEW);
		    if (currentRights <= 1) {
			try {
			    closeView(
				    arr,
				    PerfView.getInstance(),
				    "com.britevio.boom.gui.views.perfview");
			} catch (Throwable e) {
			}
		    } else if (oldRights > 1)
			try {
			    closeView(
				    arr,
				    PerfView.getInstance(),
				    "com.britevio.boom.gui.views.perfview");
			} catch (Throwable e) {
			}

		    // Users
		    oldRights = userRightsBackup.get(1004);
		    currentRights = Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT);
		    if (currentRights <= 1) {
			try {
			    closeView(
				    arr,
				    UserManagementView.getInstance(),
				    "com.britevio.boom.authentication.usermanagementview");
			} catch (Throwable e) {
			}
		    } else if (oldRights <= 1) {
			processCommand("GET_USERS", true);
		    } else {
			processCommand("GET_USERS", true);
			try {
			    closeView(
				    arr,
				    UserManagementView.getInstance(),
				    "com.britevio.boom.authentication.usermanagementview");
			} catch (Throwable e) {
			}
		    }

		    // ServerJobs
		    oldRights = userRightsBackup.get(2003);
		    currentRights = Repository.getInstance().getRights(UserRight.RIGHT_SERVERJOBS);
		    if (currentRights <= 1) {
			try {
			    closeView(
				    arr,
				    ServerJobsView.getInstance(),
				    "com.britevio.boom.gui.views.serverjobsview");
			} catch (Throwable e) {
			}
		    } else if (oldRights > 1)
			try {
			    closeView(
				    arr,
				    ServerJobsView.getInstance(),
				    "com.britevio.boom.gui.views.serverjobsview");
			} catch (Throwable e) {
			}

		    // ServerConfig
		    oldRights = userRightsBackup.get(2004);
		    currentRights = Repository.getInstance().getRights(UserRight.RIGHT_SERVERCONFIG);
		    if (currentRights <= 1) {
			try {
			    // No view instance is passed here, so closing rests on the lookup by view ID.
			    closeView(arr, null,
				    "com.britevio.boom.gui.views.configurationview");
			} catch (Throwable e) {
			}
		    } else if (oldRights > 1)
			try {
			    closeView(arr, null,
				    "com.britevio.boom.gui.views.configurationview");
			} catch (Throwable e) {
			}

		    // CurativeMaintenanceView
		    oldRights = userRightsBackup.get(2010);
		    currentRights = Repository.getInstance().getRights(UserRight.RIGHT_OUTAGE_POLICIES);
		    if (currentRights <= 1) {
			try {
			    closeView(
				    arr,
				    null,
				    "com.britevio.boom.gui.views.agentScheduledMaintenanceView");
			} catch (Throwable e) {
			}
		    } else if (oldRights > 1)
			try {
			    closeView(
				    arr,
				    null,
				    "com.britevio.boom.gui.views.agentScheduledMaintenanceView");
			} catch (Throwable e) {
			}

		    // AdHocMaintenanceView
		    oldRights = userRightsBackup.get(2011);
		    currentRights = Repository.getInstance().getRights(UserRight.RIGHT_AGENTOUTAGES);
		    if (currentRights <= 1) {
			try {
			    closeView(
				    arr,
				    null,
				    "com.britevio.boom.gui.views.agentAdHocMaintenanceView");
			} catch (Throwable e) {
			}
		    } else if (oldRights > 1)
			try {
			    closeView(
				    arr,
				    null,
				    "com.britevio.boom.gui.views.agentAdHocMaintenanceView");
			} catch (Throwable e) {
			}

		    // ServerPoliciesView
		    oldRights = userRightsBackup.get(2012);
		    currentRights = Repository.getInstance().getRights(UserRight.RIGHT_MODIFYPOLICIES);
		    if (currentRights <= 1) {
			try {
			    closeView(arr, null,
				    "com.britevio.boom.gui.views.serverPolicyView");
			} catch (Throwable e) {
			}
		    } else if (oldRights > 1)
			try {
			    closeView(arr, null,
				    "com.britevio.boom.gui.views.serverPolicyView");
			} catch (Throwable e) {
			}

		    // ServerNotifyConfigurationView
		    oldRights = userRightsBackup.get(2014);
		    currentRights = Repository.getInstance().getRights(UserRight.RIGHT_NOTIFICATION_INTERFACES);
		    if (currentRights <= 1) {
			try {
			    closeView(arr, null,
				    "com.britevio.boom.gui.notify.NotificationView");
			} catch (Throwable e) {
			}
		    } else if (oldRights > 1)
			try {
			    closeView(arr, null,
				    "com.britevio.boom.gui.notify.NotificationView");
			} catch (Throwable e) {
			}

		    // Benutzerattribute
		    ScGetUserAttributes scgua = new ScGetUserAttributes(
			    Repository.getInstance());
		    scgua.addCmdPostProcess(Repository.getInstance());
		    scgua.start();

		    Repository.getInstance().requestServerTime();
		    ApplicationActionBarAdvisor.refreshCoolBar();
		    ApplicationActionBarAdvisor.showHotSpotAction
			    .setEnabled(true);
		}
		return null;
	    }

	    // Tries every page of every window, hiding first by part and then by the reference found
	    // for ID. Each hide has its own try, so a missing view or a null part does not stop the
	    // other attempt or the later pages.
	    private void closeView(IWorkbenchWindow[] arr, IViewPart view,
		    String ID) {
		if (arr == null) {
		    return;
		}

		for (int i = 0; i < arr.length; i++) {
		    IWorkbenchPage[] arrP = arr[i].getPages();

		    if (arrP != null)
			for (int j = 0; j < arrP.length; j++) {
			    try {
				arrP[j].hideView(view);
			    } catch (Throwable e) {
			    }
			    try {
				arrP[j].hideView(arrP[j].findViewReference(ID));
			    } catch (Throwable e) {
			    }
			}
		}
	    }
	};

	Repository.getUIJobManager().schedule(ui);
    }

    /**
     * Schedules a ServerClient job for the command with no action and no parameters, without
     * delay.
     */
    private void processCommand(String commandToProcess,
	    boolean processRepository) {
	ServerClient sc = new ServerClient(commandToProcess, (String) null,
		(String[]) null);
	Repository.getJobManager().schedule(sc);
    }

    /**
     * With 0 stored, the next full agent-card refresh finds a gap far above BMUI.m_minRefreshTime
     * and is scheduled without delay.
     */
    public void resetLastRefreshTime() {
	m_lastGetAgentCardsCommand = 0;
    }

    /**
     * Clears the loop flag and closes the socket so a blocked read fails at once. It then waits in
     * 100 ms steps for run to finish before dropping the singleton. It must not be called from the
     * polling thread, whose run would never reach its finally while this waits.
     */
    public void stopClient() {
	m_uiRunning = false;
	try {
	    m_sock.close();
	} catch (Throwable t) {
	}

	while (!m_stopped) {
	    try {
		Thread.sleep(100);
	    } catch (Throwable t) {
	    }
	}
	m_client = null;
    }

    /**
     * Reflects the last state change made by a full load, a failure or forceExit.
     */
    public boolean isONLINE() {
	return isONLINE.get();
    }
}
