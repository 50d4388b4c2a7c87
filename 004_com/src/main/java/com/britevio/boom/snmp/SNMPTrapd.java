/*
 * Receives SNMP v1, v2c and v3 traps on a UDP port through SNMP4J, turns each into a flat map of
 * named variables plus a text body, and hands both to an IMessage submitter. getInstance parses
 * the monitor parameters and builds one instance per monitor name. It calls preInit to set up the
 * dispatcher, message models, USM and persisted engine ID, and then loads the -usm users.
 * runMonitor starts run() on a listener thread, which binds the notification listener and blocks
 * on the session monitor until stop or a session error notifies it. SNMP4J calls processPdu for
 * each trap and authenticationFailure for each authentication failure; the two share a map of
 * failure keys that throttles repeated reports.
 */
package com.britevio.boom.snmp;

import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitor;
import com.britevio.ext.IMonitorExt;
import com.britevio.ext.IMonitorSubmitter;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.WriterConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.nonstandard.PrivAES192With3DESKeyExtension;
import org.snmp4j.security.nonstandard.PrivAES256With3DESKeyExtension;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.test.OIDTextFormatter;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.MultiThreadedMessageDispatcher;
import org.snmp4j.util.SnmpConfigurator;
import org.snmp4j.util.ThreadPool;

public class SNMPTrapd  implements	CommandResponder, IMonitorExt, Runnable, AuthenticationFailureListener {
	/**
	 * JSON array of user entries read by loadUSMFile; like the engine ID file, the path is
	 * relative to the working directory.
	 */
	public static final File            USM_FILE         = new File("spi/snmp/users.asf");
	/**
	 * Keys read from each user object in USM_FILE; the EnPass keys hold encrypted passwords, and
	 * loading replaces the plain Pass keys with them.
	 */
	public static final String          COMMENT          = "comment";
	public static final String          PRIV_PASS        = "privPass";
	public static final String          PRIV_EN_PASS     = "privEnPass";
	public static final String          PRIV_TYPE        = "privType";
	public static final String          AUTH_EN_PASS     = "authEnPass";
	public static final String          AUTH_PASS        = "authPass";
	public static final String          AUTH_TYPE        = "authType";
	public static final String          USER             = "user";
	public static final String          ENGINE_ID        = "engineID";
	public static final String          AGENT_ID         = "agentID";
	/**
	 * Name under which the sysUpTime value, or the v1 timestamp, is stored in the variable map
	 * sent with each message.
	 */
	public static final String            SYSUPTIME_VARNAME  = "T";
	/**
	 * Compared exactly with the text of each v2/v3 binding OID; that binding's value becomes the
	 * trap OID used as the message subject.
	 */
	private static String TRAPOID = ".1.3.6.1.6.3.1.1.4.1.0";

	/**
	 * Looked up in the variable map after the bindings have been copied in, to find an enterprise
	 * value for generic traps.
	 */
	private static final String SNMP_TRAP_ENTERPRISE_ID=".1.3.6.1.6.3.1.1.4.3.0";
	private static final String SNMP_TRAPS = ".1.3.6.1.6.3.1.1.5";
	/**
	 * Both the uptime OID and the same OID with a trailing .0 are taken as the uptime binding.
	 */
	private static final String SNMP_SYSUPTIME = ".1.3.6.1.2.1.1.3";
	private static final String SNMP_SYSUPTIME2 = ".1.3.6.1.2.1.1.3.0";
	private static final String GROUP_SNMP = "SNMP";
	private static final String APPL_SNMPTRAPD = "SNMPTrapd";
	/**
	 * Error code for which snmpTrapSessionError wakes the listener thread.
	 */
	private static final int ERROR_EXCEPTION = -1;
	
	/**
	 * Registry of live instances keyed by monitor name; getInstance reuses an entry and stop
	 * removes it, so a later getInstance builds a fresh instance.
	 */
	public static Map<String, SNMPTrapd> m_instances = new ConcurrentHashMap<String,SNMPTrapd>((short)2);


	/**
	 * Receives every trap and warning; it is used without a null check, so set it through
	 * setMessageSubmitter before run() or any trap.
	 */
	public	IMessage					m_msgSubmitter			= null;


	/**
	 * UDP port for the listen address unless the snmp4j.listenAddress system property overrides
	 * it; set by -p.
	 */
	public	int							m_port					= 162;
	private String						m_monitorName			= null;
	private Thread						m_listenerThread		= null;
	public boolean						m_printOutput			= false;
	/**
	 * Cleared by stop; run() drops m_trapSession only after this turns false, so a restart after a
	 * failed bind keeps the session.
	 */
	public AtomicBoolean				m_running				= new AtomicBoolean(true);
	Thread	m_publisherThread =	null;
	/**
	 * Created in preInit; also the monitor that run() waits on and that stop and
	 * snmpTrapSessionError notify.
	 */
	private	Snmp						m_trapSession			= null;
	private Address						listenAddress;
	public	USM							m_usm;

	/**
	 * preInit replaces this initial value through ensureEngineID with the persisted or a newly
	 * generated ID.
	 */
	private	byte[]						m_localEngineID			= OctetString.fromHexString("80:01:01:01:00:01:01:01").toByteArray();
	/**
	 * Maps a failure key (address, engine ID, security name, error code) to when it was last
	 * reported in milliseconds; once an entry is ten minutes old, a new report is allowed.
	 */
	private	Map<String, Long> 			m_unknownSecurityNameErrors = new ConcurrentHashMap<String, Long>();
	private	Map<Address, String>		m_serviceEngineIDs		= new ConcurrentHashMap<Address, String>();




