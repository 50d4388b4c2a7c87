/*
 * Sends one request to an agent and collects the outcome in an ExecResult. The type character
 * fixed in the constructor lets run() choose the exchange: remote action, assigned-policy fetch, a
 * bare type byte, or agent action. run() opens a connection only when no streams were supplied
 * through setInputOutput, trying the host name first, falling back to the IP and optionally
 * upgrading to TLS. isReady is set in a finally block, so callers polling isReady() can then read
 * getResult().
 */
package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.sa.ExecResult;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.SocketUtils;
import com.dalsano.TlsUtils;
import com.dalsano.crt.CertificateManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class RemoteCmdClient implements IRemoteProcessing {

	/**
	 * A shared exception thrown to jump straight to the IP fallback when the card prefers IPs.
	 */
	public static final SocketException SKIP_BAD_HOSTNAME = new SocketException("skip bad hostname");

	private final CertificateManager certificateManager;

	protected AgentCard m_card = null;
	protected String m_cmd = null;
	protected String m_output = null;
	protected boolean isReady = false;
	protected Socket m_socket = null;
	protected SDataInputStream m_is = null;
	protected SDataOutputStream m_os = null;
	protected ExecResult er = new ExecResult();
	protected char m_char = 'A';
	private long m_initTime = 0;
	/**
	 * Default of 120 s; the constructor also replaces zero or negative values with 120.
	 */
	protected int m_timeoutSeconds = 120;
	/**
	 * Cleared for firewalled sockets so run() leaves that socket open; any failure in run() sets
	 * it back to true.
	 */
	protected boolean m_closeSocketAtTheEnd = true;

	/**
	 * Client request for: 'A' - remote action, 'P' - assigned policies, 'Y' - type byte only,
	 * anything else - agent action
	 */
	public RemoteCmdClient(char type, AgentCard card, String cmd, int timeoutSeconds) {
		m_initTime = System.currentTimeMillis();
		m_card = card;
		m_cmd = cmd;
		m_char = type;
		m_timeoutSeconds = timeoutSeconds;
		if (m_timeoutSeconds <= 0) m_timeoutSeconds = 120;
		this.certificateManager = ServerEngine.getInstance().getCertificateManager();
	}

	@Override
	public long getInitTime() {
		return m_initTime;
	}

	/**
	 * Marks the request finished without any I/O, so callers see the given code and message.
	 */
	public void forceFinish(String result, int rescode) {
		er.m_errorMessages.add(result);
		er.resultCode = rescode;
		isReady = true;
	}

	public void sendToFirewalled(Socket socket) {
		try {
			// The read timeout is the command timeout plus 3 s, for example 120 s becomes 123000
			// ms.
			socket.setSoTimeout((m_timeoutSeconds * 1000) + 3000);
			m_closeSocketAtTheEnd = false;
			socket.setTcpNoDelay(true);
			socket.setSoLinger(true, 1);
		} catch (Throwable e) {
			RTLogger.print(5, "error setting timeout for remote action.", e);
		}
		// The passed socket is only configured here. run() talks through m_is and m_os, so streams
		// for this socket must already be set through setInputOutput, or run() opens a new
		// connection.
		run();
	}

	public void run() {
		try {
			// Mode 3 throws "Offline", which lands in the catch below and marks the result -1
			// without any I/O.
			if (m_card.getMode() == 3) {
				throw new RuntimeException("Offline");
			} else {
				// Connects only when no streams are set and the card's port is not -1.
				if (m_is == null && m_card.getAgentPort() != -1) {
					try {
						if (this.getAgentCard().isIPPPreferred()) {
							throw SKIP_BAD_HOSTNAME;
						}
						m_socket = SocketUtils.getNewSocket((m_timeoutSeconds * 1000));
						InetSocketAddress agentAddrByHost = new InetSocketAddress(m_card.getAgentHost(), m_card.getAgentPort());
						// An unresolved host name throws, which drops into the IP fallback below.
						if (agentAddrByHost.isUnresolved()) {
							throw new RuntimeException("Change to IP");
						}
						m_socket.connect(agentAddrByHost, ServerProperties.getHB_Ctimeout());
					} catch (Throwable e) {
						// fall back to connecting by agent IP
						if (m_socket != null)
							SocketUtils.closeSocketServerSide(m_socket);
						// Any failure on the host-name path closes the half-open socket and
						// retries once by IP. A failure here propagates to the outer catch.
						m_socket = SocketUtils.getNewSocket((m_timeoutSeconds * 1000));
						m_socket.connect(new InetSocketAddress(m_card.getAgentIP(), m_card.getAgentPort()), ServerProperties.getHB_Ctimeout());
					}
					if (m_card.isTlsAgent()) {
						// The TLS upgrade replaces m_socket, so the streams below come from the
						// upgraded socket.
						m_socket = TlsUtils.upgradeClientSocket(m_socket, certificateManager, true);
					}
					m_is = new SDataInputStream(m_socket.getInputStream());
					m_os = new SDataOutputStream(m_socket.getOutputStream(), this.m_card.getProtocolVersion());
				}

				if (m_char == 'A') {
					processRemote(m_is, m_os, m_card);
				} else if (m_char == 'P') {
					processGetAssignedPolicies(m_is, m_os, m_card);
				} else if (m_char == 'Y') {
					m_os.write(m_char);
				} else {
					processAgentAction(m_is, m_os);
				}
			}
		} catch (Throwable e) {
			// Every failure, including protocol errors after connecting, is logged as offline and
			// reported with result code -1 and the exception's message.
			RTLogger.print(2, "Agent " + m_card.getAgentHost() + " is offline. CMD failed: " + m_cmd);
			er.resultCode = -1;
			er.m_errorMessages.add(e.getMessage());
			// Forces the socket to close even on the firewalled path.
			m_closeSocketAtTheEnd = true;
			if (m_char == 'P') {
				// server should "forget" assigned policies
				m_card.m_assignedMessagePolicies.clear();
				m_card.m_assignedMonitorPolicies.clear();
			}
			return;
		} finally {
			// Set in finally so isReady() becomes true on success, on failure and in the offline
			// case alike.
			isReady = true;
			if (m_closeSocketAtTheEnd) {
				SocketUtils.closeSocket(m_socket, m_os, m_is);
			}
		}
	}

	/**
	 * Writes the type byte and the command. For a GETHASH= command the agent first returns a
	 * string, which is kept as output. Then one response byte follows: 'T' gives result 0 and
	 * anything else gives -1, after which the card processes the result.
	 */
	public void processAgentAction(SDataInputStream is, SDataOutputStream os) throws IOException {
		os.write(m_char);
		os.writeUTF(m_cmd);
		if (m_cmd.startsWith("GETHASH=")) {
			// hash result is returned as a string
			String result = is.readUTF();
			er.m_outMessages.add(result);
		}
		char response = (char) is.read();
		if (response != 'T') {
			er.resultCode = -1;
		} else {
			er.resultCode = 0;
		}
		m_card.processCommandResult(m_cmd, er);
	}

	public boolean isReady() {
		return isReady;
	}

	public String getMessage() {
		return m_output;
	}

	public AgentCard getAgentCard() {
		return m_card;
	}

	/**
	 * The request is 'A', the command and the timeout. The reply is an int code then text, stored
	 * as output when the code is 0 and as an error otherwise, before the card processes it.
	 */
	public void processRemote(SDataInputStream is, SDataOutputStream os, AgentCard ac) throws IOException {

		os.write('A');
		RTLogger.print(4, "Remote CMD: " + m_cmd);
		os.writeUTF(m_cmd);
		os.writeInt(m_timeoutSeconds);
		er.resultCode = is.readInt();
		m_output = is.readUTF();
		if (er.resultCode != 0) {
			er.m_errorMessages.add(m_output);
		} else {
			er.m_outMessages.add(m_output);
		}
		ac.processCommandResult(m_cmd, er);
	}

	public void processGetAssignedPolicies(SDataInputStream is, SDataOutputStream os, AgentCard ac) throws IOException {
		// Starts non-zero so an exception before the end leaves the fetch counted as failed.
		// IOExceptions are not caught here; they reach run(), which clears both policy maps.
		er.resultCode = 1;
		try {
			os.write('P');
			String type = is.readUTF();
			int size = is.readInt();
			RTLogger.print(5, "Assigned mons expected :" + size);
			// Each list is a type label, a count, then name and version pairs. The map is cleared
			// before refilling, so a repeated name keeps the later version.
			m_card.m_assignedMonitorPolicies.clear();
			for (int i = 0; i < size; i++) {
				String monitor = is.readUTF();
				String version = is.readUTF();
				m_card.m_assignedMonitorPolicies.put(monitor, version);
			}
			type = is.readUTF();
			size = is.readInt();
			RTLogger.print(5, "Assigned msgs expected :" + size);
			m_card.m_assignedMessagePolicies.clear();
			for (int i = 0; i < size; i++) {
				String monitor = is.readUTF();
				String version = is.readUTF();
				m_card.m_assignedMessagePolicies.put(monitor, version);
			}
			er.resultCode = 0;
			// record the successful update from the agent
			m_card.m_lastTimeUpdatedFromAgent = System.currentTimeMillis();
		} catch (RuntimeException e) {
			RTLogger.print(5, "processGetAssignedPolicies ", e);
		}
		if (er.resultCode != 0) {
			er.m_errorMessages.add("Failed to fetch data from the S");
		} else {
			er.m_outMessages.add("Success");
		}
	}

	@Override
	public void setInputOutput(SDataInputStream is, SDataOutputStream os) {
		m_is = is;
		m_os = os;
	}

	@Override
	public ExecResult getResult() {
		return er;
	}

	/**
	 * These requests never expire, and the expiry hooks do nothing.
	 */
	@Override
	public boolean isExpired() {
		return false;
	}

	@Override
	public void extendExpireTimePlus10Minutes() {
	}

	@Override
	public long getExpireTime() {
		return 0;
	}

	@Override
	public void failedToProcess(Throwable e) {
		// Code -2 marks a communication failure reported by the caller, as distinct from the -1
		// that run() sets.
		er.resultCode = -2;
		er.m_errorMessages.add("Communication error: " + e.getMessage());
		RTLogger.print(4, m_card.getAgentHost() + " comminication error.", e);
		isReady = true;
	}

}
