/*
 * Drains the agent engine's monitor, message, finished-alert and performance queues to the current
 * server on a schedule. onGetData connects through socketConnect, upgrades to TLS when configured,
 * writes a header, then sends a block from each non-empty queue through an SClient, repeating
 * while keep-connection-open is set. If writing the block after the agent ID fails,
 * processOldVersionProtocol sends the queues over one connection per queue instead. onStartRun may
 * run an external backup-interface start command when server pings are stale, and onStopRun runs
 * the stop command. isBuffering and isBkpIfaceStarted carry state between these callbacks.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.sa.ExecResult;
import com.britevio.sa.ExecUtils;
import com.britevio.sa.SchedulerTask;
import com.britevio.shared.Interval;
import com.britevio.shared.ServerInfo;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.SocketUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Task to send events to the server
 */
public class SendTask extends SchedulerTask {
	/**
	 * Monitor events buffer
	 */
	protected SendBuffer buffer = null;

	/**
	 * Client connection used for sending
	 */
	protected SClient client = null;

	/**
	 * Custom messages buffer
	 */
	protected MsgBuffer mbuffer = null;

	/**
	 * Finished alerts buffer
	 */
	protected SendBufferFA finishedAlertsBuffer = null;

	/**
	 * Performance data records buffer
	 */
	protected SendPerfBuffer perfBuffer = null;

	/**
	 * Agent engine
	 */
	protected AgentEngine ae;

	/**
	 * Indicates if the task is currently running
	 */
	protected boolean isRunning = false;

	/**
	 * Set when data is pending but could not go out (waiting for a ping, a failed connection, or a
	 * negative sent count). onStartRun requires it before it starts the backup interface. A
	 * completed pass clears it.
	 */
	protected boolean isBuffering = false;

	/**
	 * Backup interface
	 */
	protected boolean isBkpIfaceStarted = false;

	/**
	 * Constructor
	 */
	public SendTask() {
		// The default interval is 2. A failed send raises it to 10, and a completed send puts it
		// back to 2.
		super("sendTask__@@INTERNAL");
		this.setInterval(Interval.getSimpleInterval(2));
		// The queues are fetched once from the engine singleton, so producers such as
		// SendPerfToServer fill the same objects this task drains.
		ae = AgentEngine.getInstance();
		buffer = ae.getMonitorQueue();
		mbuffer = ae.getMessageQueue();
		finishedAlertsBuffer = ae.getFAQueue();
		perfBuffer = ae.getPerfQueue();
	}