	/**
	 * Maps a trap OID, with or without a leading dot, to the generic trap number used for G; OIDs
	 * not found here get generic 6.
	 */
	static Map<String, String> GENERIC_TRAPS = new HashMap<String,String>(14, 0.99f);
	static {
		GENERIC_TRAPS.put("1.3.6.1.6.3.1.1.5.1","0");
		GENERIC_TRAPS.put("1.3.6.1.6.3.1.1.5.2","1");
		GENERIC_TRAPS.put("1.3.6.1.6.3.1.1.5.3","2");
		GENERIC_TRAPS.put("1.3.6.1.6.3.1.1.5.4","3");
		GENERIC_TRAPS.put("1.3.6.1.6.3.1.1.5.5","4");
		GENERIC_TRAPS.put("1.3.6.1.6.3.1.1.5.6","5");
		GENERIC_TRAPS.put(".1.3.6.1.6.3.1.1.5.1","0");
		GENERIC_TRAPS.put(".1.3.6.1.6.3.1.1.5.2","1");
		GENERIC_TRAPS.put(".1.3.6.1.6.3.1.1.5.3","2");
		GENERIC_TRAPS.put(".1.3.6.1.6.3.1.1.5.4","3");
		GENERIC_TRAPS.put(".1.3.6.1.6.3.1.1.5.5","4");
		GENERIC_TRAPS.put(".1.3.6.1.6.3.1.1.5.6","5");
	}
	/**
	 * Shared by all instances; print writes to it only when m_printOutput is true.
	 */
	public static SALogger				m_logger				= new SALogger();

	


	/**
	 * Thrown by getInstance and the USM loaders when parameters or user lines cannot be used;
	 * where there is an offending line, the message quotes it.
	 */
	public	static class InitException	extends Exception {
		private static final long serialVersionUID = 1L;
		public InitException(String message, Throwable cause) {
			super(message, cause);
		}
		public InitException(String message) {
			super(message);
		}
	}

	/**
	 * Maps an SNMP4J auth or privacy protocol OID back to the short name accepted by
	 * getAuthProtocol or getPrivProtocol; AES128 comes back as AES, and null or any other OID as
	 * none.
	 */
	public static String getType(OID type) {
		if (type == null) { return "none"; }
		if (AuthMD5.ID.equals(type)) { return "MD5"; }
		if (AuthSHA.ID.equals(type)) { return "SHA"; }
		if (Priv3DES.ID.equals(type)) { return "3DES"; }
		if (PrivDES.ID.equals(type)) { return "DES"; }
		if (PrivAES128.ID.equals(type)) { return "AES"; }
		if (PrivAES192.ID.equals(type)) { return "AES192"; }
		if (PrivAES256.ID.equals(type)) { return "AES256"; }
		if (PrivAES192With3DESKeyExtension.ID.equals(type)) { return "AES192p"; }
		if (PrivAES256With3DESKeyExtension.ID.equals(type)) { return "AES256p"; }
		if (AuthHMAC192SHA256.ID.equals(type)) { return "HMAC192SHA256"; }
		if (AuthHMAC384SHA512.ID.equals(type)) { return "HMAC384SHA512"; }
		return "none";
	}
	
	public static Map<String, SNMPTrapd> getInstances() {
		return m_instances;
	}
	/**
	 * Returns the cached instance for monitorName if there is one and ignores parameters in that
	 * case; otherwise it parses parameters, initialises a new instance and registers it.
	 */
	public static IMonitor getInstance(String monitorName, String[] parameters) throws InitException {

		SNMPTrapd instance = m_instances.get(monitorName);
		if (instance == null) {
			instance = new SNMPTrapd();
			instance.m_monitorName = monitorName;

			List<String> usmLines = new ArrayList<String>();

			if (parameters != null && parameters.length > 0) {
				// Joins the arguments with spaces and splits them again so a quoted value may hold
				// spaces; e.g. -usm "0x8001 u1 SHA pw AES pw2" yields -usm and one token holding
				// the six fields, without quotes.
				StringBuilder sb = new StringBuilder();
				for (int i=0; i<parameters.length; i++) {
					sb.append(parameters[i]);
					if (i<parameters.length-1) {
						sb.append(" ");
					}
				}
				
				List<String> list = new ArrayList<String>();
				// A token is either a run that starts with a non-quote character and ends at
				// whitespace, or a quoted run up to the next quote; every quote character is then
				// removed.
				Matcher m = Pattern.compile("([^\"]\\S*|\".+?\")\\s*").matcher(sb.toString());
				while (m.find())
				    list.add(m.group(1).replace("\"", ""));// remove surrounding quotes
				
				parameters=list.toArray(new String[] {});

				try {
					for (int i=0;i<parameters.length; i++) {
						String param = parameters[i].trim();
						if (param.equalsIgnoreCase("-p")) {
							// Reads the value after -p; a missing value or a non-number falls to
							// the Throwable catch and becomes InitException.
							instance.m_port = Integer.parseInt(parameters[++i]);
						}
						
						else if (param.equalsIgnoreCase("-usm") ) {
							// ONLY Load one time on start. Check for the new users are not supported. 
							try {

								// The line is only stored here, because m_usm does not exist until
								// preInit has run.
								String line = parameters[++i];
								usmLines.add(line);
							}
							catch (ArrayIndexOutOfBoundsException e) {
								throw new InitException("Incorrect parameters. One of the -usm parameters missed a value");
							}
						}
						else if (param.equalsIgnoreCase("-engineIDhex") ) {
							try {
								// Accepts colon-separated hex; any parse failure is reported with
								// the expected format.
								instance.m_localEngineID = OctetString.fromHexString(parameters[++i]).toByteArray();
							}
							catch (Throwable t) {
								throw new InitException("Incorrect parameters -engineIDhex. String format expected: 80:01:01:01:00:01:01:01");
							}
						}
					}

				} catch (InitException ime) {
					throw ime;
				} catch (Throwable ie) {
					throw new InitException("Incorrect parameters. " + ie.getMessage(), ie);
				}
			}
			// Must run before the -usm lines are loaded, since it creates the session and m_usm
			// and loads the file users.
			instance.preInit();
			for (String line: usmLines) {
				instance.loadUser(line, instance.m_usm);
			}
			// Registered only after every step has succeeded, so a failed start leaves nothing in
			// the registry.
			m_instances.put(instance.m_monitorName, instance);
		}
		return instance;
	}


