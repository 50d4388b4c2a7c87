/*
 * Serves one agent connection on the server side: runAndCloseSocket tunes the socket, wraps it in
 * protocol streams, hands them to processIncomingData and closes the socket afterwards.
 * processIncomingData reads a one-character command. It may first upgrade to TLS ('+'), set the
 * protocol version ('V') or take a handshake with the agent ID ('F'), and a '{' makes it call
 * itself until a '}' comes back. It then dispatches to the handlers for finished alerts, messages,
 * monitor values, perf rows, other commands, file uploads and pings. The handlers share the
 * worker's AgentCard and socket, use per-agent flags on the card and a static map to keep submits
 * and pings for one agent from overlapping, and only let an agent with an unknown IP ping so it
 * can be registered as pending.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.sa.FA;
import com.britevio.server.db.DBException;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.ext.AgentOutagePolicy;
import com.britevio.shared.ext.ForwardFilter;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.AgentInfo;
import com.dalsano.SocketUtils;
import com.dalsano.TlsUtils;
import com.dalsano.crt.CertificateManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * One instance handles one accepted connection; m_ac and m_socket can be replaced while the
 * command is processed, so an instance is not meant to be reused across connections.
 */
public class ServerWorker {
	
    public static final String CMD_STOPOUTAGE = "STOPOUTAGE";
    public static final String CMD_STARTOUTAGE = "STARTOUTAGE";
    public static final String CMD_INVENTORY = "INVENTORY";
    /**
     * 52,428,800 bytes, sent to the agent in processIncomingFiles as the most it may send before
     * the next iteration of the file loop.
     */
    private static final int MB50=50*1024*1024;
    
    /**
     * Integer codes that COMMANDS maps the command names to, so processOtherCommands can switch on
     * them.
     */
    public static final int CMD_STOPOUTAGE_INT = 1;
    public static final int CMD_STARTOUTAGE_INT = 2;
    public static final int CMD_INVENTORY_INT = 3;
    
    private static final String AGENT_ABORTED_CAN_T_GET_IO_STREAMS = "Agent aborted. Can't get IO streams";
    private static final String AGENT_ABORTED_DETAILS = "Agent aborted. Details: ";
    private static final String AGENT_ABORTED_CAN_T_PROCESS_DATA = "Agent aborted. Can't process data ";
    private static final String AGENT_WAS_ABORTED_DUE_TO_SOCKET_EXCEPTION = "Agent was aborted due to socket exception.";
    private static final String ERROR_GETTING_AGENT_ID = "Error getting Agent ID.";
    private static final String ERROR_GETTING_HANDSHAKE_INFO = "Error getting Handshake Info.";
    private static final String NEW_AGENT_ID = "new Agent ID.";
    private static final String REQUEST_DATA_FOR_A_NEW_AGENT = "Request data for a new Agent. ";
    static final String ERROR_PARSING_TIME_FOR_RRD = "Error parsing time for rrd";
	static final String PERFDATA_SUBMIT_FAILING = "perfdata submit failing";
	private static final String SOCKET_ERROR = "Socket error: ";
	private static final String INDICATION_ENGINE_HAS_NO_CONNECTION_TO_THE_DB = "IndicationEngine has no connection to the DB";
	private static final String COMMUNICATION_ABORTED_DUE_TO_UNKNOWN_IP_THE_AGENT_MUST_SEND_HB_FIRST = "Communication aborted due to unknown IP. The Agent must send HB first.";
	
	/**
	 * Replaced by the TLS-wrapped socket when the agent sends '+', and isCsrNeeded and sendUpdates
	 * then work on that replaced socket.
	 */
	Socket m_socket = null;
	/**
	 * Set by the constructor, looked up by remote IP when null, and overwritten by the lookup by
	 * ID on a handshake, where it becomes null if the ID is unknown.
	 */
	private AgentCard m_ac;
	/**
	 * Start point for the wait time that setLTO logs once it exceeds one second.
	 */
	private final long m_createTime = System.currentTimeMillis();
	/**
	 * Turned on when the agent sends the "P" other-command, after which setLTO stops logging wait
	 * times.
	 */
	private boolean m_agentStaticSocketDetected = false;
	/**
	 * When it equals the card's host, processAgentInfo keeps that host name; it is also passed on
	 * to askAgentDetails.
	 */
	private String connectedViaHostOrIP = null;
	/**
	 * Command names accepted by processOtherCommands; any other name is read and discarded.
	 */
	private static final Map<String,Integer> COMMANDS = new HashMap<>();
	static {
		COMMANDS.put(CMD_STARTOUTAGE,CMD_STARTOUTAGE_INT);
		COMMANDS.put(CMD_STOPOUTAGE,CMD_STOPOUTAGE_INT);
		COMMANDS.put(CMD_INVENTORY,CMD_INVENTORY_INT);
	}