	/**
	 * Sends the events to the server
	 */
	public boolean onGetData() {
		// Nothing is sent until the engine reports its PID stored. Every exit of this method
		// returns true.
		if (!AgentEngine.isPIDStored())
			return true;

		/*
		 * If we are waiting for the first ping response, we don't send
		 * anything.
		 */
		if (!isBkpIfaceStarted && (ae.m_hb != null) && ae.m_hb.isPingNecessary()) {
			/* Activate backup interface */
			if (buffer.size() > 0 || mbuffer.size() > 0) {
				// Pending monitor or message data is marked as buffered so that onStartRun can
				// bring up the backup interface. Once that interface is started, this ping wait is
				// skipped.
				isBuffering = true;
			}
			return true;
		}

		// Declared outside the try so the finally block can close the socket and log the count of
		// the last pass.
		int sent = 0;
		Socket s = null;
		int protocolVersion = ae.getProtocolVersion();
		try {

			// A connection is opened only when some queue has data, the outage repository needs to
			// send, or keep-open is on. Otherwise the method only clears isBuffering.
			if (buffer.size() > 0 || mbuffer.size() > 0 || finishedAlertsBuffer.size() > 0
					|| perfBuffer.size() > 0 || ae.getAgentOutageRepository().needToSend()
					|| ae.getAgentProperties().getKeepConnectionOpen()) {

				if (ae.getAgentProperties().getKeepConnectionOpen())
					RTLogger.print(3, getName() + " reconnects");
				String localIP = null;
				SDataInputStream is = null;
				SDataOutputStream os = null;
				// Plain streams are built first. With TLS on, the upgraded socket replaces s, and
				// the streams are rebuilt on top of it.
				try {

					s = socketConnect();
					localIP = s.getLocalAddress().getHostAddress();
					is = new SDataInputStream(s.getInputStream());
					os = new SDataOutputStream(s.getOutputStream(), protocolVersion);
					if (ae.getAgentProperties().isTlsActivated()) {
						s = SocketFactory.upgradeToTLS(s);
						is = new SDataInputStream(s.getInputStream());
						os = new SDataOutputStream(s.getOutputStream(), protocolVersion);
					}
				} catch (Throwable e) {
					// With the backup interface started, the whole connect is retried once.
					// Otherwise the error reaches the outer catch, which sets the interval to 10.
					if (isBkpIfaceStarted)
						try {
							SocketUtils.closeSocket(s);
							s = socketConnect();
							localIP = s.getLocalAddress().getHostAddress();
							is = new SDataInputStream(s.getInputStream());
							os = new SDataOutputStream(s.getOutputStream(), protocolVersion);
							if (ae.getAgentProperties().isTlsActivated()) {
								s = SocketFactory.upgradeToTLS(s);
								is = new SDataInputStream(s.getInputStream());
								os = new SDataOutputStream(s.getOutputStream(), protocolVersion);
							}
						} catch (Throwable e1) {
							throw e1;
						}
					else {
						throw e;
					}
				}

				// Stays true until the finally block resets it.
				isRunning = true;

				/* Prepare data stream for sending */
				os.write(86);
				os.setVersion(protocolVersion);
				os.writeInt(protocolVersion);
				os.write(70);
				os.writeUTF(ae.getAgentID());

				// If this write fails, the socket is closed and the queues go out through
				// processOldVersionProtocol. The outer finally still runs, with sent at 0.
				try {
					os.write(123);
					os.write(86);
					os.writeInt(1);
				} catch (Throwable e) {
					try {
						s.close();
					} catch (Throwable e2) {
					}
					processOldVersionProtocol();
					return true;
				}
				
				// Idle handling: the first empty pass records the time. Later empty passes sleep
				// 10 ms until more than 2000 ms have passed, then write a request and block on
				// readUTF for a reply, restarting the timer. Any pass that sends something resets
				// the wait. For example, with keep-open on and empty queues, roughly 200 sleeps of
				// 10 ms pass before each request.
				AtomicBoolean isWaiting = new AtomicBoolean(false);
				long startWaiting = System.currentTimeMillis();
				do {
					// Reset on each pass, so the finally block sees only the last pass's count.
					sent = 0;

					/** QUEUED REPOSITORY CODE STARTS **/
					if (ae.getAgentOutageRepository().needToSend()) {
						// Outage-repository data goes out before any queue block, on the raw
						// streams rather than through SClient.
						ae.getAgentOutageRepository().send(os, is);
					}
					client = new SClient(s, is, os);

					/** QUEUED REPOSITORY CODE ENDS **/

					/* Send events */
					if (buffer.size() > 0) {
						// Assigned rather than added because this is the first block of the pass.
						// The message and finished-alert counts are added after it.
						sent = buffer.sendBlock(client);
					}
					if (mbuffer.size() > 0) {
						sent += mbuffer.sendBlock(client);
					}

					if (finishedAlertsBuffer.size() > 0) {
						sent += finishedAlertsBuffer.sendBlock(client);
					}

					if (perfBuffer.size() > 0) {
						perfBuffer.sendBlock(client);
					}
					
					if(sent == 0){
						if(isWaiting.compareAndSet(false, true)){
							startWaiting = System.currentTimeMillis();
						}else{
							if(System.currentTimeMillis() - startWaiting > 2000){
								os.write(79);
								os.writeUTF("P");
								os.writeInt(-1);
								is.readUTF();
								startWaiting = System.currentTimeMillis();
							}else{
								Thread.sleep(10);
							}
						}
					}else{
						isWaiting.set(false);
						startWaiting = System.currentTimeMillis();
					}
					
					// Reached only when the pass finished without an exception.
					isBuffering = false;
				} while (ae.getAgentProperties().getKeepConnectionOpen());

				// The closing byte is written after the loop ends, and the interval returns to 2.
				os.write(125);
				setInterval(Interval.getSimpleInterval(2));
				if (ae.getAgentProperties().getKeepConnectionOpen())
					RTLogger.print(3, getName() + " disconnects");
			}
			isBuffering = false;
		} catch (Throwable e) {
			/**
			 * We are not able to communicate with the server, wait for 10
			 * seconds.
			 */
			RTLogger.print(3, "Send events failed ", e);
			// The finally block still closes the socket and logs before this return takes effect.
			setInterval(Interval.getSimpleInterval(10));
			isBuffering = true;
			return true;
		} finally {
			SocketUtils.closeSocket(s);

			// Counts only the monitor and message queues. For example, sent 3 with an old main
			// server recorded clears that server. A negative sent marks buffering. Level 2 logging
			// happens only when something was sent or is pending.
			int notsent = buffer.size() + mbuffer.size();

			if (sent != 0 || notsent != 0) {
				if (sent > 0 && ae.getAgentProperties().getOldMainServer() != null)
					ae.getAgentProperties().setOldMainServer(null);
				else if (sent < 0)
					isBuffering = true;

				RTLogger.print(2, "M sent: " + sent + " pending: " + notsent);
			}
			isRunning = false;
		}
		return true;
	}