	@Override
	public	void	run() {
		try {
			// When restarted with an existing session, any earlier waiter is woken and the session
			// closed before binding again; errors here are ignored.
			if (m_trapSession != null) {
				try {
					synchronized (m_trapSession) {
						m_trapSession.notifyAll();
					}
					m_trapSession.close();
				} catch (Throwable t) {
				}
			}

			// The snmp4j.listenAddress system property, if set, replaces the whole address,
			// including the port from -p.
			Address listenAddress = GenericAddress.parse(System.getProperty("snmp4j.listenAddress", "udp:0.0.0.0/" + m_port));
			try {
	
				// A false result or an exception is reported as a warning and ends the thread
				// without waiting; the next runMonitor call starts a new thread.
				if (!m_trapSession.addNotificationListener(listenAddress, this)) {
					m_msgSubmitter.sendMessage(null, "AGENT", GROUP_SNMP, APPL_SNMPTRAPD, "Error: Failed to initialize notification listener.", "warning", null);
					return;
				}
			} catch (Exception e) {
				// Bind to port -p is failed
				m_msgSubmitter.sendMessage(null, "AGENT", GROUP_SNMP, APPL_SNMPTRAPD, "Error: Port is busy.", "warning", null);
				return;
			}
			try {
				// Blocks until stop or snmpTrapSessionError notifies the session; meanwhile traps
				// are handled on dispatcher threads.
				synchronized (m_trapSession) {
					m_trapSession.wait();
				}
			}
			catch (Throwable t)	{
				m_msgSubmitter.sendMessage(null, "AGENT", GROUP_SNMP, APPL_SNMPTRAPD, "SNMPv3Trapd stopped. Error: " + t.getMessage(), "warning", null);
			}
			try {
				m_trapSession.close();
			}
			catch (Throwable t) {}
		
		} finally {
			// Keeps the session for reuse unless stop has run.
			if (!m_running.get()) {
				m_trapSession = null;
			}
		}
		
	}

	/**
	 * Builds the SNMP4J stack in this order: engine ID, dispatcher with a three-thread pool,
	 * message models v1, v2c and v3, an outgoing UDP transport, the USM, then the users from
	 * USM_FILE.
	 */
	public void preInit() {
		ensureEngineID();
		
		// Incoming messages are processed on up to three pool threads, so processPdu and
		// authenticationFailure can run at the same time; the shared counters and maps are
		// concurrent types.
		final ThreadPool threadPool = ThreadPool.create("Trap", 3);
		MessageDispatcherImpl mDispatcher = new MessageDispatcherImpl();
		mDispatcher.addAuthenticationFailureListener(new AuthenticationFailureListener() {
			
			@Override
			public void authenticationFailure(AuthenticationFailureEvent event) {
			}
		});
		final MultiThreadedMessageDispatcher dispatcher =
			new MultiThreadedMessageDispatcher(threadPool, mDispatcher
			);

		this.m_trapSession = new Snmp(dispatcher);

		
		// Registers this instance so authentication failures reach authenticationFailure.
		mDispatcher.addAuthenticationFailureListener(this);

        // Add message processing models
        SNMP4JSettings.setOIDTextFormat(new OIDTextFormatter());
        // SNMP4JSettings and the SecurityProtocols singleton are process-wide, so the OID
        // formatter and the added privacy protocols apply to all SNMP4J use in the JVM.
        SecurityProtocols instance = SecurityProtocols.getInstance();
        instance.addDefaultProtocols();
        instance.addPrivacyProtocol(new Priv3DES());
        instance.addPrivacyProtocol(new PrivAES192With3DESKeyExtension());
        instance.addPrivacyProtocol(new PrivAES256With3DESKeyExtension());
        MPv3 mPv3 = new MPv3();
        mPv3.setSecurityProtocols(instance);
		// Set after ensureEngineID, so v3 messages are handled with the persisted engine ID.
		mPv3.setLocalEngineID(m_localEngineID);
        m_trapSession.getMessageDispatcher().addMessageProcessingModel(new MPv1());
        m_trapSession.getMessageDispatcher().addMessageProcessingModel(new MPv2c());
        m_trapSession.getMessageDispatcher().addMessageProcessingModel(mPv3);
        
        try {
	        // Add Transport Mappings
	        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping();
	        // This mapping is not the trap listener; run() binds m_port through
	        // addNotificationListener. An IOException here is only printed, and setup goes on.
	        transport.setAsyncMsgProcessingSupported(true);
	        transport.addTransportListener(m_trapSession.getMessageDispatcher());
	        m_trapSession.getMessageDispatcher().addTransportMapping(transport);
        }
        catch (IOException e) {
			e.printStackTrace();
		}
		
		// Engine boots start at 0 and the USM uses the local engine ID; discovery lets senders
		// learn that ID.
		m_usm = new USM(
			SecurityProtocols.getInstance(),
			new OctetString(m_localEngineID),
			0
		);
        m_usm.setEngineDiscoveryEnabled(true);
        // USM is the only security model given to MPv3.
        mPv3.setSecurityModels(SecurityModels.getCollection(new SecurityModel[] { m_usm }));

        m_trapSession.setContextEngineIdDiscoveryDisabled(false);
        // Must follow the USM creation, because loadUSMFile adds users to m_usm.
        loadUSMFile(USM_FILE);
        
	}
	