	/**
	 * Shared by all workers: putIfAbsent on the card acts as a per-agent lock so that only one
	 * ping per agent is processed at a time; only the key matters.
	 */
	private static final ConcurrentHashMap<AgentCard, Object> runningPings = new ConcurrentHashMap<>(100);

	
	public ServerWorker() {
	}

    public ServerWorker(AgentCard ac) {
		m_ac = ac;
	}

	public void setSocket(Socket socket) {
    	m_socket = socket;
    }

	public void setConnectedVia(String hostOrIP) {
		this.connectedViaHostOrIP = hostOrIP;
	}

	public void runAndCloseSocket() {
    	// Without a socket there is nothing to read or close.
    	if (m_socket == null) return;

		try {
    		// A read that blocks longer than 60 seconds throws, which ends the command as an
    		// aborted agent instead of holding the thread.
    		m_socket.setSoTimeout(60000);
    		m_socket.setReuseAddress(true);
    		m_socket.setTcpNoDelay(true);
    		// Failure to set any of these options is ignored and the connection goes on with the
    		// defaults.
    		m_socket.setSoLinger(true,  1);
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 4); // = 9
    	} catch (SocketException exc) {
    		//it's OK
    	}
    	SDataOutputStream out = null;
    	SDataInputStream in = null;

