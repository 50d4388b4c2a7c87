/*
 * Receives SNMP v1, v2c and v3 notifications on a UDP port and turns each one into a warning
 * message with a map of named fields, which it passes to an IMessage submitter. A listener thread
 * created by runMonitor owns the Snmp session and blocks in wait() on it. stop() or a fatal
 * session error wakes that thread, and the thread then closes the session and sets it to null so
 * the next runMonitor starts a new one. When run through main with an agent host or port, a
 * MsgSubmitter encodes each message as an Indi and queues it. A Publisher thread then writes each
 * queued Indi over TCP and waits for a one-byte reply. setMessageSubmitter must be called before
 * runMonitor, because the listener and the handlers call m_msgSubmitter without checking it.
 */
package org.snmp4j.test;

import com.britevio.boom.snmp.SALogger;
import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitor;
import com.britevio.ext.IMonitorExt;
import com.britevio.ext.IMonitorSubmitter;
import com.britevio.ext.test.NullMonSubmitter;
import com.britevio.ext.test.NullMsgSubmitter;
import com.britevio.shared.BM;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDUv1;
import org.snmp4j.SNMP4JSettings;
import org.snmp4j.Snmp;
import org.snmp4j.event.AuthenticationFailureEvent;
import org.snmp4j.event.AuthenticationFailureListener;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.MultiThreadedMessageDispatcher;
import org.snmp4j.util.ThreadPool;

/**
 * Serves as the SNMP4J responder for every received PDU, as the authentication failure listener,
 * and as the Runnable that owns the listening session; getInstance hands out one shared instance.
 */
public class TrapReceiver implements CommandResponder, IMonitorExt, Runnable, AuthenticationFailureListener {
	public static final String SYSUPTIME_VARNAME = "T";
	// snmpTrapOID.0

	private static String TRAPOID = ".1.3.6.1.6.3.1.1.4.1.0";
	private static final String SNMP_TRAP_ENTERPRISE_ID = ".1.3.6.1.6.3.1.1.4.3.0";
	private static final String SNMP_TRAPS = ".1.3.6.1.6.3.1.1.5";
	/**
	 * processAndSend treats both the sysUpTime column OID and its .0 instance as the uptime
	 * binding.
	 */
	private static final String SNMP_SYSUPTIME = ".1.3.6.1.2.1.1.3";
	private static final String SNMP_SYSUPTIME2 = ".1.3.6.1.2.1.1.3.0";
	private static final String GROUP_SNMP = "SNMP";
	private static final String APPL_SNMPTRAPD = "SNMPTrapd";
	/**
	 * Error code that snmpTrapSessionError treats as fatal; it wakes the thread waiting on the
	 * session.
	 */
	private static final int ERROR_EXCEPTION = -1;
	/**
	 * Singleton returned by getInstance. stop() clears it, so the next getInstance builds a new
	 * receiver. The static print methods log only while it is set.
	 */
	public static TrapReceiver m_instance = null;

	public IMessage m_msgSubmitter = null;

	/**
	 * Default listen port, replaced by a -p argument; used only when the snmp4j.listenAddress
	 * system property is absent.
	 */
	public int m_port = 162;

	private String m_monitorName = null;
	private Thread m_listenerThread = null;
	/**
	 * Gates both static print methods; main sets it from the -v flag.
	 */
	public boolean m_printOutput = false;
	/**
	 * Read by the Publisher loop on every pass; stop() clears it so that loop ends.
	 */
	public AtomicBoolean m_running = new AtomicBoolean(true);

	Publisher m_publisher = null;
	Thread m_publisherThread = null;

	/**
	 * The session also serves as the monitor for the wait in run and the notify in stop and
	 * snmpTrapSessionError. run sets it to null when it exits, which runMonitor uses to decide
	 * whether to start a listener.
	 */
	private Snmp m_trapSession = null;
	private Address listenAddress;

	/**
	 * Maps the standard generic trap OIDs, with and without a leading dot, to v1 generic trap
	 * numbers "0".."5", so v2c/v3 traps get a G field. Capacity 14 at load factor 0.99 gives a
	 * threshold of 13, which holds the 12 entries without a resize.
	 */
	static Map<String, String> GENERIC_TRAPS = new HashMap<String, String>(14, 0.99f);

	static {
		// without leading dot
		GENERIC_TRAPS.put("1.3.6.1.6.3.1.1.5.1", "0"); // coldStart
		GENERIC_TRAPS.put("1.3.6.1.6.3.1.1.5.2", "1"); // warmStart
		GENERIC_TRAPS.put("1.3.6.1.6.3.1.1.5.3", "2");// linkDown
		GENERIC_TRAPS.put("1.3.6.1.6.3.1.1.5.4", "3");// linkUp
		GENERIC_TRAPS.put("1.3.6.1.6.3.1.1.5.5", "4"); // authenticationFailure
		GENERIC_TRAPS.put("1.3.6.1.6.3.1.1.5.6", "5"); // egpNeighborLoss

		// with leading dot
		GENERIC_TRAPS.put(".1.3.6.1.6.3.1.1.5.1", "0"); // coldStart
		GENERIC_TRAPS.put(".1.3.6.1.6.3.1.1.5.2", "1"); // warmStart
		GENERIC_TRAPS.put(".1.3.6.1.6.3.1.1.5.3", "2");// linkDown
		GENERIC_TRAPS.put(".1.3.6.1.6.3.1.1.5.4", "3");// linkUp
		GENERIC_TRAPS.put(".1.3.6.1.6.3.1.1.5.5", "4"); // authenticationFailure
		GENERIC_TRAPS.put(".1.3.6.1.6.3.1.1.5.6", "5"); // egpNeighborLoss
	}
	