	/**
	 * The socket is created with the fixed read timeout, bound, then connected to the current
	 * server's host and port. An unresolved host is raised as a SocketException so that it takes
	 * the same fallback path.
	 */
	public Socket socketConnect() throws Exception {
		Socket s = SocketFactory.getSocket(ae, this.getReadTimeOut());
		SocketFactory.bindSocket(ae, s);

		ServerInfo currentServer = ae.getServers().getCurrentServer();
		try {
			InetSocketAddress serverAddrByHost = new InetSocketAddress(currentServer.getHost(), currentServer.getPort());

			if (serverAddrByHost.isUnresolved())
				throw new SocketException("Unresolved hostname");

			s.connect(serverAddrByHost, this.getConnectTimeOut());
		} catch (SocketException e) {
			/* Fall back to the public IP of the server */
			SocketUtils.closeSocket(s);
			// The failed socket is closed, and a fresh socket connects to the server's public IP
			// on the same port. A failure here propagates to the caller.
			s = SocketFactory.getSocket(ae, this.getReadTimeOut());
			SocketFactory.bindSocket(ae, s);
			s.connect(new InetSocketAddress(currentServer.getPublicIP(), currentServer.getPort()), this.getConnectTimeOut());
		}
		return s;
	}

	/**
	 * Used for compatibility with old server version
	 */
	private void processOldVersionProtocol() {
		// Opens a separate connection for each non-empty queue, in this order: messages, finished
		// alerts, performance. It uses stream version 2 and writes 1 in the header instead of the
		// engine's protocol version. The monitor queue is not sent here. The first failure skips
		// the remaining queues, sets the interval to 2 and marks buffering.
		Socket s = null;
		int sent = 0;
		try {
			if (mbuffer.size() > 0) {
				s = socketConnect();
				isRunning = true;
				s.getLocalAddress().getHostAddress();
				SDataInputStream is = new SDataInputStream(s.getInputStream());
				SDataOutputStream os = new SDataOutputStream(s.getOutputStream(), 2);
				os.write(86);
				os.writeInt(1);
				os.write(70);
				os.writeUTF(ae.getAgentID());
				client = new SClient(s, is, os);
				sent += mbuffer.sendBlock(client);
				setInterval(Interval.getSimpleInterval(2));
				SocketUtils.closeSocket(s, os, is);
			}

			if (finishedAlertsBuffer.size() > 0) {
				s = socketConnect();
				isRunning = true;
				s.getLocalAddress().getHostAddress();
				SDataInputStream is = new SDataInputStream(s.getInputStream());
				SDataOutputStream os = new SDataOutputStream(s.getOutputStream(), 2);
				os.write(86);
				os.writeInt(1);
				os.write(70);
				os.writeUTF(ae.getAgentID());
				client = new SClient(s, is, os);
				sent += finishedAlertsBuffer.sendBlock(client);
				setInterval(Interval.getSimpleInterval(2));
				SocketUtils.closeSocket(s, os, is);
			}

			if (perfBuffer.size() > 0) {
				s = socketConnect();
				isRunning = true;
				s.getLocalAddress().getHostAddress();
				SDataInputStream is = new SDataInputStream(s.getInputStream());
				SDataOutputStream os = new SDataOutputStream(s.getOutputStream(), 2);
				os.write(86);
				os.writeInt(1);
				os.write(70);
				os.writeUTF(ae.getAgentID());
				client = new SClient(s, is, os);
				perfBuffer.sendBlock(client);
				setInterval(Interval.getSimpleInterval(2));
				SocketUtils.closeSocket(s, os, is);
				isBuffering = false;
			}
		} catch (Throwable e) {
			/**
			 * We are not able to communicate with the server, retry in 2
			 * seconds.
			 */
			RTLogger.print(5, "Send events failed ", e);
			setInterval(Interval.getSimpleInterval(2));
			isBuffering = true;
			return;
		} finally {
			SocketUtils.closeSocket(s);

			// Same accounting and logging as the finally block of onGetData.
			int notsent = buffer.size() + mbuffer.size();

			if (sent != 0 || notsent != 0) {
				if (sent > 0 && ae.getAgentProperties().getOldMainServer() != null)
					ae.getAgentProperties().setOldMainServer(null);
				else if (sent < 0)
					isBuffering = true;

				StringBuffer sb = new StringBuffer();
				sb.append("M sent: ").append(sent).append(" pending: ").append(notsent);
				RTLogger.print(2, sb);
			}
			isRunning = false;
		}
	}