		String remoteIP = null;
    	try {

			out = new SDataOutputStream(m_socket.getOutputStream());
			in = new SDataInputStream(m_socket.getInputStream());

			try {
	    		remoteIP = m_socket.getInetAddress().getHostAddress();
	    		processIncomingData(out, in, remoteIP);
			} catch (Throwable tr) {
				if (m_ac != null) {
					RTLogger.print(2, AGENT_ABORTED_CAN_T_PROCESS_DATA + tr.getMessage() + " " + m_ac.getAgentID());
		        } else {
					RTLogger.print(2, AGENT_ABORTED_CAN_T_PROCESS_DATA + tr.getMessage() + " RemoteIP: " + remoteIP);
				}
				RTLogger.print(5, AGENT_ABORTED_DETAILS, tr);
			}
    	} catch (Throwable tr) {
    		RTLogger.print(0, AGENT_ABORTED_CAN_T_GET_IO_STREAMS + tr.getMessage());
    	} finally {
			// If processIncomingData upgraded to TLS, m_socket here is the TLS socket while out
			// and in are still the original plain streams.
			SocketUtils.closeSocketServerSide(m_socket, out, in);
		}
    }
    
    /**
     * Returns the command character handled last, or '}' when the engine is gone or anything
     * failed; the '{' loops keep calling it until it returns '}'.
     */
    public char processIncomingData(SDataOutputStream out, SDataInputStream in, String remoteIP) {
    	if (ServerEngine.isNullInstance()){
    		return '}';
    	}

		// Looked up by IP only when no card was given to the constructor.
		if (m_ac == null) {
			m_ac = ServerEngine.getInstance().getAgentRepository().getAgentCard(remoteIP);
		}
        long start = System.currentTimeMillis();
		String uuid;
		boolean isTLS = false;
		char ch = '}';
		try {
			// At end of stream read returns -1, which as a char is 65535 and is rejected by the
			// ASCII check below.
			ch = (char) in.read();
			// The streams are rebuilt over the TLS socket, keeping the output's protocol version,
			// and the real command is then read from the encrypted stream.
			if (ch =='+') {
				CertificateManager certificateManager = ServerEngine.getInstance().getCertificateManager();
				m_socket = TlsUtils.upgradeServerSocket(m_socket, certificateManager, true, true);
				out = new SDataOutputStream(m_socket.getOutputStream(), out.getVersion());
				in = new SDataInputStream(m_socket.getInputStream());
				ch = (char) in.read();
				isTLS = true;
				RTLogger.print(6, "Upgraded to TLS for " + m_socket.getRemoteSocketAddress());
			}

			if (ch > 127) { // only ASCII command characters are accepted
				throw new IOException("unknown CH=" + ch);
			}

			if (ch == 'V') { // Version
				try {
					// If the version int can't be read, the version falls back to 2, and the next
					// byte is read as the command in either case.
					int protocolVersion = 2;
					try {
						protocolVersion = in.readInt();
					} catch (Exception exc) {
						// keep the default version
					}
					out.setVersion(protocolVersion);
				} catch (Throwable tex) {
					RTLogger.print(2, tex.getMessage());
				}
				ch = (char) in.read();
			}
    		if (ch == 'F') { // Handshake
				// The card found by ID replaces the one found by IP; an unknown ID leaves m_ac
				// null, so the data commands below only log it.
				uuid = in.readUTF();
				out.setVersion(in.getLastProtocolVersion());
    			if (ServerEngine.isNullInstance()){
    				return '}';
    			}
				m_ac = ServerEngine.getInstance().getAgentRepository().getAgentCardByID(uuid);
				if (m_ac != null) {
					this.setLTO(m_ac);
					if (isTLS) {
						// Flag 64 records whether the agent last connected over TLS: set on a TLS
						// handshake and cleared on a plain one.
						if (!m_ac.isTlsAgent()) m_ac.setSingleFlagON(64);
						// Either case marks the card as needing details, so that the next ping
						// from this agent offers a details exchange in processPing.
						if (TlsUtils.agentNeedsCACertUpdate(
								ServerEngine.getInstance().getCertificateManager(),
								m_socket)) {
							RTLogger.print(2, "Agent " + m_ac.getAgentID() + " certificate is not signed by the latest CA, need update");
							ServerEngine.getInstance().getAgentCertificates().sendNewCACertToAgent(m_ac);
							m_ac.setAgentDetailsNecessary(true);
						} else if (isCsrNeeded()) {
							m_ac.setAgentDetailsNecessary(true);
						}
					} else {
						if (m_ac.isTlsAgent()) m_ac.setSingleFlagOFF(64);
					}
				}
				// Second command character, read after the handshake.
				ch = (char)in.read();
				switch(ch) {    						
					case 'C':
						if (m_ac == null) {
							RTLogger.print(2, "Unrecognized ID:" + uuid);
						} else {
							this.setLTO(this.m_ac);
							processFAs(out, in, m_ac, ServerEngine.getInstance().getEventsRouter());
						}
						break;
						
					case 'E':
						if (m_ac == null) {
							RTLogger.print(2, "Unrecognized ID:" + uuid);
						} else {
							this.setLTO(this.m_ac);
							processMessages(out, in, m_ac, ServerEngine.getInstance().getEventsRouter());
						}
						break;

					case 'S':
						if (m_ac == null) {
							RTLogger.print(2, "Unrecognized ID:" + uuid);
						} else {
							this.setLTO(this.m_ac);
							processMonitorValues(out, in, m_ac, ServerEngine.getInstance().getEventsRouter());
						}
						break;
						
					case 'R':
						if (m_ac == null) {
							RTLogger.print(2, "Unrecognized ID:" + uuid);
						} else {
							this.setLTO(m_ac);
							processPerfData( in, out, m_ac);
						}
						break;
						
					case 'O':
						if (m_ac == null) {
							RTLogger.print(2, "Unrecognized ID:" + uuid);
						} else {
							this.setLTO(this.m_ac);
							processOtherCommands(in, out, m_ac);
						}
						break;

					// These end the command with no action; a 'F' or 'T' returned into an
					// enclosing '{' loop does not stop that loop.
					case 'F':
					case 'T':
					case '}':
						break;
						
					// Each nested call reads its own command character and may itself handshake;
					// any error makes it return '}', which also ends this loop.
					case '{':
						while (ch != '}'){
							ch = processIncomingData(out, in, remoteIP);
						}
						break;
						
					case '1': // ping
						if (m_ac == null) {
							// An unknown agent pinging after a handshake is registered as pending
							// without removing its IP from the concurrent IPs.
							processPendingAgent(out, in, remoteIP, false);
						} else {
							processPing(out, in, remoteIP, m_ac);
							this.setLTO(this.m_ac);
						}
						break;
						
                    default:
                    	// The throw is caught by the Throwable handler below, which also yields
                    	// '}'.
                    	ch = '}';
                        throw new IOException("Protocol missmatch");
				}
			}
        	else if (ch == '{'){
				while (ch != '}') {
					ch = processIncomingData(out, in, remoteIP);
				}
        	}
			else {
				if (m_ac != null) {
					switch (ch) {
						case 'S':
							this.setLTO(this.m_ac);
							processMonitorValues(out, in, m_ac, ServerEngine.getInstance().getEventsRouter());
							break;

						case 'R':
							this.setLTO(this.m_ac);
							processPerfData(in, out, m_ac);
							break;

						case 'O':
							this.setLTO(this.m_ac);
							processOtherCommands(in, out, m_ac);
							break;

						case 'C':
							this.setLTO(this.m_ac);
							processFAs(out, in, m_ac, ServerEngine.getInstance().getEventsRouter());
							break;

						case 'E':
							this.setLTO(this.m_ac);
							processMessages(out, in, m_ac, ServerEngine.getInstance().getEventsRouter());
							break;

						case 'A':
							this.setLTO(this.m_ac);
							processIncomingFiles(in, out, m_ac);
							break;

						case '1': // ping
							processPing(out, in, remoteIP, m_ac);
							this.setLTO(this.m_ac);
							break;

						case '}':
							break;

						default:
							char bkpCh = ch;
							ch = '}';
							throw new IOException("Protocol missmatch. ch=" + bkpCh + " " + m_ac);

					}
				} else {
					// An unknown IP may only ping; anything else ends the command with '}' and a
					// level 5 log entry.
					if (ch != '1')
						throw new AgentMustSendHBFirst();
					if (RTLogger.getCurrentLevel() >= 4) {
						RTLogger.print(4, "pending Agent IP: " + remoteIP);
					}
					processPendingAgent(out, in, remoteIP, true);
				}
			}
		} catch (DBException dbe) {
			RTLogger.print(1, "", dbe);
			ch = '}';
        } catch (AgentMustSendHBFirst e) {
            RTLogger.print(5, AGENT_ABORTED_CAN_T_PROCESS_DATA + e.getMessage() + " RemoteIP: " + remoteIP);
            ch = '}';
        } catch (DbOffline e) {
            RTLogger.print(2, e.getMessage() + " RemoteIP: " + remoteIP);
            ch = '}';
        } catch (Throwable e) {
			if (m_ac != null){
	            RTLogger.print(2, AGENT_WAS_ABORTED_DUE_TO_SOCKET_EXCEPTION + " " + m_ac, e);
			} else{
	            RTLogger.print(2, AGENT_WAS_ABORTED_DUE_TO_SOCKET_EXCEPTION + " " + remoteIP, e);
			}
			ch = '}';
        } finally {
            long delta = System.currentTimeMillis() - start;
            // Only commands over 20 seconds are logged, in whole seconds: 25,300 ms prints as
            // "25sec".
            if (20000L < delta) {
                String host = "";
                if (m_ac != null){
                    host = ( m_ac.getAgentHost() != null ?  m_ac.getAgentHost()  : "");
                }
                if (RTLogger.getCurrentLevel() >= 4) {  //to prevent additional StringBuffer creation in RTlogger.print()
                    RTLogger.print(4, new StringBuffer("Time procesing CH=").append(ch).append(" :").append(delta/1000).append("sec ").append(host));
                }
            }
        }
    	return ch;
    }

	/**
	 * Not TLS, or an empty chain, gives false; a chain of exactly one certificate gives true; for
	 * a longer chain the leaf is checked against the expiry threshold.
	 */
	private boolean isCsrNeeded() throws SSLPeerUnverifiedException {
		boolean csrNeeded = false;
		if (m_socket instanceof SSLSocket) {
			Certificate[] peerCertificates = ((SSLSocket) m_socket).getSession().getPeerCertificates();
			if (peerCertificates.length == 1) {
				csrNeeded = true;
			} else if (peerCertificates.length > 1) {
				Certificate agentCert = peerCertificates[0];
				if (agentCert instanceof X509Certificate) {
					X509Certificate x509Certificate = (X509Certificate) agentCert;
					Date notAfter = x509Certificate.getNotAfter();
					// With a 30-day threshold and a leaf expiring in 20 days, notAfter minus 30
					// days lies 10 days in the past, so a CSR is needed.
					csrNeeded = notAfter.getTime() - TimeUnit.DAYS.toMillis(ServerEngine.getInstance().getServerProps().getCertExpirationThresholdDays()) < System.currentTimeMillis();
				}
			}
		}
		return csrNeeded;
	}

	/**
	 * Records the card's last online time, and logs how long the worker waited since it was
	 * created when that exceeds one second.
	 */
	private void setLTO(AgentCard ac) {
		if (ac != null) {
			ac.setLastTimeOnline();
		}
		if (!m_agentStaticSocketDetected) {
			long wtime = System.currentTimeMillis() - m_createTime;
			if (wtime > 1000) {
				RTLogger.print(5, "srvw waittime=" + wtime + " " + (m_ac != null && m_ac.getAgentHost() != null ? m_ac.getAgentHost() : ""));
			}
		}
	}

	/**
	 * The payload comes as int-length-prefixed chunks ended by -1; unknown commands have it
	 * discarded, known ones have it buffered and parsed, and each branch replies with a UTF
	 * status.
	 */
	public void processOtherCommands(SDataInputStream in, SDataOutputStream out, AgentCard ac) throws IOException  {
		String command = in.readUTF();
		if (!COMMANDS.containsKey(command)) {
			int countBytes;
			// Chunk lengths 3, 2, -1 make this skip 5 bytes, keeping the stream aligned for the
			// next command.
			while ((countBytes = in.readInt()) != -1) {
				for (int i=0;i<countBytes;i++) 
					in.read();
			}
			// "P" is acknowledged with "T" and marks the connection as a static socket; every
			// other unknown name gets "N".
			if (!"P".equals(command)) {
				out.writeUTF("N");
				RTLogger.print(2, "Unsupported command "+command+" from Agent: "+ac);
			} else {
				out.writeUTF("T");
				m_agentStaticSocketDetected = true;
			}
			return;
		}

		// The whole payload is read off the socket before parsing, so parsing only works on the
		// in-memory copy.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int countBytes;
		while ((countBytes = in.readInt()) != -1) {
			byte[] arr = new byte[countBytes];
			in.readFully(arr);
			baos.write(arr);
		}

		// containsKey above guarantees a mapping here.
		int commandNumber = COMMANDS.get(command);
		switch (commandNumber) {
			case CMD_STOPOUTAGE_INT -> {
				SDataInputStream dataIn = new SDataInputStream(new ByteArrayInputStream(baos.toByteArray()));
				// Records come prefixed by a boolean; false ends the list.
				while (dataIn.readBoolean()) {
					String id = dataIn.readUTF();
					AgentOutagePolicy ap = ServerEngine.getInstance().getEventsRouter().getAgentOutageMgr().getServerPolicy(id);
					// Only policies the server already holds are disabled; unknown IDs are
					// skipped.
					if (ap != null) ap.setDisabledByAgent();
				}
				out.writeUTF("T");
			}
			case CMD_STARTOUTAGE_INT -> {
				SDataInputStream dataIn = new SDataInputStream(new ByteArrayInputStream(baos.toByteArray()));
				while (dataIn.readBoolean()) {
					String id = dataIn.readUTF();
					long duration = dataIn.readLong();
					long interval = dataIn.readLong();
					int action = dataIn.readInt();
					int postaction = dataIn.readInt();
					String multiLineString_filters = dataIn.readUTF(); //filters
					List<ForwardFilter> flist = AgentOutagePolicy.parseFilters(multiLineString_filters);
					try {
						// The outage starts now; a record that fails to build is logged and the
						// loop goes on with the next record.
						AgentOutagePolicy ap = new AgentOutagePolicy(id, ac.getAgentID(), System.currentTimeMillis(), duration, interval, true, flist);
						ap.setAction(action);
						ap.setPostAction(postaction);
						RTLogger.print(3, "Outage " + ap);
						ServerEngine.getInstance().getEventsRouter().getAgentOutageMgr().addServerPolicy(ap);
					} catch (Exception e) {
						RTLogger.print(2, "AOP failed " + id, e);
					}
				}
				out.writeUTF("T");
			}
			case CMD_INVENTORY_INT -> {
				SDataInputStream dataIn = new SDataInputStream(new ByteArrayInputStream(baos.toByteArray()));
				RemoteInventoryAction ria = new RemoteInventoryAction('x', m_ac, "", 0);
				// The inventory payload is a single UTF string handled by RemoteInventoryAction.
				ria.processInventoryTextBlock(dataIn.readUTF());
				out.writeUTF("T");
			}
		}
	}
	    	
    /**
     * Offers '2' and, if the agent answers '3', asks for its identity with '7' and registers it;
     * any other answer gets '0' and closed streams.
     */
    private void processPendingAgent(SDataOutputStream out, SDataInputStream in, String remoteIP, boolean removeConcurrentIP) throws IOException {
		// Set only for the no-handshake path, where the pending IP is dropped from the concurrent
		// IP list first.
		if (removeConcurrentIP) ServerEngine.getInstance().getAgentRepository().getConcurrentIPs().remove(remoteIP);
			out.write('2');
			char ch0 = (char)in.read();
			if (ch0 == '3'){ // unknown id
				out.write('7'); //request id
				RTLogger.print(3, new StringBuffer(REQUEST_DATA_FOR_A_NEW_AGENT).append(in.available()));
				processAgentInfo(out, in, remoteIP);
				try{ Thread.sleep(10); }catch(Throwable tx) {}
			}
			else {
				if (RTLogger.getCurrentLevel() >= 4) { //to prevent additional StringBuffer creation in RTlogger.print()
					RTLogger.print(4, "getting agentID failed. Agent is not ready");
				}
				try { out.write('0'); } catch (Throwable ex) { }
				try { out.close(); } catch (Throwable ex){ }
				try { in.close(); } catch (Throwable ex){ }
			}
	}
	
    /**
     * Each read failure is logged and leaves the default: a null ID, or empty OS and host. The
     * method always finishes by writing '0' and closing both streams.
     */
    public void processAgentInfo(SDataOutputStream out, SDataInputStream in, String remoteIP) throws IOException {
    	String agentID = null;
		try {
			agentID = in.readUTF();
			out.setVersion(2);
			RTLogger.print(3, new StringBuffer(NEW_AGENT_ID).append(agentID));
			} catch (Throwable tr) {
            RTLogger.print(3, new StringBuffer(ERROR_GETTING_AGENT_ID).append(tr.getMessage()));
			}
		String os="";
		String host="";
		try {
			os = in.readUTF(); // os name
			host = in.readUTF(); // hostname
			RTLogger.print(5, "Read host name : " + host);
			} catch (Throwable tr) {
            RTLogger.print(3, new StringBuffer(ERROR_GETTING_HANDSHAKE_INFO).append(tr.getMessage()));
			}
		AgentInfo agtInfo = AgentCard.getAgentInfo(host);
		// A connection made through the card's own host keeps that host name; otherwise a reported
		// "localhost" is replaced by the remote IP.
		if (connectedViaHostOrIP != null && m_ac != null && connectedViaHostOrIP.equals(m_ac.getAgentHost())) {
			agtInfo.setHostname(m_ac.getAgentHost());
		} else if ("localhost".equals(agtInfo.getHostname())) {
			agtInfo.setHostname(remoteIP);
		}
		agtInfo.setRemoteIP(remoteIP);
		agtInfo.setId(agentID);
		agtInfo.setOs(os);
		// 1 for a TLS agent, 2 otherwise.
		int supportedProtocol = agtInfo.isTLS() ? 1 : 2;
		AgentCard ac = null;
		List<AgentCard> list = ServerEngine.getInstance().getAgentRepository().getLocalAgentCard(agtInfo.getHostname(), agtInfo.getPort());
		// With several cards for the host and port, only the one whose ID matches is used; no
		// match leaves ac null and the agent goes to the pending list.
		if (list.size() > 1){
			for(AgentCard acc : list){
				if (agentID != null && agentID.equals(acc.getAgentID())) {
					ac = acc;
					ac.setProtocolVersion(supportedProtocol);
					break;
				}
			}
			
			if (RTLogger.getCurrentLevel() >= 2){
				RTLogger.print(2, "multiple Agent cards found for hostname: " + agtInfo.getHostname() + " port: " + agtInfo.getPort());
			}
		}
		else if (list.size() == 1){
			ac = list.getFirst();
			ac.setProtocolVersion(supportedProtocol);
		}
		// ask the agent for its status
		if (ac != null && agtInfo.enabled == null) {
			ac.scheduleTask(new RemoteCmdClient('A', ac, "BOOM_AGENT STATUS", 10));
		}
		// A card exists for the host and port but none for the reported ID, so on '3' the agent is
		// sent SETID with the card's ID.
		if (ac != null && ServerEngine.getInstance().getAgentRepository().getAgentCardByID(agentID) == null) {
			out.write('2');
			char ch2 = (char)in.read();
			if (ch2 == '3'){ // unknown id, try to set the id remotely
				RemoteCmdClient rcc = new RemoteCmdClient('C', ac, "SETID="+ac.getAgentID(), 0);
				rcc.processAgentAction(in, out);
			}
			if (agtInfo.isTLS()) {
				ac.setSingleFlagON(64);
			}
		}else {
			// Reached when no card matched, or when the reported ID is already registered.
			ServerEngine.getInstance().getAgentRepository().addPendingIP(agtInfo);
		}
		try {out.write('0'); } catch (Throwable ex) { }
		try {out.close(); } catch (Throwable ex){ }
		try {in.close(); } catch(Throwable ex){ }
    }

    private void processPerfData( SDataInputStream in, SDataOutputStream out, final AgentCard ac) throws IOException {
        // the compare-and-set lets only one caller turn the flag off, so two perf submits cannot overlap
        if (!ac.isAgentAllowsToSendPERF() || !ac.setAgentAllowToSendPERF(false)) {
			return;
		}
		// Rows are still read when perf data is ignored, so the stream stays aligned, but they are
		// not stored.
		boolean ignorePerfData = ServerEngine.getInstance().getServerProps().isIgnorePerfData();
		try {
			this.setLTO(ac);
			int size = in.readInt();
			ReadPerf pr = new ReadPerf();
			// Used as a set, so duplicate rows in one batch are submitted once: three rows with
			// two equal give two submits, in no fixed order.
			Map<String,Integer> incomingNow = new HashMap<>();
			for(int k=0;k<size;k++) {
				String values = in.readUTF();
				if (!ignorePerfData) {
					incomingNow.put(values,1);
				}
			}

			// Confirmed before the rows are submitted, so submit failures are not reported to the
			// agent.
			try{ out.write('T');} catch(Throwable th){} //send confirmation immediately to agent

			for(final String values : incomingNow.keySet()) {
				pr.submitPerfRow(ac, values);
			}
		} finally {
			// Restored even when reading fails, so later perf submits for this agent are accepted.
			ac.setAgentAllowToSendPERF(true);
		}
	}
    
    /**
     * Throws when the event processor is unavailable, which ends the command with '}'. While
     * another submit for this agent holds the send flag, nothing is read or written; otherwise the
     * agent gets 'T' or 'F'.
     */
    private void processFAs( SDataOutputStream out, SDataInputStream in, final AgentCard ac, IEventProcessor eventOperations) throws IOException {
		this.setLTO(ac);
		if (!eventOperations.isAvailable()) {
			throw new RuntimeException(INDICATION_ENGINE_HAS_NO_CONNECTION_TO_THE_DB);
		}
		if (ac != null && ac.isAgentAllowsToSend()) {
			ac.setAgentAllowToSend(false);
				ReadFAs rm = new ReadFAs();
				try {
					List<FA> res = rm.read(in, ac);
					try {
						eventOperations.setAlertFinished(res);
						out.write('T');
					} catch (DBException e) {
						out.write('F');
					}
				} catch (RuntimeException e) {
                    RTLogger.print(1, SOCKET_ERROR + e.getMessage());
                    RTLogger.print(5, SOCKET_ERROR + "FA ", e);
					out.write('F');
				} finally {
					ac.setAgentAllowToSend(true);
				}
			}
	}

    /**
     * Works like processFAs for messages; Server.startThread and stopThread bracket the submit
     * with its message count and duration, and the count is zero when the database rejects the
     * batch.
     */
    private void processMessages( SDataOutputStream out, SDataInputStream in, final AgentCard ac, IEventProcessor eventOperations) throws IOException {
		this.setLTO(ac);
		if (!eventOperations.isAvailable()) {
			throw new RuntimeException(INDICATION_ENGINE_HAS_NO_CONNECTION_TO_THE_DB);
		}
		if (ac != null && ac.isAgentAllowsToSend()) {
			ac.setAgentAllowToSend(false);
				ReadMessages rm = new ReadMessages();
				try {
					List<SEventFwd> res = rm.read(in, ac);
					int countProcessedMessages = res.size();
					Server.startThread();
					long tstart = System.currentTimeMillis();
					try {
						eventOperations.submitNewMessage(res, ac);
						out.write('T');
					} catch (DBException e) {
						RTLogger.print(2, "Error submitting indications",e);
						countProcessedMessages = 0;
						out.write('F');
					} finally {
						Server.stopThread(countProcessedMessages, System.currentTimeMillis() - tstart);
					}
				} catch (RuntimeException e) {
                    RTLogger.print(1, SOCKET_ERROR + e.getMessage());
                    RTLogger.print(5, SOCKET_ERROR + "SM ", e);
					out.write('F');
				} finally {
					ac.setAgentAllowToSend(true);
				}
			}
	}

    /**
     * Same flow as processMessages for monitor values, but every failure is answered with 'F' and
     * the thread priority is raised to maximum for batches over 1000 entries.
     */
    private void processMonitorValues( SDataOutputStream out, SDataInputStream in, final AgentCard ac, IEventProcessor eventOperations) {
		this.setLTO(ac);
		if (!eventOperations.isAvailable()) {
			throw new RuntimeException(INDICATION_ENGINE_HAS_NO_CONNECTION_TO_THE_DB);
		}
		if (ac != null && ac.isAgentAllowsToSend()) {
			ac.setAgentAllowToSend(false);
				ReadMonitorValues rmv = new ReadMonitorValues();
				try {
					List<SEventFwd> res = rmv.read(in, ac);
					int countProcessedMessages = res.size();
					if (res.size() > 1000) {
						Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
					}

					Server.startThread();
					long tstart = System.currentTimeMillis();
					try {
						eventOperations.submitNewMessage( res, ac);
						out.write('T');
					} catch (DBException e) {
						countProcessedMessages = 0;
						out.write('F');
					} finally {
						Server.stopThread(countProcessedMessages, System.currentTimeMillis() - tstart);
					}
				} catch (Throwable e) {
                    RTLogger.print(1, SOCKET_ERROR + e.getMessage());
                    RTLogger.print(5, SOCKET_ERROR + "SMV ", e);
					try{out.write('F');}catch(Throwable e2){}
				} finally {
					ac.setAgentAllowToSend(true);
				}
			}
	}

    /**
     * A second ping for a card whose ping is still running gets '0' at once. Otherwise the card is
     * fully re-queried when it has a related server or needs checking, or it is offered details
     * and updates with a '2' that the agent accepts with '3', ending with '0'.
     */
    private void processPing(SDataOutputStream sdos, SDataInputStream in, String remoteIP, AgentCard ac) throws IOException {
		if (ac == null) {
			throw new IOException("processPing can't work with AC=null");
		}
    	
    	if (runningPings.putIfAbsent(ac, ac) != null) {
			sdos.write('0');  
		} else {
	    	ac.setLastPingFromAgentTimestamp( System.currentTimeMillis());
			try {
				if (ac.getRelatedServer() != null || ac.needsToBeChecked()) {
					ac.setRelatedServer(null);
					try {
						ac.askAgentDetails(sdos, in, remoteIP, connectedViaHostOrIP);
					} catch (NullAgentID e) {
						throw new IOException("not able to read agentID");
					}
				} else {
					this.setLTO(ac);
					if (ac.isAgentDetailsNeeded()) {
						sdos.write('2');
						char ch = (char)in.read();
						if (ch == '3') {
							try {
								ac.askAgentDetails(sdos, in, remoteIP, connectedViaHostOrIP);
							} catch (NullAgentID e) {
								throw new IOException("not able to read agentID");
							}
						}
					}

					if (ac.pendingUpdates() || ac.isPendingDeployments4Firewalled()) {
						sdos.write('2');
						char ch = (char)in.read();
						if (ch == '3'){
							ac.sendUpdates(m_socket, sdos, in);
						}
					}

					sdos.write('0');
				}
    		} finally {
				// Removed in finally so a failed ping doesn't block later pings for this agent.
				runningPings.remove(ac);
			}
		}
    }

	/**
	 * Caught separately in processIncomingData and logged at level 5 only.
	 */
	public static class AgentMustSendHBFirst extends IOException {
		public AgentMustSendHBFirst() {
			super(COMMUNICATION_ABORTED_DUE_TO_UNKNOWN_IP_THE_AGENT_MUST_SEND_HB_FIRST);
		}
	}

	public static class DbOffline extends IOException {
		public DbOffline() {
			super(INDICATION_ENGINE_HAS_NO_CONNECTION_TO_THE_DB);
		}
	}

	/**
	 * Canonical paths resolve ".." and links, and the appended separator stops a sibling such as
	 * "ab123" from matching the directory "ab12".
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Replies 'F' or 'T' for the folder, then handles files while the agent sends true: 'D' for
	 * done or rejected, 'S' to retry later, or 'T' with the resume position and byte limit before
	 * the data.
	 */
	private void processIncomingFiles(SDataInputStream in, SDataOutputStream out, AgentCard ac) throws IOException {
		File filetransferFolder = new File("./srv/ft");
		if (!filetransferFolder.exists() || !filetransferFolder.isDirectory()) {
			out.write('F');
			RTLogger.print(1, "FT directory does not exist: {}", filetransferFolder.getAbsolutePath());
			return;
		}
		out.write('T');

		long time = System.currentTimeMillis();
		while (in.readBoolean()) {

			String name = in.readUTF(); //here plain string
			long size = in.readLong();
			long lmt = in.readLong();
			// The agent ID must have at least two characters: "ab12" is stored under
			// ./srv/ft/a/b/ab12.
			File agentDirL1 = new File(filetransferFolder,""+ac.getAgentID().charAt(0));
			File agentDirL2 = new File(agentDirL1,""+ac.getAgentID().charAt(1));
			File agentDir = new File(agentDirL2, ac.getAgentID());
			if (!agentDir.exists()) {
				if (!agentDir.mkdirs()) {
					out.write('F');
					RTLogger.print(1, "FT failed to create the agent directory: {}", agentDir.getAbsolutePath());
					return;
				}
			}

			File fl = new File(agentDir, name+"_"+lmt);
			// A name such as "../x" resolves outside the agent directory and is answered 'D', so
			// the agent won't offer it again.
			if (!isInsideDirectory(agentDir, fl)) {
				out.write('D'); //not accepted, don't send next time
				RTLogger.print(1, "FT file name outside the agent directory rejected from agent : " + ac.getAgentID());
				continue;
			}
			long freeOnDisk;
			try {
				freeOnDisk = fl.getParentFile().getUsableSpace();
			} catch (Throwable tex) {
				RTLogger.print(1, "Error getting free disk", tex);
				// If usable space can't be read, it is treated as unlimited and the transfer
				// proceeds.
				freeOnDisk = Long.MAX_VALUE;
			}

			if (fl.exists() && fl.length() == size){
				out.write('D'); //Done, this file is OK, don't send next time
			} else if (System.currentTimeMillis() - time > 10_000) {
				out.write('S'); //Sleep and send next time
			} else {
				long position = 0;

				// A shorter existing file resumes at its length: size 1000 with 400 on disk gives
				// position 400 and needs 600 free bytes; a longer one restarts at 0.
				if (fl.exists() && fl.length() < size) {
					position = fl.length();
				}
				if (size - position > freeOnDisk) {
					out.write('S'); //Sleep and send next time
					RTLogger.print(1, "Not enough disk space to receive file");
				} else {
					out.write('T');
					out.writeLong(position); //from where should be resumed

					out.writeLong(MB50); //limit how many bytes agent must send before requesting next iteration
					try {
						// Appends when resuming; end of file only adds a log entry, and the 'T'
						// acknowledgement is sent either way.
						if (in.readFileEncoded(fl.getAbsolutePath(), position != 0)) {
							boolean isEOF = in.readBoolean();
							if (isEOF) {
								RTLogger.print(1, "File recieved from agent : "+ ac.getAgentID()+ " file name :"+fl.getName());
							}
							out.write('T');
						} else {
							out.write('F');
						}
					} catch (IOException ex3) {
						RTLogger.print(1, "FT error ", ex3);
						out.write('F');
					}
				}
			}
		}
	}

}