	/**
	 * Uses the hex engine ID stored in spi/snmp/engineid.dat when the file has content that
	 * parses; otherwise it uses a freshly generated ID and writes it to the file so later starts
	 * reuse it.
	 */
	public void ensureEngineID() {
		File eidDir = new File("spi/snmp");
		if (!eidDir.exists()) {
			eidDir.mkdirs();
		}
		// Candidate ID; the final comparison with it tells whether the file value was used.
		byte[] tempValue = MPv3.createLocalEngineID();
		File eidFile = getEngineIDFile();
		if (eidFile.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(eidFile);
				byte[] temp = new byte[256];
				// A single read of up to 256 bytes is taken as the whole hex text.
				int count = fis.read(temp);
				if (count > 0) {
					byte[] temp2 = new byte[count];
					System.arraycopy(temp, 0, temp2, 0, count);
					OctetString engineIdOctets = OctetString.fromHexString(new String(temp2));
					m_localEngineID = engineIdOctets.getValue();
				}
				else {
					m_localEngineID = tempValue;
				}
			} catch (Throwable t) {
				// Any read or parse failure falls back to the candidate, which is then written
				// over the file.
				m_localEngineID = tempValue;
			}
			finally {
				try {
					fis.close();
				} catch (Throwable t2) {}
			}
		}
		else {
			m_localEngineID = tempValue;
		}		
		// Equal only when the candidate was chosen, so an ID read from the file is not rewritten.
		if (Arrays.equals(m_localEngineID, tempValue)) {
			storeEngineID(eidFile);
		}
	}

	private File getEngineIDFile() {
		return new File("spi/snmp/engineid.dat");
	}

	/**
	 * Writes the ID as colon-separated hex text, the form OctetString.fromHexString reads back;
	 * write errors are ignored.
	 */
	private void storeEngineID(File eidFile) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(eidFile, false);
			fos.write(new OctetString(m_localEngineID).toHexString().getBytes());
		} catch (Throwable eidE) {
		} finally {
			try {
				fos.close();
			} catch (Throwable t) {

			}
		}
	}
		

	
	
	public void	processTrapV1(CommandResponderEvent cmdRespEvent) {
		System.out.println("V1 Trap received");
		HashMap<String,String> opts = new LinkedHashMap<String,String>();
		
		// The cast relies on processPdu sending only message model 0 here.
		PDUv1	v1pdu = (PDUv1) cmdRespEvent.getPDU();
		
		// Each value is stored under both a long and a short name.
		String agentAddress = v1pdu.getAgentAddress().toString();
		// IP as var name as agent address
		opts.put("IP", agentAddress);
		opts.put("A", agentAddress);
		
		String enterprise = v1pdu.getEnterprise().toString();
		opts.put("Enterprise", enterprise);
		opts.put("e", enterprise);
		
		String generic = v1pdu.getGenericTrap()+"";
		opts.put("Generic", generic);
		opts.put("G", generic);
		
		String specific = v1pdu.getSpecificTrap()+"";
		opts.put("Specific", specific);
		opts.put("S", specific);
		
		opts.put(SYSUPTIME_VARNAME, v1pdu.getTimestamp()+"");
		
		// For v1 the security name carries the community string.
		OctetString community = new OctetString(cmdRespEvent.getSecurityName());
		opts.put("Community", community.toString());
		opts.put("C", community.toString());

		// The subject uses enterprise:generic.specific, while o uses dots only; e.g. enterprise
		// 1.2.3, generic 6 and specific 7 give 1.2.3:6.7 and 1.2.3.6.7.
		String oid = enterprise+":"+generic+"."+specific;
				
		opts.put("o", enterprise+"."+generic+"."+specific);
		
        List<VariableBinding> list;
        list = new ArrayList<VariableBinding>();
        list.addAll(cmdRespEvent.getPDU().getVariableBindings());

        // # is the number of bindings; each binding is also stored under its 1-based position, so
        // key 1 holds the first binding's value.
        opts.put("#", list.size()+"");
        
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
        	VariableBinding vb = list.get(i);
        	String	variableName = vb.getOid().toString();
        	String	variableValue = vb.getVariable().toString();
        	// When a binding OID repeats, the later value overwrites the earlier one under its
        	// name, while the positional keys keep each value.
        	opts.put(variableName, variableValue);
        	opts.put((i+1)+"", vb.getVariable().toString());
        	
        	// Create a message for UI
			sb.append(variableName).append("=").append(variableValue).append("\n");
		}					

        // hostnameIP is the agent address whenever that text is non-empty; otherwise a leading
        // slash, or everything from the first slash, is removed.
        String hostnameIP=v1pdu.getAgentAddress().toString();
        if (agentAddress!=null && agentAddress.length()>0) {
        	hostnameIP = agentAddress;
        }
        else if (hostnameIP.startsWith("/")) {
			hostnameIP = hostnameIP.substring(1);
		}
		else {
			hostnameIP = hostnameIP.substring(0, hostnameIP.indexOf('/'));
		}
        // With no bindings, the text falls back to the subject OID.
        if (sb.length()==0) {
        	sb.append(oid);
        }
		m_msgSubmitter.sendMessage(hostnameIP, APPL_SNMPTRAPD, GROUP_SNMP, oid, sb.toString(), "warning", opts);

	}
	
	/**
	 * Handles message models 1 and 2 and adds nothing before the shared processing.
	 */
	public void	processTrapV2(CommandResponderEvent cmdRespEvent) {
		HashMap<String,String> opts = new LinkedHashMap<String,String>();
		processAndSend(cmdRespEvent, opts);

	}
	
	/**
	 * Adds SecurityName and processes the trap, then clears throttled failure entries for the same
	 * address, engine ID and user so that their next failure is reported at once.
	 */
	private void	processTrapV3(CommandResponderEvent cmdRespEvent) {
		HashMap<String,String> opts = new LinkedHashMap<String,String>();
		String user = new OctetString(cmdRespEvent.getSecurityName()).toString();
		opts.put("SecurityName", user);
		processAndSend(cmdRespEvent, opts);
		
		// wipe errors for the user
		if (m_unknownSecurityNameErrors.size() > 0) {
			try {
				String ipAddr = cmdRespEvent.getPeerAddress().toString();
				int p1=ipAddr.indexOf('/');
				if (p1!=-1) {
					ipAddr = ipAddr.substring(0, p1);
				}
				
				String engineID= new OctetString(cmdRespEvent.getStateReference().getSecurityEngineID()).toHexString();
				
				String key = ipAddr+"_"+engineID.replace(":", "")+"_"+user+"_";
				m_unknownSecurityNameErrors.keySet().removeIf(k -> k.startsWith(key));
				
			} catch (Throwable t) {
			}
			
		}
	}


	private void	processAndSend(CommandResponderEvent cmdRespEvent, HashMap<String,String> opts) {
		// SNMP4J's PDU type constants are negative bytes, so adding 256 gives their unsigned
		// value.
		opts.put("PDUCommand", (256+cmdRespEvent.getPDU().getType()) +"");
		// The security name is stored as the community for both v2c and v3.
		OctetString community = new OctetString(cmdRespEvent.getSecurityName());
		opts.put("Community", community.toString());
		opts.put("C", community.toString());
		opts.put("PDUErrorStatus", cmdRespEvent.getPDU().getErrorStatus()+"");
		opts.put("PDUErrorIndex", cmdRespEvent.getPDU().getErrorIndex()+"");
		
		String severity = "warning";
		
		List<VariableBinding> list;
		list = new ArrayList<VariableBinding>();
		String sysUpTime = "";
		String oid = "";
		
		
		Vector<? extends VariableBinding> bindings = cmdRespEvent.getPDU().getVariableBindings();
		
		// Takes out the uptime and trap OID bindings; if either repeats, the last one wins, and if
		// it is absent it stays an empty string. Only the remaining bindings are counted and
		// numbered.
		for (int i=0;i<bindings.size(); i++) {
			VariableBinding vb = bindings.get(i);
			String variableName = vb.getOid().toString();
			if (SNMP_SYSUPTIME2.equals(variableName) || SNMP_SYSUPTIME.equals(variableName)) {
				sysUpTime = vb.getVariable().toString();
			}
			else if (TRAPOID.equals(variableName)) {
				oid = vb.getVariable().toString();
			}
			else {
				list.add(vb);
			}
		}

        opts.put("#", list.size()+"");
        StringBuilder sb = new StringBuilder();
        // The text always starts with the uptime and trap OID lines, followed by one name=value
        // line per remaining binding.
        sb.append(SNMP_SYSUPTIME).append("=").append(sysUpTime).append("\n");
        sb.append(TRAPOID).append("=").append(oid).append("\n");
        
        opts.put(SYSUPTIME_VARNAME, sysUpTime);
        opts.put(TRAPOID, oid);

        for (int i = 0; i < list.size(); i++) {
        	VariableBinding vb = list.get(i);
        	String	variableName = vb.getOid().toString();
        	String	variableValue = vb.getVariable().toString();
        	opts.put(variableName, variableValue);
        	opts.put((i+1)+"", variableValue);
        	sb.append(variableName);
        	// Create a message for UI
			sb.append("=" + variableValue).append("\n");
		}
        
        // Generic and Specific count:
		// Map Generic and Specific for traps:
		String G,S,E;
		// Generic trap: G comes from the table and S is 0. e comes from an enterprise binding if
		// one was copied into opts, and in that case the subject becomes e:G.S.
		String generic = GENERIC_TRAPS.get(oid);
		if (generic!=null) {
			G=generic;
			opts.put("G", G);
			S="0";
			opts.put("S", S);
			String enterprise = opts.get(SNMP_TRAP_ENTERPRISE_ID);
			if (enterprise!=null) {
				E=enterprise;
				opts.put("e", E);
				StringBuilder sbb = new StringBuilder();
				sbb.append(E).append(':').append(G).append('.').append(S);
				oid = sbb.toString();
			}
			else {
				// Without that binding, e is the literal prefix plus the last character of the
				// trap OID; e.g. a trap OID ending in .5.3 gives the prefix followed by 3.
				E=".1.3.6.1.6.3.1.1.5."+oid.charAt(oid.length()-1);
				opts.put("e", E);
			}					
		}
		else {
			// Generic
			G="6";
			opts.put("G", G);
			// Specific
			int lastDot = oid.lastIndexOf('.');
			S=oid.substring(lastDot+1);
			opts.put("S", S);

			if (lastDot > 0 && oid.substring(0, lastDot).endsWith(".0")) {
				E=oid.substring(0,lastDot-2);
				opts.put("e", E);
			}
			else {
				E=oid.substring(0,Math.max(lastDot, 0));
				opts.put("e", E);
			}

		}
        
        
        
        // The peer address text is expected as ip/port; a leading slash is dropped, otherwise
        // everything from the first slash is cut off.
        String hostnameIP=cmdRespEvent.getPeerAddress().toString();
		if (hostnameIP.startsWith("/")) {
			hostnameIP = hostnameIP.substring(1);
		}
		else {
			hostnameIP = hostnameIP.substring(0, hostnameIP.indexOf('/'));
		}
		// o is the subject: the raw trap OID, or e:G.S for a generic trap that has an enterprise
		// binding.
		opts.put("o", oid);
		opts.put("A", hostnameIP);
		
		final StringBuilder sbOBJECT = new StringBuilder();
		sbOBJECT.append(E).append(':').append(G).append('.').append(S);
		sbOBJECT.toString();
		if (sb.length()==0) {
			sb.append(oid);
		}

		// Severity is always warning on this path.
		m_msgSubmitter.sendMessage(hostnameIP, APPL_SNMPTRAPD, GROUP_SNMP, oid, sb.toString(), severity, opts);
	
	}


	@Override
	public void authenticationFailure(AuthenticationFailureEvent event) {
		String error = "Unknown Authentication failure";
		switch (event.getError()) {
			case -1414: {
				error = "USM error";
				break;
			}
			case -1412: {
				error = "Wrong user name";
				break;
			}
			case -1402: {
				error = "Unsupported security model";
				break;
			}
			case 1403: {
				error = "Unsupported security level";
				break;
			}
			case 1404: {
				error = "Unknown security name";
				break;
			}
			case 1407: {
				error = "Authentication error";
				break;
			}
			case 1408: {
				error = "Authentication failure";
				break;
			}
			case 1410: {
				error = "Unknown engine ID";
				// For this code the method returns here, so the failure is neither reported nor
				// recorded.
				return;
			}
			case 1411: {
				error = "Authentication not in time window";
				break;
			}
			case 1412: {
				error = "Unsupported Authentication protocol";
				break;
			}
			case 1603: {
				error = "TSM Inadequate security level";
				break;
			}
			default: {
				break;
			}
		}
		try {
			// The key starts with the address text before any slash; the engine ID (colons
			// removed), the security name and the error code are appended only when error details
			// are present.
			String ipAddr = event.getAddress().toString();
			int p1=ipAddr.indexOf('/');
			if (p1!=-1) {
				ipAddr = ipAddr.substring(0, p1);
			}
			String key = ipAddr;
			HashMap<String,String> vars = new HashMap<String,String>();
			if (event.getErrorDetails()!=null) {
				String engineId = event.getErrorDetails().getEngineId();
				if (engineId!=null && engineId.length()>0) {
					error += " engineID: "+ engineId;
					key += "_"+engineId.replace(":", "");
					vars.put(ENGINE_ID, engineId);
				}
				String secName = event.getErrorDetails().getSecurityName();
				
				if (secName!=null && secName.length()>0) {
					error += " securityName: "+ secName;
					key += "_"+secName;
					vars.put("securityName", secName);
				}
				
				key += "_"+event.getError();
				
				vars.put("error", event.getError()+"");
				vars.put("addr", event.getAddress()+"");
			}
			if (key.length()>0) {
				System.err.println(key);
				Long lastError = m_unknownSecurityNameErrors.get(key);
				// 600000 ms is ten minutes: after a report at time t, repeats of the same key up
				// to t+600000 ms are dropped, and the first later one is reported and restamped.
				if (lastError==null || System.currentTimeMillis()-lastError>600000L) {
					m_msgSubmitter.sendMessage(ipAddr, APPL_SNMPTRAPD, GROUP_SNMP, "USM Error", 
							error, "warning", vars);
					m_unknownSecurityNameErrors.put(key, System.currentTimeMillis());
				}
			}
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void processPdu(CommandResponderEvent cmdRespEvent) {
		// Dispatches by message processing model: 0 goes to v1, 1 and 2 to the v2 path, 3 to v3.
		// Each PDU is counted, even one of unknown model, unless processing throws.
		long pt = System.nanoTime();
		switch (cmdRespEvent.getMessageProcessingModel()) {
			case 0: {
				processTrapV1(cmdRespEvent);
				break;
			}
			case 1: {
				processTrapV2(cmdRespEvent);
				break;
			}
			case 2: {
				processTrapV2(cmdRespEvent);
				break;
			}
			case 3: {
				processTrapV3(cmdRespEvent);
				break;
			}
			default: {
				System.out.println("Unknown trap version");
				break;
			}
		}
		pt = System.nanoTime()-pt;
		// startTimeNs records the time of the first processed PDU.
		if (startTimeNs == -1) {
			startTimeNs = System.nanoTime();
		}
		processedTraps.incrementAndGet();
	}
	private AtomicLong processedTraps = new AtomicLong(0);
	private long startTimeNs = -1;

	/**
	 * Number of PDUs counted by processPdu since this instance was created.
	 */
	public long	getProcessesTrapsCount() {
		return this.processedTraps.get();
	}

	public Snmp getSsmp() {
		return this.m_trapSession;
	}

	/**
	 * Hex without separators; e.g. bytes 80 01 give 8001.
	 */
	public String getLocalEngineID() {
		OctetString id = new OctetString(this.m_localEngineID);
		return id.toHexString().replace(":", "");
	}

	public void printMap(Map<String,String> map) {
		for (String key : map.keySet()) {
			System.out.println( "\"" + key + "\":\"" + map.get(key) + "\"");
		}
	}

	/**
	 * Forwards the reference text as a warning; on ERROR_EXCEPTION it notifies session, which
	 * wakes run() when that is the same object as m_trapSession.
	 */
	public void snmpTrapSessionError(Snmp session, int errorcode, Object reference) {
		m_msgSubmitter.sendMessage(null, APPL_SNMPTRAPD, GROUP_SNMP, null, reference+"", "warning", null);
		
		if (errorcode==ERROR_EXCEPTION) {
			synchronized (session) {
				try {
					session.notify();
				} catch (Throwable t){}
			}
		}
	}

	public void snmpProcessBadPacket(DatagramPacket dp) {
		print("unsupported UDP packet detected. ");
	}


	@Override
	public void setInterval(long millis) {
	}
	@Override
	public void setMonitorSubmitter(IMonitorSubmitter submitter) {
		
	}

	@Override
	public String runMonitor() {
		// Starts a new listener thread when there is no session or the previous thread has ended;
		// returns the monitor name followed by =0.
		if (m_trapSession==null || m_listenerThread==null || !m_listenerThread.isAlive()) {
			m_listenerThread = new Thread(this);
			m_listenerThread.start();
		}
		return m_monitorName+"=0";
	}


	/**
	 * A null submitter is ignored and the previous one is kept.
	 */
	public void setMessageSubmitter(IMessage submitter) {
		if (submitter!=null) {
			m_msgSubmitter=submitter;
		}
	}


	@Override
	public void stop() {
		// Wakes the thread waiting in run(), closes the session, marks the instance stopped and
		// removes it from the registry; errors such as a missing session are ignored.
		try {
			synchronized (m_trapSession) {
				try {
					m_trapSession.notify();
				}
				catch (Throwable t){}
			}
			m_trapSession.close();
		}
		catch (Throwable t) {
			
		}
		this.m_running.set(false);
		// wipe instance
		m_instances.remove(m_monitorName);
	}

	


	/**
	 * Output goes to the shared logger only when m_printOutput is set.
	 */
	public void print(String string) {
		if (m_printOutput) {
			m_logger.print(1, string);
		}
	}
	public void print(String string, Throwable t) {
		if (m_printOutput) {
			m_logger.print(1, string, t);
			m_logger.getPrintStream(false).flush();
		}
	}

	
	
	
	/***************************************************
	 * Parse the USM line
	 ***************************************************/
	Pattern userPattern = Pattern.compile("(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s*");
	/**
	 * Plain hex form, optionally prefixed by 0x; this pattern allows x anywhere and is checked
	 * before the colon form.
	 */
	Pattern hexEngineIdPattern = Pattern.compile("[0-9a-fxA-F]+");
	Pattern colonHexEngineIdPattern = Pattern.compile("[0-9a-fA-F:]+");

	/**
	 * Parses a -usm line of six whitespace-separated fields: engineID, user, authType, authPass,
	 * privType, privPass. A line that does not match, such as a comment, returns false; a matching
	 * line returns true or throws InitException.
	 */
	public boolean loadUser(String line, USM usm) throws InitException {
		boolean res = false;
		
		Matcher m = userPattern.matcher(line);
		if (m.matches()) {
			String engineID = m.group(1);
			String username = m.group(2);
			String authType = m.group(3);
			String authPass = m.group(4);
			String privType = m.group(5);
			String privPass = m.group(6);
			res = loadUser(line, usm, engineID, username, authType, authPass, privType, privPass);
			res=true;
		}
		else {
			if (line.startsWith("#")) {
				// comment line, do nothing
			}
		}
		return res;
	}			
	private boolean loadUser(String line, USM usm, String engineID, String username, String authType, String authPass,
			String privType, String privPass) throws InitException {
		boolean res = false;
		
		// Entries from USM_FILE can lack these values, and such entries are rejected here.
		if (engineID==null) {
			throw new InitException("Error: engineID is not defined. Line: "+line);
		}

		if (username==null) {
			throw new InitException("Error: username is not defined. Line: "+line);
		}
		
		// create engineID
		OctetString engineID_O = null;
		Matcher hexMatcher = hexEngineIdPattern.matcher(engineID);
		Matcher colonHexMatcher = colonHexEngineIdPattern.matcher(engineID);
		// E.g. 0x8001 and 8001 both become the two bytes 80 01, while 80:01 goes through the colon
		// parser.
		if (hexMatcher.matches()) {
			// 80010101007f000001
			// 0x80010101007f000001
			if (engineID.startsWith("0x")) {
				engineID_O = OctetString.fromHexStringPairs( engineID.substring(2) );
			}
			else {
				engineID_O = OctetString.fromHexStringPairs( engineID );
			}
		}
		else if (colonHexMatcher.matches()) {
			// 17:1e:3e:8b:bc:9f
			engineID_O = OctetString.fromHexString(engineID);
		}
		else {
			throw new InitException( "Error parsing USM line: "+line+"\n"+"Unsupported engineID format!" );
		}
		OID authProtocol = getAuthProtocol(authType);
		OID privProtocol = getPrivProtocol(privType);
		
		// Handle incorrect combinations
		if (authProtocol==null) {
			authPass = null;
		}
		if (privProtocol==null) {
			privPass = null;
		}
		
		if (privProtocol!=null && authProtocol==null) {
			throw new InitException("Error: Auth=none/Priv="+privType+" is not supported! Line: "+line);
		}
		
		if (privProtocol!=null && (privPass==null || privPass.length()==0)) {
			throw new InitException("Error: Priv="+privType+" with no password is not supported! Line: "+line);
		}
		
		if (authProtocol!=null && (authPass==null || authPass.length()==0)) {
			throw new InitException("Error: Auth="+authProtocol+" with no password is not supported! Line: "+line);
		}
		
		OctetString userName = SnmpConfigurator.createOctetString(username, null);
		UsmUser user = null;
		try {
			user = new UsmUser(
				userName ,
				authProtocol,
				SnmpConfigurator.createOctetString(authPass, null),
				privProtocol,
				SnmpConfigurator.createOctetString(privPass, null)
			);
			// The user is bound to this engine ID; any SNMP4J error is wrapped with the line and
			// the exception class.
			usm.addUser(userName , engineID_O, user);
			res = true;
		}
		catch (Throwable e) {
			throw new InitException("Error parsing USM line: "+line+"\n"+
					e.getClass().getCanonicalName()+" "+e.getMessage());
		}
		return res;
	}

	/**
	 * Case-sensitive; none and any unknown name both give null, so an unknown type means no
	 * privacy rather than an error.
	 */
	public static OID getPrivProtocol(String privType) {
		OID privProtocol = null;
		if ("DES".equals(privType)) {
			privProtocol = PrivDES.ID;
		}
		else if ("3DES".equals(privType)) {
			privProtocol = Priv3DES.ID;
		}
		else if ("AES".equals(privType) || "AES128".equals(privType)) {
			privProtocol = PrivAES128.ID;
		}
		else if ("AES192".equals(privType)) {
			privProtocol = PrivAES192.ID;
		}
		else if ("AES256".equals(privType)) {
			privProtocol = PrivAES256.ID;
		}
		else if ("AES192p".equals(privType)) {
			privProtocol = PrivAES192With3DESKeyExtension.ID;
		}
		else if ("AES256p".equals(privType)) {
			privProtocol = PrivAES256With3DESKeyExtension.ID;
		}
		else if ("none".equals(privType)) {
			privProtocol = null;
		}
		return privProtocol;
	}

	/**
	 * Case-sensitive; none and any unknown name both give null, and loadUser then treats the user
	 * as having no authentication.
	 */
	public static OID getAuthProtocol(String authType) {
		OID authProtocol = null;
		if ("MD5".equals(authType)) {
			authProtocol = AuthMD5.ID;
		}
		else if ("SHA".equals(authType)) {
			authProtocol = AuthSHA.ID;
		}
		else if ("HMAC192SHA256".equals(authType)) {
			authProtocol = AuthHMAC192SHA256.ID;
		}
		else if ("HMAC384SHA512".equals(authType)) {
			authProtocol = AuthHMAC384SHA512.ID;
		}
		else if ("none".equals(authType)) {
			authProtocol = null;
		}
		return authProtocol;
	}

	
	/**
	 * Registers three fixed users under the local engine ID, then, if the file exists, loads each
	 * JSON entry and rewrites the file once when any entry held a plain password.
	 */
	public void loadUSMFile(File file) {
		m_usm.addUser(new OctetString(m_localEngineID), new UsmUser(
			new OctetString("boom"),
			AuthMD5.ID,
			new OctetString("PLACEHOLDER_PASSWORD"),
			PrivDES.ID,
			new OctetString("PLACEHOLDER_PASSWORD")
		));
		m_usm.addUser(new OctetString(m_localEngineID), new UsmUser(
			new OctetString("boomaes"),
			AuthSHA.ID,
			new OctetString("PLACEHOLDER_PASSWORD"),
			PrivAES128.ID,
			new OctetString("PLACEHOLDER_PASSWORD")
		));
		m_usm.addUser(new OctetString(m_localEngineID), new UsmUser(
			new OctetString("boomnopriv"),
			AuthSHA.ID,
			new OctetString("PLACEHOLDER_PASSWORD"),
			null,
			null
		));
		
		if (file.exists()) {
			boolean resave=false;
	        FileReader fr = null;
	        JsonArray array = null;

        	try {
	            fr = new FileReader(file);
	            
	            array = Json.parse(fr).asArray();
	            
	            // Each element must be an object; a non-object ends the loop in the outer catch,
	            // and entries loaded before it stay loaded.
	            for (JsonValue val: array.values()) {
	                JsonObject obj = val.asObject();
	                String agentID  = obj.getString(AGENT_ID, "");
	                String engineID = obj.getString(ENGINE_ID, null);
	                String userName = obj.getString(USER, null);
	                String authType = obj.getString(AUTH_TYPE, null);
	                String authPass = obj.getString(AUTH_PASS, null);
	                String authEnPass = obj.getString(AUTH_EN_PASS, null);
	                String privType = obj.getString(PRIV_TYPE, null);
	                String privEnPass = obj.getString(PRIV_EN_PASS, null);
	                String privPass = obj.getString(PRIV_PASS, null);
	                String comment  = obj.getString(COMMENT, null);

	                // Encrypt new users 
	                if (authPass!=null) {
	                	// A plain password is encrypted and replaces its encrypted field, which
	                	// marks the file for rewriting.
	                	authEnPass = Cryptor.encrypt(authPass);
	                	obj.remove(AUTH_PASS);
	                	obj.set(AUTH_EN_PASS, authEnPass);
	                	resave = true;
	                }
	                if (privPass!=null) {
	                	privEnPass = Cryptor.encrypt(privPass);
	                	obj.remove(PRIV_PASS);
	                	obj.set(PRIV_EN_PASS, privEnPass);
	                	resave = true;
	                }

	                try {
	                	// Passwords are taken from the encrypted fields and decrypted; a bad entry
	                	// is only printed, and later entries still load. Error texts quote the
	                	// JSON object, which by now holds no plain password fields.
	                	loadUser(obj.toString(), m_usm, engineID, userName, authType, Cryptor.decrypt(authEnPass), privType, Cryptor.decrypt(privEnPass));
	                }
	                catch (Throwable e) {
	                	print(e.getMessage());
	                }
	            }	        	
        	}
        	catch (Throwable t) {
        		t.printStackTrace();
        	}
        	finally {
        		try {
        			fr.close();
        		}
        		catch (Throwable tt) {}
        	}
        	// Rewrites the whole array pretty-printed only if some password was encrypted and the
        	// file parsed.
        	if (resave && array!=null) {
				FileWriter writer = null;
				try {
		        	writer = new FileWriter(file);
		        	array.writeTo(writer, WriterConfig.PRETTY_PRINT);
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
				finally {
					try {
						writer.close();
					}
					catch (Throwable tt) {}
				}        		
			}
		}
	}
	
	

}