	// Logger  ---------------------------------------------------------------

	public static SALogger m_logger = new SALogger();
	
	// Instance --------------------------------------------------------------
	
	public static IMonitor getInstance(String monitorName, String[] parameters) {
		// single instance
		if (m_instance == null) {
			// Built only when no instance exists, so later calls return the existing receiver and
			// their monitorName and parameters have no effect.
			m_instance = new TrapReceiver();
			m_instance.m_monitorName = monitorName;	

			// parse parameters
			if (parameters != null && parameters.length > 0) {
				// concat input
				StringBuilder sb = new StringBuilder();
				// Joining then splitting on whitespace accepts a flag and its value given as one
				// element, e.g. {"-p 1162"} becomes "-p 1162" and then ["-p", "1162"].
				for (int i = 0; i < parameters.length; i++) {
					sb.append(parameters[i]);
					if (i < parameters.length - 1) {
						sb.append(" ");
					}
				}
				// split by whitespace
				parameters = sb.toString().split("\\s+");

				// A -p with no following value or a non-numeric value throws; the empty catch ends
				// parsing and leaves the port unchanged.
				try {
					for (int i = 0; i < parameters.length; i++) {
						if (parameters[i].trim().equalsIgnoreCase("-p")) {
							// Pre-incrementing i consumes the value so the loop does not test it
							// as a flag.
							m_instance.m_port = Integer.parseInt( parameters[++i] );
						}
					}
				} catch (Throwable tr) {
				}
			}		
		}
		
		return m_instance;
	}
	