	public boolean onInit() throws Exception {

		return true;
	}

	/**
	 * Acts only when the backup interface is enabled. Both the time since the last server ping and
	 * the time since the last real ping must exceed the threshold, and isBuffering must be set.
	 */
	public boolean onStartRun() {
		if (!ae.getAgentProperties().isBkpInterfaceEnabled())
			return true;

		if (ae.getTimeFromLastServerPing() > ae.getAgentProperties().getBkpInterfaceTimeThreshold().getIntervalMilliseconds()) {
			if (isBuffering && ae.m_hb.getTimeFromLastRealPing() > ae.getAgentProperties().getBkpInterfaceTimeThreshold()
					.getIntervalMilliseconds()) {
				// The monitor queue is scanned, then the message queue, for an MMObject with
				// p21_typeA above 0. Entries of other types are skipped.
				boolean isFoundAnyMessageWithAVAILABILITY = false;
				Iterator iter = buffer.m_queue.iterator();
				while (iter.hasNext()) {
					Object obj = iter.next();
					if (!(obj instanceof MMObject))
						continue;

					MMObject mmo = (MMObject) obj;
					if (mmo.p21_typeA > 0) {
						isFoundAnyMessageWithAVAILABILITY = true;
						break;
					}
				}

				if (!isFoundAnyMessageWithAVAILABILITY) {
					iter = mbuffer.m_queue.iterator();
					while (iter.hasNext()) {
						Object obj = iter.next();
						if (!(obj instanceof MMObject))
							continue;

						MMObject mmo = (MMObject) obj;
						if (mmo.p21_typeA > 0) {
							isFoundAnyMessageWithAVAILABILITY = true;
							break;
						}
					}
				}

				if (isFoundAnyMessageWithAVAILABILITY) {
					// Executing start command
					try {
						RTLogger.print(1,
								"BkpInterface: executing start command: " + ae.getAgentProperties().getBkpInterfaceStart());
						// A non-zero result code is logged with the command output. On success,
						// the method waits 1 s before returning.
						ExecResult er = ExecUtils.exec2(ae.getAgentProperties().getBkpInterfaceStart(), new File("."), 120);

						if (er.resultCode != 0) {
							StringBuilder sb = new StringBuilder();
							sb.append("BkpInterface: error executing start command. RC=").append(er.resultCode).append(" ")
									.append(er.getOutput());
							RTLogger.print(1, sb);
						} else {
							RTLogger.print(1, "BkpInterface: interface started.");
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								// Restores the interrupt flag that sleep cleared.
								Thread.currentThread().interrupt();
							}
						}
					} catch (IOException e) {
						RTLogger.print(1, "BkpInterface: Error executing start command", e);
					}
					// Set whether the command succeeded, failed or threw. This lets onGetData skip
					// the ping wait and retry failed connects.
					isBkpIfaceStarted = true;
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * Only acts after a start. The flag is cleared first, the stop command runs, and a non-zero
	 * result code is logged. The method then sleeps 5000 ms and ignores any interruption.
	 */
	public boolean onStopRun() {
		if (!isBkpIfaceStarted) {
			/* do nothing */
		} else {
			isBkpIfaceStarted = false;
			try {
				RTLogger.print(1, "BkpInterface: executing stop command: " + ae.getAgentProperties().getBkpInterfaceStop());
				ExecResult er = ExecUtils.exec2(ae.getAgentProperties().getBkpInterfaceStop(), new File("."), 120);
				if (er.resultCode != 0) {
					StringBuilder sb = new StringBuilder();
					sb.append("BkpInterface: error executing stop command. RC=").append(er.resultCode).append(" ").append(er.getOutput());
					RTLogger.print(1, sb);
				}
			} catch (IOException e) {
				RTLogger.print(1, "BkpInterface: error executing stop command.", e);
			}
			try {
				Thread.sleep(5000);
			} catch (Throwable e) {

			}

		}
		return true;
	}

	protected boolean onStopTask() {
		return true;
	}

	public boolean refresh() {
		return true;
	}

	/**
	 * The connect timeout comes from the agent properties in milliseconds. The read timeout is
	 * fixed at 60000 ms and passed to SocketFactory.getSocket.
	 */
	private int getConnectTimeOut(){
		return ae.getAgentProperties().getHbConnectTimeoutMs();
	}
	public static int getReadTimeOut(){
		return 60000;
	}
	/**
	 * With keep-open on, onGetData loops until that property turns off, so the task may run past
	 * its interval.
	 */
	public boolean iCanRunLongerThanScheduleInterval(){
		return ae.getAgentProperties().getKeepConnectionOpen();
	}
}