	/**
	 * Listener thread body. It replaces any earlier session, registers for notifications, installs
	 * the v1/v2c/v3 processing models and USM users, then blocks until notified; m_trapSession is
	 * null again once it returns.
	 */
	public void run() { 		
		try {		
			// Any leftover session is woken and closed first, so its waiting thread exits and its
			// port binding is released.
			if (m_trapSession != null) {
				try {
					synchronized(m_trapSession) {
						m_trapSession.notifyAll();
					}	
					m_trapSession.close();
				}catch (Throwable t) {
				}
			}

			// Set up the command responder
			ThreadPool threadPool = ThreadPool.create("Trap", 3);

			MessageDispatcherImpl messageDispatcher = new MessageDispatcherImpl();

			// Incoming messages are handed to a pool of three threads, so processPdu can run
			// concurrently for different traps; the shared counters it touches are atomic for that
			// reason.
			MultiThreadedMessageDispatcher mtDispatcher = new MultiThreadedMessageDispatcher(
					threadPool, messageDispatcher);

			m_trapSession = new Snmp(mtDispatcher);

			// Authentication failures reported by the dispatcher reach authenticationFailure
			// below.
			messageDispatcher.addAuthenticationFailureListener(TrapReceiver.this);
			
			Address listenAddress = GenericAddress.parse(System.getProperty(
					"snmp4j.listenAddress", "udp:0.0.0.0/" + m_port));					

			try {
				// A false result and an exception both report a warning, close the session, stop
				// the pool and return, so the finally block resets the session and the next
				// runMonitor tries again.
				if (!m_trapSession.addNotificationListener(listenAddress,
						this)) {
					m_msgSubmitter.sendMessage(null, "AGENT", GROUP_SNMP,
							APPL_SNMPTRAPD, "Error: Failed to initialize notification listener.",
							"warning", null);
					closeSession(threadPool);
					return;
				}
			} catch (Exception e) {
				m_msgSubmitter.sendMessage(null, "AGENT", GROUP_SNMP,
						APPL_SNMPTRAPD, "Error: Port is busy.",
										   "warning", null);
				closeSession(threadPool);
				return;
			}

			// custom OID text formatting
			SNMP4JSettings.setOIDTextFormat(new OIDTextFormatter());

			// init v3 message processing model
			SecurityProtocols protocols = SecurityProtocols.getInstance();
			// Registers the library's default authentication and privacy protocols so the MD5,
			// SHA, DES and AES128 IDs used by the users below are known.
			protocols.addDefaultProtocols();

			MPv3 mPv3 = new MPv3();
			mPv3.setSecurityProtocols(protocols);

			// v1, v2c and v3 models are all installed; processPdu dispatches on the model number
			// each event reports.
			m_trapSession.getMessageDispatcher().addMessageProcessingModel(
					new MPv1());
			m_trapSession.getMessageDispatcher().addMessageProcessingModel(
					new MPv2c());
			m_trapSession.getMessageDispatcher().addMessageProcessingModel(mPv3);

			// The USM uses a locally generated engine ID with an engine boots value of 0.
			USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(
					MPv3.createLocalEngineID()), 0);

			// Three v3 users are registered: boom (MD5 auth, DES privacy), boomaes (SHA auth,
			// AES128 privacy) and boomnopriv (SHA auth, no privacy).
			usm.addUser(new OctetString("boom"), new UsmUser(
					new OctetString("boom"), AuthMD5.ID, new OctetString(
							"PASSPHRASE_PLACEHOLDER"), PrivDES.ID, new OctetString("PASSPHRASE_PLACEHOLDER")));
			usm.addUser(new OctetString("boomaes"), new UsmUser(
					new OctetString("boomaes"), AuthSHA.ID, new OctetString(
							"PASSPHRASE_PLACEHOLDER"), PrivAES128.ID, new OctetString("PASSPHRASE_PLACEHOLDER")));
			usm.addUser(new OctetString("boomnopriv"), new UsmUser(
					new OctetString("boomnopriv"), AuthSHA.ID, new OctetString(
							"PASSPHRASE_PLACEHOLDER"), null, null));

			// The USM is added to the global SecurityModels registry, not only to this session.
			SecurityModels.getInstance().addSecurityModel(usm);
			try {
				// The listener thread parks here; dispatcher threads keep delivering PDUs to
				// processPdu until stop() or snmpTrapSessionError notifies the session.
				synchronized (m_trapSession) {
					m_trapSession.wait();
				}
			} catch (InterruptedException e) {
				// An interrupt ends the wait early and is reported as a stopped receiver before
				// the session is closed.
				m_msgSubmitter.sendMessage(null, "AGENT", GROUP_SNMP,
						APPL_SNMPTRAPD, "SNMPTrapd stopped. Error: "
								+ e.getMessage(),
								"warning", null);				
			}
			try {
				m_trapSession.close();
			}catch (Throwable tr) {				
			}
		} finally {
			// Resetting the field on every exit path is what lets runMonitor detect that the
			// listener has ended.
			m_trapSession = null;
		}
	}

	/**
	 * Closes the session, ignoring close errors, and always stops the thread pool.
	 */
	private void closeSession(ThreadPool pool) {
		try {
			m_trapSession.close();
		} catch (Throwable t) {
		}
		pool.stop();
	}

	public void processTrapV1(CommandResponderEvent event) {
		System.out.println("V1 Trap received");
		
		// A LinkedHashMap keeps insertion order, so the encoded message lists v1 fields in the
		// order they are added here.
		HashMap<String, String> opts = new LinkedHashMap<String, String>();

		PDUv1 pdu = (PDUv1) event.getPDU();

		String agentAddress = pdu.getAgentAddress().toString();
		// Each v1 field is stored under a long key and a short key, e.g. "Enterprise" and "e".
		opts.put("IP", agentAddress);
		opts.put("A", agentAddress);

		String enterprise = pdu.getEnterprise().toString();
		opts.put("Enterprise", enterprise);
		opts.put("e", enterprise);

		String generic = ""+ pdu.getGenericTrap(); 
		opts.put("Generic", generic);
		opts.put("G", generic);

		String specific = "" + pdu.getSpecificTrap();
		opts.put("Specific", specific);
		opts.put("S", specific);
				
		// Under key "T" a v1 trap carries its own timestamp field as the uptime.
		opts.put(SYSUPTIME_VARNAME, "" + pdu.getTimestamp());

		// For a v1 message the security name is the community string.
		OctetString community = new OctetString(event.getSecurityName());
		opts.put("Community", community.toString());
		opts.put("C", community.toString());
		
		// Example: enterprise 1.3.6.1.4.1.9, generic 6, specific 5 gives object
		// "1.3.6.1.4.1.9:6.5" and field o "1.3.6.1.4.1.9.6.5".
		String oid = enterprise + ":" + generic + "." + specific;
		opts.put("o", enterprise + "." + generic + "." + specific);

		List<VariableBinding> list = new ArrayList<VariableBinding>();
		list.addAll(event.getPDU().getVariableBindings());

		opts.put("#", "" + list.size());

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			VariableBinding vb = list.get(i);
			String variableName = vb.getOid().toString();
			String variableValue = vb.getVariable().toString();

			// Each binding is stored under its OID text and under its 1-based position, e.g. the
			// second binding under "2", while "#" holds the count.
			opts.put(variableName, variableValue);
			opts.put("" + (i + 1), vb.getVariable().toString());

			sb.append(variableName).append("=").append(variableValue).append(
					"\n");
		}

		String hostnameIP = pdu.getAgentAddress().toString();
		// A non-empty agent address string is used as the message node.
		if (agentAddress != null && agentAddress.length() > 0) {
			hostnameIP = agentAddress;
		} else {
			if (hostnameIP.startsWith("/")) {
				hostnameIP = hostnameIP.substring(1);
			} else {
				hostnameIP = hostnameIP.substring(0, hostnameIP.indexOf('/'));
			}
		}
	
		// With no bindings the message text falls back to the object string.
		if (sb.length() == 0) {
			sb.append(oid);
		}
		
		// The argument order is node, application, message group, object, text, severity, fields.
		m_msgSubmitter.sendMessage(hostnameIP, APPL_SNMPTRAPD, GROUP_SNMP, oid, sb
				.toString(), "warning", opts);		
	}

	public void processTrapV2(CommandResponderEvent event) {
		// A plain HashMap gives no fixed field order in the encoded message, unlike the v1 path.
		HashMap<String, String> opts = new HashMap<String, String>();
		processAndSend(event, opts);
	}

	/**
	 * Shared by the v2c and v3 paths; it builds the fields, derives v1-style E/G/S values from the
	 * trap OID, and sends one warning message.
	 */
	private void processAndSend(CommandResponderEvent event,
			HashMap<String, String> opts) {
		// The PDU type value is offset by 256.
		opts.put("PDUCommand", "" + (256 + event.getPDU().getType()));

		OctetString community = new OctetString(event.getSecurityName());
		opts.put("Community", community.toString());
		opts.put("C", community.toString());

		opts.put("PDUErrorStatus", "" + event.getPDU().getErrorStatus());
		opts.put("PDUErrorIndex", "" + event.getPDU().getErrorIndex());

		String severity = "warning";
		
		List<VariableBinding> list = new ArrayList<VariableBinding>();
		String sysUpTime = "";
		String oid = "";
		// sysUpTime and snmpTrapOID bindings are pulled out and every other binding is kept in
		// list; if one occurs twice the last wins, and a missing one leaves an empty string.
		Vector<? extends VariableBinding> bindings = event.getPDU().getVariableBindings();
		for (int i = 0; i < bindings.size(); i++) {
			VariableBinding vb = bindings.get(i);
			String name = vb.getOid().toString();
			if (SNMP_SYSUPTIME2.equals(name) || SNMP_SYSUPTIME.equals(name)) {
				sysUpTime = vb.getVariable().toString();				
			} else if (TRAPOID.equals(name)) {
				oid = vb.getVariable().toString();				
			} else {
				list.add(vb);
			}
		}
		
		
		// "#" and the numbered keys count only the remaining bindings, so "1" is the first binding
		// after the uptime and trap OID ones.
		opts.put("#", "" + list.size());
		StringBuilder sb = new StringBuilder();		
		// The text always starts with the uptime and trap OID lines, even when their values are
		// empty.
		sb.append(SNMP_SYSUPTIME).append("=").append(sysUpTime).append(
		"\n");
		sb.append(TRAPOID).append("=").append(oid).append(
		"\n");		
		opts.put(SYSUPTIME_VARNAME, sysUpTime);
		opts.put(TRAPOID, oid);
		
		for (int i = 0; i < list.size(); i++) {
			VariableBinding vb = list.get(i);
			String name = vb.getOid().toString();
			String value = vb.getVariable().toString();
			opts.put(name, value);
			opts.put("" + (i + 1), value);
			sb.append(name);
			sb.append("=" +value).append("\n");
		}
		
		String E, S, G; 
		// The table holds both dotted forms, so the trap OID matches with or without a leading
		// dot.
		String generic = GENERIC_TRAPS.get(oid);
		
		// For a generic trap G comes from the table and S is "0". E is taken from the enterprise
		// binding, which the binding loop stored in opts under its OID text, if that binding is
		// present.
		if (generic != null) {
			// we have generic trap
			G = generic; // generic trap type
			opts.put("G", G);
			S = "0";
			opts.put("S", S);
			String enterprise = opts.get(SNMP_TRAP_ENTERPRISE_ID);
			if (enterprise != null) {
				// enterprise
				E = enterprise;
				// Example: enterprise 1.3.6.1.4.1.9 with linkDown (G "2") rewrites oid to
				// "1.3.6.1.4.1.9:2.0".
				oid =  new StringBuilder().append(E).append(':').append(G).append('.').append(S).toString();
				opts.put("e", E);
			} else {
				//<trap>
				E = SNMP_TRAPS + "." + oid.charAt(oid.length() -1);
				opts.put("e", E);
			}
		} else {
			//enterprise 
			//<enterprise>.0.<specTrap>
			G = "6"; // enterprise specific trap type
			opts.put("G", G);
			// With no dot, lastIndexOf gives -1, so S is the whole OID and Math.max below makes E
			// empty; an empty oid gives empty S and E.
			int last = oid.lastIndexOf('.');			
			S = oid.substring(last + 1);		
			opts.put("S", S);
			
			// For an enterprise-specific trap OID of the form <enterprise>.0.<specific>, for
			// example "1.3.6.1.4.1.9.0.5", S is "5" and E is "1.3.6.1.4.1.9", which drops the
			// ".0". Without a ".0" arc right before the last dot (for example "1.3.6.10.5"), only the
			// last arc is cut off.
			if (last >= 2 && oid.charAt(last-1) == '0' && oid.charAt(last-2) == '.') {
				E = oid.substring(0, last-2);;
				opts.put("e", E);
			} else {
				E = oid.substring(0, Math.max(last, 0));
				opts.put("e", E);
			}
		}
		
		// The peer address text is cut at its slash: a leading slash is dropped, otherwise the
		// part before the first slash is kept.
		String hostnameIP = event.getPeerAddress().toString();
		if (hostnameIP.startsWith("/")) {
			hostnameIP = hostnameIP.substring(1);
		} else {
			hostnameIP = hostnameIP.substring(0, hostnameIP.indexOf('/'));
		}			

		// Field o holds the rewritten object only in the generic-with-enterprise case; otherwise
		// it is the raw trap OID.
		opts.put("o", oid);
		opts.put("A", hostnameIP);		
		
		
		StringBuilder sbOBJECT = new StringBuilder();
		sbOBJECT.append(E).append(':').append(G).append('.').append(S);
		String OBJET = sbOBJECT.toString();

		if (sb.length() == 0) {
			sb.append(oid);
		}


		m_msgSubmitter.sendMessage(hostnameIP, APPL_SNMPTRAPD, GROUP_SNMP, oid,
				sb.toString(), severity, opts);
	}

	/**
	 * v3 adds the USM user name, built from the security name bytes with the platform charset,
	 * then follows the v2c path.
	 */
	private void processTrapV3(CommandResponderEvent event) {
		HashMap<String, String> opts = new HashMap<String, String>();

		opts.put("USMName", new String(event.getSecurityName()));

		processAndSend(event, opts);
	}

	/**
	 * Maps SNMP4J authentication status codes to text and sends a warning with the sender address
	 * as node. The unknown engine ID code returns without a message, and codes not listed are sent
	 * as "Unknown Authentication failure".
	 */
	public void authenticationFailure(AuthenticationFailureEvent event) {
		String error = "Unknown Authentication failure";
		switch (event.getError()) {
		case 1408:
			error = "Authentication failure";
			break;
		case 1411:
			error = "Authentication not in time window";
			break;
		case 1410:
			error = "Unknown engine ID";
			// not reported
			return;
		case -1414:
			error = "USM error";
			break;
		case 1403:
			error = "Unsupported security level";
			break;
		case -1402:
			error = "Unsupported security model";
			break;
		case 1404:
			error = "Uknown security name";
			break;
		case -1412:
			error = "Wrong user name";
			break;
		case 1407:
			error = "Authentication error";
			break;
		case 1412:
			error = "Unsupported Authentication protocol";
			break;
		case 1603:
			error = "TSM Inadequate security level";
			break;
		}
		m_msgSubmitter.sendMessage(event.getAddress().toString(), APPL_SNMPTRAPD,
				GROUP_SNMP, "USM Error", error,
				"warning", null);
	}
		
	/**
	 * Counts PDUs across all dispatcher threads.
	 */
	private AtomicInteger processedTraps = new AtomicInteger(0);
	
	/**
	 * Set after the first PDU is handled; the rate below is measured from that moment.
	 */
	private long startTimeNs = -1;
	
	/**
	 * Routes each PDU by message processing model number: 0 to the v1 path, 1 and 2 to the v2
	 * path, 3 to the v3 path.
	 */
	public void processPdu(CommandResponderEvent event) {
		long pt = System.nanoTime();
		switch (event.getMessageProcessingModel()) {
		case 1: // SNMPv2c  		
		case 2:
			processTrapV2(event);
			break;
		case 0: // SNMPv1
			processTrapV1(event);
			break;
		case 3: // SNMPv3
			processTrapV3(event);
			break;
		default:
			System.out.println("Unknown trap version");
		}
		pt = System.nanoTime() - pt;
		if (startTimeNs == -1) {
			startTimeNs = System.nanoTime();
		}
		int processed = processedTraps.incrementAndGet();
		// Prints on the 1st, 1001st, 2001st PDU and so on. Example: the 1001st arriving 2e9 ns
		// after the start gives 1001 / 2e9 * 1e9 = 500.5/s.
		if (processed % 1000 == 1) {
			long time = (System.nanoTime() - startTimeNs);			
			System.out.println("Processed " + (double) processed/time*1000000000 + "/s, total=" +processed);
		}
	}

	/**
	 * Prints every entry as "key":"value" on its own line.
	 */
	public void printMap(Map<String, String> map) {
		for (String key : map.keySet()) {
			System.out.println('"' + key + '"' + ":" + '"' + map.get(key) + '"');
		}
	}

	/**
	 * Reports the ref text as a warning. For ERROR_EXCEPTION it also wakes the thread waiting on
	 * the session, so run closes it and ends, and the next runMonitor starts a new listener.
	 */
	public void snmpTrapSessionError(Snmp session, int error, Object ref) {
		m_msgSubmitter.sendMessage(null, APPL_SNMPTRAPD, GROUP_SNMP,
				null, "" + ref, "warning",
				null);
		if (error == ERROR_EXCEPTION) {
			synchronized(session) {
				try {
					session.notify();
				}catch(Throwable tr) {
				}
			}			
		}
	}

	/**
	 * Logged only when output printing is enabled.
	 */
	public void snmpProcessBadPacket(DatagramPacket dp) {
		print("unsupported UDP packet detected. ");
	}	

	public void setInterval(long m) {

	}

	public void setMonitorSubmitter(IMonitorSubmitter m_monSubmitter) {

	}

	/**
	 * Called periodically by main; starts a listener thread when there is no session, either
	 * because none has started or because run has ended. It always reports a value of 0 for the
	 * monitor name.
	 */
	public String runMonitor() {	
		 if (m_trapSession == null || !m_listenerThread.isAlive()) {
		 	m_listenerThread = new Thread(this);
		 	m_listenerThread.start();
	     }		
		return m_monitorName + "=" + 0;
	}

	/**
	 * A null submitter is ignored and the previous one is kept.
	 */
	public void setMessageSubmitter(IMessage m_msgSubmitter) {

		if (m_msgSubmitter != null) {
			this.m_msgSubmitter = m_msgSubmitter;
		}
	}

	/**
	 * Wakes the listener wait, closes the session, clears m_running so the Publisher loop ends,
	 * and drops the singleton. If no session exists, the resulting exception is swallowed and the
	 * flags are still reset.
	 */
	public void stop() {
		try {
		 	synchronized(m_trapSession) {
		 		try {
		 			m_trapSession.notify();
		 		} catch (Throwable tr) {
		 			
		 		}
		 	}
			
			m_trapSession.close();
		}catch (Throwable tr) {			
		}		
		m_running.set(false);
		m_instance = null;
	}


	/**
	 * Logs at level 1 only while an instance exists with m_printOutput set.
	 */
	public static void print(String msg) {
		if ((m_instance != null) && m_instance.m_printOutput) {		
			m_logger.print(1, msg);
		}
	}

	public static void print(String msg, Throwable tr) {
		if ((m_instance != null) && m_instance.m_printOutput) {
			m_logger.print(1, msg, tr);			
		}
	}
	
	/**
	 * Standalone entry point. Flags: -ap port and -ah host both enable forwarding to the agent, -v
	 * enables printing, -logcount and -logsize set log rotation. A bad -ap value or an
	 * unresolvable -ah host exits with status 1.
	 */
	public static void main(String parameters[]) {
		boolean sendDataToBoomAgent = false;
		int boomAgentPort = BM.AGENT_PORT;
		String boomAgentHost = "localhost";
		try {
			// The default agent host is the local host name; if lookup fails it stays "localhost".
			boomAgentHost = InetAddress.getLocalHost().getHostName();
		}catch (Throwable tr) {			
		}
		boolean printOutput = false;
		if (parameters != null && parameters.length > 0) {
			// concat input
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < parameters.length; i++) {
				sb.append(parameters[i]);
				if (i < parameters.length - 1) {
					sb.append(" ");
				}
			}
			// split by whitespace
			parameters = sb.toString().split("\\s+");
			
			// Logger  ---------------------------------------------------------
			m_logger.setLevel(-1);
			m_logger.setMaxCount(5);
			m_logger.setMaxSize(10 * 1024 * 1024); // 10 MB by default
			
			try {
				for (int i = 0; i < parameters.length; i++) {
					if (parameters[i].trim().equalsIgnoreCase("-ap")) {
						sendDataToBoomAgent = true;
						boomAgentPort = Integer.parseInt( parameters[++i] );
					} else if (parameters[i].trim().equalsIgnoreCase("-ah")) {
						sendDataToBoomAgent = true;
						boomAgentHost = parameters[++i];
						InetAddress.getByName(boomAgentHost);
					} else if (parameters[i].trim().equalsIgnoreCase("-v")) {
						printOutput = true;
					} else if (parameters[i].trim().equalsIgnoreCase("-logcount")) {
						try {
							int lc = Integer.parseInt( parameters[++i] );
							m_logger.setMaxCount(lc);							
						}catch (Throwable tr) {
						}
					} else if (parameters[i].trim().equalsIgnoreCase("-logsize")) {
						try {
							long ls = m_logger.parseMaxSize(parameters[++i]);
							// Sizes of 1024 bytes or less are ignored, keeping the 10 MB default.
							if (ls > 1024) {
								m_logger.setMaxSize(ls);							
							}
						}catch (Throwable tr) {
						}
					}
				}
				m_logger.setDir(".", "snmpSA_");
				m_logger.setLevel(1);
				m_logger.setEnabled(true);
				m_logger.print(1,"*********************************************************************");
				
			} catch (Throwable tr) {		
				tr.printStackTrace();
				System.exit(1);
			}
		}
		// The same split parameters go to getInstance, which reads -p from them.
		TrapReceiver mon = (TrapReceiver) TrapReceiver.getInstance("SNMP4jTestMonitor", parameters);
		mon.m_printOutput = printOutput;
		MsgSubmitter msgSubmitter = null;
		// With forwarding, messages are queued by MsgSubmitter and sent by the Publisher;
		// otherwise null submitters are installed.
		if (sendDataToBoomAgent) {
			mon.setMonitorSubmitter(mon.new MonSubmitter());
			msgSubmitter = mon.new MsgSubmitter();
			mon.setMessageSubmitter( msgSubmitter);
			mon.check(msgSubmitter.getIndiQueue(), boomAgentHost, boomAgentPort);
			
		} else {
			// void submitter if agent is not specified
			mon.setMonitorSubmitter(new NullMonSubmitter());
			mon.setMessageSubmitter(new NullMsgSubmitter());
		}
		mon.runMonitor();
		// Every second: restart the listener if it ended, restart the publisher if it stopped, and
		// log the queue backlog. Exceptions are swallowed so the loop never ends.
		while (true) {
			try {
				Thread.sleep(1000);				
				mon.runMonitor();
				
				if (msgSubmitter != null) {
					mon.check(msgSubmitter.getIndiQueue(), boomAgentHost, boomAgentPort);
				}
				
				IMessage m = mon.m_msgSubmitter;
				if (m != null && (m instanceof MsgSubmitter)) {
					MsgSubmitter ms = (MsgSubmitter) m; 
					int size = ms.m_queue.size();
					if (size > 0) {
						print("Trap Queue size: " + size);
					}
				}
			} catch (Throwable tr) {				
			}
		}
	}	

	public void check(LinkedBlockingQueue<Indi> indiQueue, String host, int port) {		
		// The publisher is built once, so only the first queue, host and port are used; later
		// calls only start a new thread once the previous run has ended.
		if (m_publisher == null) {
			m_publisher = new TrapReceiver.Publisher(indiQueue, host, port);
		}

		// create thread for execution
		
		if (m_publisherThread == null || m_publisher.m_stopped.get()) {
			m_publisherThread = new Thread(m_publisher);
			m_publisherThread.setName("Publisher");
			m_publisherThread.start();
		}
	}

	/**
	 * Discards all monitor values.
	 */
	public class MonSubmitter implements IMonitorSubmitter {
		public void submitMonitorValue(String monitor, double value,
				String object, HashMap optVars) {
		}

	}

	/**
	 * Encodes each message as an Indi and queues it for the Publisher, in a queue bounded at
	 * 100000 entries.
	 */
	public class MsgSubmitter implements IMessage {

		LinkedBlockingQueue<Indi> m_queue = new LinkedBlockingQueue<Indi>(100000);;
		
		AtomicBoolean m_queueFull = new AtomicBoolean(false);
		
		public MsgSubmitter() {
		}

		public LinkedBlockingQueue<Indi> getIndiQueue() {
			return m_queue;
		}
		
		public void sendMessage(String node, String application,
				String msggrp, String object, String text, String severity,
				HashMap optVars) {
			
			Indi indi = new Indi(node, application, msggrp, object, text, severity, optVars);

			// offer never blocks the dispatcher threads. When the queue is full the Indi is
			// dropped and only the first drop is logged, until an offer succeeds again.
			if (!m_queue.offer( indi ) ) {
				// indication is missed
				if (m_queueFull.compareAndSet(false, true)) {
					// log first time message
					TrapReceiver.print("Indication queue is full! Size: " + m_queue.size());
				}
			} else {
				if (m_queueFull.compareAndSet(true, false)) {
					// log first time message
					TrapReceiver.print("Indication queue is now accepts objects");
				}				
			}
		}
	}

    /**
     * Static, so Indi IDs increase across every receiver in the process.
     */
    public static AtomicInteger m_counter = new AtomicInteger(0);
    
    
    /**
     * One encoded message, built once in the constructor and kept as bytes.
     */
    public class Indi {

    	public int m_id = 0;
    	public String SEP = " ";
    	public ByteArrayOutputStream m_text = new ByteArrayOutputStream();
    	
    	public Indi(String node, String application,
				String msggrp, String object, String text, String severity,
				HashMap optVars) {

    		m_id = m_counter.incrementAndGet();
    		
    		// Example with no optional fields: application SNMPTrapd, group SNMP, object x:6.5,
    		// severity warning, text a=b gives Ea=SNMPTrapd g=SNMP o=x:6.5 s=warning t="a=b" with
    		// no space after E.
    		StringBuilder sb = new StringBuilder();        
	        
	        // Message format:
	        // 'E' h=.. a=.. g=.. o=.. s=.. <optional vars> t=..
	        
	        sb.append("E");
	        
	        if (node!= null && node.length() > 0) {
	            sb.append("h=").append(quote(node)).append(SEP);  
	        }
	        
	        if (application!= null && application.length() > 0) {
	            sb.append("a=").append(quote(application)).append(SEP);  
	        }
	        
	        if (msggrp!= null && msggrp.length() > 0) {
	            sb.append("g=").append(quote(msggrp)).append(SEP);  
	        }
	        
	        if (object!= null && object.length() > 0) {
	            sb.append("o=").append(quote(object)).append(SEP);  
	        }
	        
	        if (severity != null && severity.length() > 0) {
	             sb.append("s=").append(quote(severity)).append(SEP);
	        }
	        
	        // The raw map is read through Object entries: null keys are skipped and null values
	        // become the text "null".
	        if (optVars!= null) {
	            
	            Iterator<Map.Entry<Object, Object>> it = optVars.entrySet().iterator();
	            while( it.hasNext() ) {
	                
	                Map.Entry<Object, Object> entry = it.next();
	                
	                if (entry.getKey() != null) {

	                    String key = entry.getKey() + "";    
	                    String val = entry.getValue() + "";               
	                    sb.append(quote( key )).append('=').append(quote( val )).append(SEP);
	                }
	            }
	            
	        }	        
	                
	        // text is mandatory field in indi
	        sb.append("t=").append(quote(text));	        
	        
	        String str = sb.toString();
	        StringBuilder sbprint = new StringBuilder();
	        // The log line drops the leading E marker.
	        sbprint.append("Received").append(" trap {").append(m_id).append("} ").append(str.substring(1));	
	        TrapReceiver.print(sbprint.toString());
			try {				
				// String.getBytes uses the platform default charset.
				m_text.write(str.getBytes());
			} catch (IOException e) {				
				TrapReceiver.print("Error caching indi. ", e);				
			}	        
		}

    	
    	/**
    	 * Returns the input unchanged unless needsQuoting finds a special character; otherwise
    	 * wraps it in double quotes and escapes each quote and backslash, e.g. ab"c becomes
    	 * "ab\"c". An empty string is returned as is.
    	 */
    	public String quote(String in) {
    		
    		if (!needsQuoting(in)) {
    			// don't quote - return as is
    			return in;
    		}
    		
    		StringBuilder sb = new StringBuilder();
    		sb.append('"');
    		for (int i = 0; i < in.length(); i++) {
    			char current = in.charAt(i);
    			if ('"' == current || '\\' == current) {
    				sb.append('\\');
    			}
    			sb.append(current);
    		}
    		sb.append('"');
    		return sb.toString();	
    	}
    	
		private boolean needsQuoting(String in) {
			for (int i = 0; i < in.length(); i++) {
				char c = in.charAt(i);
				// A quote, backslash, equals sign, whitespace or control character forces quoting,
				// since those would break the space-separated key=value layout.
				if (c == '"' || c == '\\' || c == '=' || Character.isWhitespace(c) || Character.isISOControl(c)) {
					return true;
				}
			}
			return false;
		}
    	
		public byte[] getSubmitString() {
			return m_text.toByteArray();
		}		
		
	}
    
	/**
	 * Sends queued Indis over one TCP connection. It writes "{" on connect, then each Indi's bytes
	 * followed by a one-byte reply read where 'T' acknowledges, and "}" and a zero byte on close.
	 */
	private class Publisher implements Runnable {

		/**
		 * Set to false when run starts and to true when it ends; check starts a new thread only
		 * when it is true.
		 */
		public AtomicBoolean m_stopped = new AtomicBoolean(false);

		BlockingQueue<TrapReceiver.Indi> m_queue = null;

		String m_host;
		
		int m_port = BM.AGENT_PORT;
		
		/**
		 * Counts consecutive failures for the Indi at the head of the queue. The Publisher object
		 * is reused by check, so the count carries over across reconnects.
		 */
		int m_lastFailedIDcount = 0;

		public Publisher(BlockingQueue<TrapReceiver.Indi> queue, String host, int port) {

			m_host = host;
			m_port = port;
			
			m_queue = queue;
		}

		public void run() {
			
			m_stopped.set(false);
			
			TrapReceiver.print("Publisher started");
			
			Socket s = null;
			InputStream is = null;
			OutputStream os = null;

			// Lets connect log the agent as available only once per run.
			AtomicBoolean agentIsNotRunning = new AtomicBoolean(true);
			
			try {
				SocketAddress sa = new InetSocketAddress(InetAddress.getByName(m_host), m_port);
				
				// Blocks, retrying every second, until the agent accepts the connection.
				s = connect(agentIsNotRunning, sa);
				
				is = s.getInputStream();
				os = s.getOutputStream();

				
				while (m_running.get()) { 
				
				// Polls the queue once a second while it is empty and the receiver is running.
				while (m_running.get() && !(m_queue.size() > 0)) {
					// wait until data appears
					Thread.sleep(1000);
				}
					// peek leaves the Indi at the head until it is acknowledged or given up, so
					// after a reconnect the same Indi is sent again.
					Indi i = m_queue.peek();
					if (i != null) {
						
						TrapReceiver.print("Sending indi: " + i.m_id);
						
						// data appears 
						byte[] bytes = i.getSubmitString();		
						
						os.write(bytes);
						
						char result = 'F';
						try {
							// The read waits up to the 15 second socket timeout; end of stream
							// returns -1, which as a char is not 'T'.
							result = (char) is.read();
						} catch (Throwable e) {
							// The first five consecutive failures throw, which ends this run;
							// main's loop then restarts the publisher. On the sixth failure,
							// whether from this catch or from a non-'T' reply, the Indi is logged
							// and dropped.
							if ('T' != result) {
								m_lastFailedIDcount++;
								if (m_lastFailedIDcount <= 5) {
									throw e;
								}
								TrapReceiver.print("Agent does not accept indication. Trap{" + i.m_id
										+ "} , skipping after 5 tries. Last error: " + e.getMessage());
							}
						}
						
						if ('T' != result) {
							m_lastFailedIDcount++;
							if (m_lastFailedIDcount <= 5) {
								// after 5 tries incoming trap considered as missed
								throw new RuntimeException("Agent returns \"Fail\" response. Retry...");
							} else {							
								TrapReceiver.print("Agent does not accept indication. Trap{" + i.m_id +"}");
							}
						}
						
						// The head is removed after an acknowledgement or after giving up, and the
						// failure count restarts for the next Indi.
						m_queue.poll();
						m_lastFailedIDcount = 0;
					} 
			    }
			} catch (Throwable tr) {
				// first failed attempt: reconnect
				if (m_lastFailedIDcount == 1) {
					TrapReceiver.print("Publisher reconnects");
				} else {

					TrapReceiver.print("Publisher stopped. Error ", tr);
				}
			} finally {
				// Marking the publisher stopped lets check start a new thread on main's next pass.
				m_stopped.set(true);
				close(s, is, os);
			}			
		}

		/**
		 * Sends "}" to close the frame opened in connect, flushes, writes a zero byte, then closes
		 * the streams and socket. Each step ignores its own error so the later steps still run,
		 * including when the socket is null.
		 */
		private void close(Socket s, InputStream is, OutputStream os) {
			
			try {
				os.write("}".getBytes());
			} catch (Throwable t) {
			}
			
			try {
				os.flush();
			} catch (Throwable tr) {		
			}
			try {
				os.write(0);
			} catch (Throwable tr) {		
			}

			try {
				os.close();
			}catch (Throwable tr) {				
			}
			try {
					is.close();
			}catch (Throwable tr) {				
			}
			try {
					s.close();
			}catch (Throwable tr) {				
			}			
		}

		/**
		 * Retries once a second until connected, using a fresh socket after each failed attempt
		 * because the failed one is closed. Each socket gets a 15 second read timeout, TCP_NODELAY
		 * and a one second linger.
		 */
		private Socket connect(AtomicBoolean agentIsNotRunning, SocketAddress sa)
				throws SocketException, IOException, InterruptedException {
			boolean connected = false;
			
			Socket s = new Socket(Proxy.NO_PROXY);
			s.setSoTimeout(15000);
			s.setTcpNoDelay(true);
			// bind(null) binds an ephemeral local port before connecting.
			s.bind(null);

			s.setReuseAddress(true);
			s.setSoLinger(true, 1);
			
			while (!connected) {
				try {
					s.connect(sa);
					
					connected = true;
					if (agentIsNotRunning.compareAndSet(true, false)) {
						TrapReceiver.print("boom Agent is available");
					}					
				} catch (Throwable tr) {
					TrapReceiver.print("Can't connect. boom Agent is not running?", tr);
					
					try {
						s.close();
					} catch (Throwable tr1) {							
					}
					Thread.sleep(1000);
					
					s = new Socket(Proxy.NO_PROXY);
					s.setSoTimeout(15000);
					s.setTcpNoDelay(true);
					s.bind(null);

					s.setReuseAddress(true);
					s.setSoLinger(true, 1);
				}
			}

			// The opening "{" is sent once per connection, before any Indi.
			byte[] bytes = "{".getBytes();
			s.getOutputStream().write(bytes);
			return s;
		}		
	}

}
