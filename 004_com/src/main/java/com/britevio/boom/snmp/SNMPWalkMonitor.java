/*
 * Polls one SNMP agent and hands the numbers it returns to a monitor submitter, either unchanged
 * or after evaluating user-supplied formula lines. getInstance parses option strings into fields,
 * and then builds a v1/v2c community target or a v3 user target. Each runMonitor call reuses one
 * of two static Snmp sessions shared by all instances. It then either sends a single GET, or walks
 * the subtree below the start OID and groups the values into rows keyed by table instance. Rows
 * are submitted directly or passed through calculateAndSend, which keeps DELTA baselines across
 * calls on the same instance. Both submitters must be set before runMonitor, because failures are
 * reported through the message submitter.
 */
package com.britevio.boom.snmp;

import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitor;
import com.britevio.ext.IMonitorExt;
import com.britevio.ext.IMonitorSubmitter;
import com.britevio.ext.test.NullMonSubmitter;
import com.britevio.ext.test.NullMsgSubmitter;
import com.wl.snmp.exp4j.Expression;
import com.wl.snmp.exp4j.OpmExpressionBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.nonstandard.PrivAES192With3DESKeyExtension;
import org.snmp4j.security.nonstandard.PrivAES256With3DESKeyExtension;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.AbstractTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.PDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeListener;
import org.snmp4j.util.TreeUtils;

/**
 * Monitor that reads SNMP values by GET or by walking a subtree and submits
 * them, optionally after evaluating calculation lines.
 */
public class SNMPWalkMonitor implements IMonitorExt, PDUFactory {

	/**
	 * Used as both the group and the second category argument of every warning sent through the
	 * message submitter.
	 */
	private final static String GROUP_SNMP = "SNMPGetWalk";

	/**
	 * Prefix that marks variable names, both in row maps ("$10") and in calculation lines and
	 * object names.
	 */
	public static final String VAR = "$";

	/**
	 * Callers normally go through getInstance, which also parses the options and builds the
	 * target.
	 */
	public SNMPWalkMonitor() {
		super();
	}

	/**
	 * Monitor name passed with every submitted value; in walk it also replaces the start OID text
	 * inside each returned OID before splitting.
	 */
	public String m_monitor = "";
	/**
	 * Full OID string mapped to its value string for every binding seen by the last walk; replaced
	 * with a new map at the start of each runMonitor.
	 */
	public HashMap<String, String> m_orig = new HashMap<String, String>();
	/**
	 * Row key (the instance part of the OID) mapped to field variables such as "$10" and their
	 * string values; rebuilt on every runMonitor call.
	 */
	public HashMap<String, HashMap<String, String>> m_rows = new HashMap<String, HashMap<String, String>>();
	/**
	 * Holds every option that matched no flag and is not blank, as "object function expression",
	 * evaluated in order for each row.
	 */
	public ArrayList<String> m_calcLines = new ArrayList<String>();

	public IMonitorSubmitter m_submitter = null;
	public IMessage m_msgSubmitter = null;

	/**
	 * Key is the object name after variable substitution; value is [raw result as Double, time in
	 * millis] from the previous DELTA evaluation. The map lives as long as this instance, so
	 * deltas only work when the same instance is run repeatedly.
	 */
	private HashMap<String, ArrayList<Object>> m_previousValues = new HashMap<>();

	public final static int PLUS = 0;
	public final static int MINUS = 1;
	public final static int DIV = 2;
	public final static int MUL = 3;
	public final static int DIV1 = 4;

	int m_version = SnmpConstants.version1;
	String m_community = null;
	int m_retries = 1;
	/**
	 * Milliseconds; the -t option gives seconds and is converted.
	 */
	int m_timeout = 10000;
	int m_port = 161;

	String m_host = "127.0.0.1";
	/**
	 * Root of the walk, or the OID fetched in GET mode; replaced by -o or by -get with an
	 * argument.
	 */
	OID m_startOid = new OID("1.3.6");
	OID m_stopAt = null;

	/**
	 * Built once in getInstance and reused by every runMonitor call.
	 */
	Target target;
	Snmp session = null;

	/**
	 * One engine ID per JVM, shared by the MPv3 model of both static sessions and by the USM
	 * created for the v3 session.
	 */
	static OctetString localEngineID = new OctetString(MPv3.createLocalEngineID());
	static int engineBootCount = 0;

	/**
	 * The v3 settings below are filled from the -X options; a null passphrase lowers the security
	 * level chosen in createTarget.
	 */
	OID authProtocol;
	OID privProtocol;
	OctetString privPassphrase;
	OctetString authPassphrase;
	OctetString community = new OctetString("public");
	OctetString authoritativeEngineID;
	OctetString contextEngineID;
	OctetString contextName = new OctetString();
	OctetString securityName = new OctetString();

	/**
	 * Despite the name, getInstance applies it as the target's maximum request PDU size.
	 */
	int maxSizeResponsePDU = 65535;
	/**
	 * True selects a single GET of m_startOid instead of a subtree walk; set by both -get and
	 * -notTable.
	 */
	boolean m_get = false;

	public static String FUNC_COUNT = "COUNT";
	public static String FUNC_SUM = "SUM";
	public static String FUNC_MIN = "MIN";
	public static String FUNC_MAX = "MAX";
	public static String FUNC_AVG = "AVG";
	public static Pattern m_digitsPattern = null;
	public static Pattern m_operand = null;
	static {
		m_digitsPattern = Pattern.compile("\\s*[-]*\\d+.*");
		m_operand = Pattern.compile("\\s*[\\*+-/]+\\s*");
	}

	public static IMonitor getInstance(final String monitorName, final String[] parameters) {
		SNMPWalkMonitor sw = new SNMPWalkMonitor();
		sw.m_monitor = monitorName;
		sw.parseOptions(parameters);
		sw.target = sw.createTarget();
		sw.target.setVersion(sw.m_version);
		UdpAddress ua = new UdpAddress(sw.m_host + "/" + sw.m_port);
		sw.target.setAddress(ua);
		sw.target.setRetries(sw.m_retries);
		sw.target.setTimeout(sw.m_timeout);
		sw.target.setMaxSizeRequestPDU(sw.maxSizeResponsePDU);
		return sw;
	}

	@Override
	public PDU createPDU(final Target target) {
		PDU request;
		if (target.getVersion() == SnmpConstants.version3) {
			request = new ScopedPDU();
			ScopedPDU scopedPDU = (ScopedPDU) request;
			if (contextEngineID != null) {
				scopedPDU.setContextEngineID(contextEngineID);
			}
			if (contextName != null) {
				scopedPDU.setContextName(contextName);
			}
		} else {
			if (m_version == PDU.V1TRAP) {
				request = new PDUv1();
			} else {
				request = new PDU();
			}
			request.setType(PDU.GETNEXT);
		}
		return request;
	}

	@Override
	public PDU createPDU(final MessageProcessingModel messageProcessingModel) {
		PDU request;
		if (messageProcessingModel.getID() == MessageProcessingModel.MPv3) {
			request = new ScopedPDU();
		} else {
			request = new PDU();
		}
		return request;
	}

	/**
	 * Each argument is one string "name value", split at the first whitespace run into at most two
	 * parts, so "-t 5" gives ["-t", "5"]. A flag that needs a value but has none matches no branch
	 * and falls through to the calculation lines. Bad version, port, retry or timeout values throw
	 * a RuntimeException that names the offending text.
	 */
	void parseOptions(final String[] args) throws IllegalArgumentException {
		for (int i = 0; i < args.length; i++) {
			final String[] name_val = args[i].split("\\s+", 2);

			if (name_val[0].equals("-c") && name_val.length == 2) {
				m_community = name_val[1];
				community = new OctetString(m_community);
			} else if (name_val[0].equals("-v") && name_val.length == 2) {
				if (name_val[1].equals("1")) {
					m_version = SnmpConstants.version1;
				} else if (name_val[1].equals("2") || name_val[1].equals("2c")) {
					m_version = SnmpConstants.version2c;
				} else if (name_val[1].equals("3")) {
					m_version = SnmpConstants.version3;
				} else {
					throw new RuntimeException("Invalid SNMP version specified: " + name_val[1]);
				}
			} else if (name_val[0].equals("-p") && name_val.length == 2) {
				try {
					m_port = Integer.parseInt(name_val[1]);
				} catch (final NumberFormatException e) {
					throw new RuntimeException("Invalid SNMP port specified: " + name_val[1]);
				}
			} else if (name_val[0].equals("-r") && name_val.length == 2) {
				try {
					m_retries = Integer.parseInt(name_val[1]);
				} catch (final NumberFormatException e) {
					throw new RuntimeException("Invalid SNMP retry specified: " + name_val[1]);
				}
			} else if (name_val[0].equals("-t") && name_val.length == 2) {
				try {
					// Seconds may be fractional and are truncated to whole milliseconds: "2.5"
					// becomes 2500 and "0.0004" becomes 0.
					final float f = Float.parseFloat(name_val[1]);
					m_timeout = (int) (f * 1000);
				} catch (final NumberFormatException e) {
					throw new RuntimeException("Invalid timeout specified: " + name_val[1]);
				}
			} else if (name_val[0].equals("-h") && name_val.length == 2) {
				m_host = name_val[1];
			} else if (name_val[0].equals("-o") && name_val.length == 2) {
				m_startOid = new OID(name_val[1]);
			} else if (name_val[0].equals("-Xu") && name_val.length == 2) {
				securityName = createOctetString(name_val[1]);
			} else if (name_val[0].equals("-Xa") && name_val.length == 2) {
				String s = name_val[1];
				// The protocol name is mapped by SNMPTrapd; the same mapping is used for -Xt
				// below.
				authProtocol = SNMPTrapd.getAuthProtocol(s);
			} else if (name_val[0].equals("-Xs") && name_val.length == 2) {
				authPassphrase = createOctetString(name_val[1]);
			} else if (name_val[0].equals("-Xp") && name_val.length == 2) {
				privPassphrase = createOctetString(name_val[1]);
			} else if (name_val[0].equals("-Xt") && name_val.length == 2) {
				String s = name_val[1];
				privProtocol = SNMPTrapd.getPrivProtocol(s);
			} else if (name_val[0].equals("-get")) {
				m_get = true;
				if (name_val.length > 1) {
					m_startOid = new OID(name_val[1]);
				}
			} else if (name_val[0].equals("-notTable")) {
				m_get = true;
			} else {
				// The whole original argument is kept, not the split parts, so calculateAndSend
				// can split it differently.
				String calcLine = args[i];
				if (calcLine != null && calcLine.trim().length() > 0) {
					m_calcLines.add(args[i]);
				}
			}
		}
	}

	/**
	 * A "0x" prefix means colon-separated hex bytes, so "0x80:00:1f" gives the three bytes 0x80,
	 * 0x00 and 0x1f; any other text is taken as its own characters.
	 */
	private static OctetString createOctetString(final String s) {
		OctetString octetString;
		if (s.startsWith("0x")) {
			octetString = OctetString.fromHexString(s.substring(2), ':');
		} else {
			octetString = new OctetString(s);
		}
		return octetString;
	}

	/**
	 * Mutable holder so the anonymous listener can update counters, since captured locals must
	 * stay effectively final.
	 */
	class WalkCounts {
		public int requests;
		public int objects;
	}

	/**
	 * Walks the subtree below the first OID of the request and stores the
	 * received values in <code>m_orig</code> and <code>m_rows</code>.
	 * @param snmp The <code>Snmp</code> class to use for walking through
	 * the MIB.
	 * @param request A <code>PDU</code> whose first variable binding holds
	 * the root OID of the walk.
	 * @param target The <code>Target</code> of the agent.
	 * @return always <code>null</code>; the results are kept in the rows.
	 * @throws IOException if the communication with the agent fails.
	 */
	private PDU walk(final Snmp snmp, final PDU request, final Target target) throws IOException {
		final OID rootOID = request.get(0).getOid();
		PDU response = null;

		WalkCounts counts = new WalkCounts();
		// One-element array so the listener, which may run on another thread, can hand an error
		// message back to the waiting caller.
		final String[] walkError = new String[1];
		TreeUtils treeUtils = new TreeUtils(snmp, this);
		// Lets the walk continue when the agent returns OIDs that are not in increasing order,
		// instead of stopping the tree retrieval.
		treeUtils.setIgnoreLexicographicOrder(true);
		TreeListener treeListener = new TreeListener() {

			private boolean finished;

			public boolean next(final TreeEvent e) {
				// getSubtree below passes the listener itself as the user object, so events
				// carrying any other user object are skipped without being counted.
				if (e.getUserObject() != this) {
					return true;
				}
				counts.requests++;
				if (e.getVariableBindings() != null) {
					VariableBinding[] vbs = e.getVariableBindings();
					counts.objects += vbs.length;
					for (int i = 0; i < vbs.length; i++) {
						String fullOID = vbs[i].getOid().toString();
						m_orig.put(fullOID, vbs[i].getVariable().toString());
						// The start OID text becomes the monitor name, so element 1 of the split
						// is the first sub-identifier below the root. With root 1.3.6.1.2.1.2.2.1,
						// monitor "MON" and OID ...2.2.1.10.3, this gives "MON.10.3": field "10",
						// instance "3". An OID one level below the root, such as root.0, yields
						// field "0" with the default instance "0".
						String m1oid = fullOID.replace(m_startOid.toString(), m_monitor);
						String[] arr = m1oid.split("\\.");
						if (arr.length > 1) {
							String fieldNum = arr[1];
							String instance = "0";
							if (arr.length > 2) {
								instance = fullOID.replace(m_startOid.toString() + "." + fieldNum + ".", "");
							}
							// Without calculation lines, every value gets its own row: field 10 at
							// instance 3 is stored as "$10.3" in row "10.3". This lets runMonitor
							// submit it under the object name "10.3".
							if (m_calcLines.size() == 0 && !instance.equals("0")) {
								fieldNum += "." + instance;
								instance = fieldNum;
							}
							HashMap<String, String> row = m_rows.get(instance);
							if (row == null) {
								row = new HashMap<String, String>();
							}
							// Values are stored as strings; numeric parsing happens later, so
							// non-numeric values such as descriptions stay available for
							// object-name substitution.
							row.put("$" + fieldNum, vbs[i].getVariable().toString());
							m_rows.put(instance, row);
						}
					}
				}
				return true;
			}

			public void finished(final TreeEvent e) {
				// The closing event may still carry bindings, which are recorded through next
				// before completion is signalled.
				if (e.getVariableBindings() != null && e.getVariableBindings().length > 0) {
					next(e);
				}
				if (e.isError()) {
					walkError[0] = String.valueOf(e.getErrorMessage());
				}
				this.finished = true;
				// Notification takes the listener's monitor, so it cannot run until the caller has
				// entered wait below and released that lock.
				synchronized (this) {
					this.notify();
				}
			}

			public boolean isFinished() {
				return finished;
			}

		};
		// Holding the monitor across getSubtree and wait means a fast completion cannot notify
		// before the caller waits. If the thread is interrupted, the interrupt flag is restored
		// and the rows collected so far are used.
		synchronized (treeListener) {
			treeUtils.getSubtree(target, rootOID, treeListener, treeListener);
			try {
				treeListener.wait();
			} catch (InterruptedException ex) {
				System.err.println("Tree retrieval interrupted: " + ex.getMessage());
				Thread.currentThread().interrupt();
			}
		}
		// The walk error is raised only after waiting, so rows gathered before the failure are
		// still left in m_rows.
		if (walkError[0] != null) {
			throw new IOException(walkError[0]);
		}
		return response;
	}

	private void addUsmUser(final Snmp snmp) {
		// The user is registered under the same security name that createTarget puts on the
		// target, which is how the USM finds the credentials for requests to this target.
		UsmUser user = new UsmUser(securityName, authProtocol, authPassphrase, privProtocol, privPassphrase);
		snmp.getUSM().addUser(securityName, user);
	}

	/**
	 * v3 uses a user target: with both passphrases it is AUTH_PRIV, with only the auth passphrase
	 * AUTH_NOPRIV, and otherwise NOAUTH_NOPRIV, including when only a privacy passphrase is given.
	 * Other versions use a community target with the -c community, or "public" by default.
	 */
	private Target createTarget() {
		if (m_version == SnmpConstants.version3) {
			UserTarget target = new UserTarget();
			if (authPassphrase != null) {
				if (privPassphrase != null) {
					target.setSecurityLevel(SecurityLevel.AUTH_PRIV);
				} else {
					target.setSecurityLevel(SecurityLevel.AUTH_NOPRIV);
				}
			} else {
				target.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV);
			}
			target.setSecurityName(securityName);
			return target;
		} else {
			CommunityTarget target = new CommunityTarget();
			target.setCommunity(community);
			return target;
		}
	}

	/**
	 * Results go to the submitters and the method returns null on success. Communication failures
	 * and an empty walk are rethrown as a RuntimeException with the original message and stack
	 * trace.
	 */
	public String runMonitor() {
		m_rows = new HashMap<String, HashMap<String, String>>();
		m_orig = new HashMap<String, String>();
		Snmp snmp = null;
		try {
			if (m_version != SnmpConstants.version3) {
				snmp = getSnmpSession();
			} else {
				snmp = getSnmpSessionV3();
				// The user is added on every run, before any request, because the v3 session is
				// shared and created without users.
				addUsmUser(snmp);
			}
			if (m_get) {
				PDU request = createPDU(this.target);
				request.setType(PDU.GET);
				request.add(new VariableBinding(m_startOid));
				// Synchronous send with no user handle; the event holds either a transport error,
				// a null response on timeout, or the agent's PDU.
				ResponseEvent response = snmp.send(request, this.target, null);
				PDU resp;
				if (response.getError() != null) {
					throw response.getError();
				}
				resp = response.getResponse();
				if (resp == null) {
					throw new IOException("Request timed out.");
				}
				String error;
				if (resp.getErrorStatus() != PDU.noError) {
					error = resp.getErrorStatusText();
					if (error == null) {
						error = "Unknown error code:" + resp.getErrorStatus();
					}
					throw new Exception(error);
				}
				// GET mode submits each returned binding directly under its full OID string and
				// returns early, so rows, calculation lines and the empty-result check are not
				// used.
				Vector<VariableBinding> vect = (Vector<VariableBinding>) resp.getVariableBindings();
				for (VariableBinding vvb : vect) {
					OID oid = vvb.getOid();
					String object = oid.toString();
					Variable v = vvb.getVariable();
					HashMap<String, String> vars = new HashMap<String, String>();
					vars.put("host", m_host);
					try {
						// Exception values such as noSuchObject, and values whose toLong call
						// fails, become one warning per OID instead of failing the whole run.
						if (v.isException()) {
							throw new RuntimeException("Error getting SNMP data: " + v.toString() + " on OID: " + object);
						}
						double value = v.toLong();
						m_submitter.submitMonitorValue(m_monitor, value, object, null);
					} catch (Throwable e) {
						m_msgSubmitter.sendMessage(m_host, GROUP_SNMP, GROUP_SNMP, object, e.getMessage(), "warning", null);
					}
				}
				return null;
			} else {
				PDU request = createPDU(this.target);
				request.setMaxRepetitions(0);
				request.setNonRepeaters(0);
				// The walk reads only this first binding, using it as the subtree root.
				request.add(new VariableBinding(m_startOid));
				walk(snmp, request, this.target);
			}
		} catch (Throwable e) {
			RuntimeException runtimeException = new RuntimeException(e.getMessage());
			runtimeException.setStackTrace(e.getStackTrace());
			throw runtimeException;
		}
		try {
			Iterator<String> it = m_rows.keySet().iterator();
			if (it.hasNext()) {
				while (it.hasNext()) {
					String instance = it.next();
					HashMap<String, String> vars = m_rows.get(instance);
					// In table mode with calculation lines, a row keyed "3" gets "$OBJ" = "3", so
					// formulas and object names can refer to the instance.
					if (!instance.equals("0") && !vars.containsKey("$" + instance)) {
						vars.put("$OBJ", instance);
					}
					if (m_calcLines.size() > 0) {
						calculateAndSend(vars);
					} else {
						// Direct submission: every entry except host whose value parses as a
						// double is sent, and non-numeric entries are dropped without notice.
						vars.put("host", m_host);
						Iterator<String> it2 = vars.keySet().iterator();
						while (it2.hasNext()) {
							String next = it2.next();
							if ("host".equals(next)) {
								continue;
							}
							try {
								double res = Double.parseDouble(vars.get(next));
								// Scalar rows use the key without "$" as the object and a fresh
								// attribute map holding only host and the full OID. For example,
								// "$0" under root 1.3.6.1.2.1.25.2.2 is sent as object "0" with
								// oid "1.3.6.1.2.1.25.2.2.0".
								if (instance.equals("0")) {
									HashMap<String, String> nvars = new HashMap<String, String>();
									nvars.put("host", m_host);
									if (next.startsWith("$")) {
										try {
											String object = next.substring(1);
											nvars.put("oid", m_startOid + "." + object);
											m_submitter.submitMonitorValue(m_monitor, res, object, nvars);
										} catch (NumberFormatException ex) {
										}
									}
								} else {
									// The instance is appended unless the key already equals it.
									// Rows built without calculation lines hold "$10.3" in row
									// "10.3", so the object is just "10.3".
									String varP = next.substring(1);
									if (!varP.equals(instance)) {
										varP += "." + instance;
									}
									m_submitter.submitMonitorValue(m_monitor, res, varP, vars);
								}
							} catch (Throwable e) {
								// ignore
							}
						}
					}
				}
			} else {
				// Reached when a walk returns nothing, e.g. an unanswered or empty subtree.
				RuntimeException runtimeException = new RuntimeException("Empty result. Potential communication error.");
				throw runtimeException;
			}
		} catch (Throwable e) {
			RuntimeException runtimeException = new RuntimeException(e.getMessage());
			runtimeException.setStackTrace(e.getStackTrace());
			throw runtimeException;
		}
		return null;
	}

	/**
	 * Created lazily, once for all v1/v2c monitors, inside a synchronized static method so
	 * concurrent first calls cannot build two sessions. listen starts the UDP transport so
	 * responses can arrive.
	 */
	private static synchronized Snmp getSnmpSession() throws IOException {
		if (snmpSession == null) {
			AbstractTransportMapping transport = new DefaultUdpTransportMapping();
			snmpSession = new Snmp(transport);
			((MPv3) snmpSession.getMessageProcessingModel(MessageProcessingModel.MPv3)).setLocalEngineID(localEngineID.getValue());
			snmpSession.listen();
		}
		return snmpSession;
	}

	private static synchronized Snmp getSnmpSessionV3() throws IOException {
		if (snmpSessionV3 == null) {
			AbstractTransportMapping transport = new DefaultUdpTransportMapping();
			snmpSessionV3 = new Snmp(transport);
			((MPv3) snmpSessionV3.getMessageProcessingModel(MessageProcessingModel.MPv3)).setLocalEngineID(localEngineID.getValue());
			// Registers the default protocols plus 3DES and the AES-192/256 variants with 3DES key
			// extension in the global SecurityProtocols singleton. The new USM is added to the
			// global SecurityModels singleton.
			SecurityProtocols.getInstance().addDefaultProtocols();
			SecurityProtocols.getInstance().addPrivacyProtocol(new Priv3DES());
			SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES192With3DESKeyExtension());
			SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES256With3DESKeyExtension());
			USM usm = new USM(SecurityProtocols.getInstance(), localEngineID, engineBootCount);
			SecurityModels.getInstance().addSecurityModel(usm);
			snmpSessionV3.listen();
		}
		return snmpSessionV3;
	}

	/**
	 * One session per protocol family, shared by every instance and created on first use by the
	 * getters above.
	 */
	private static Snmp snmpSession;
	private static Snmp snmpSessionV3;

	/**
	 * Each line splits into at most three whitespace-separated parts, so "$2_R = $2_D / $5" gives
	 * object "$2_R", function "=" and expression "$2_D / $5". A line with fewer parts fails on the
	 * array access and becomes a warning. An ArithmeticException from the expression silently
	 * skips that line for this row.
	 */
	private void calculateAndSend(final HashMap<String, String> vars) {
		for (int i = 0; i < m_calcLines.size(); i++) {
			try {
				String function = m_calcLines.get(i);
				String[] arr = function.split("\\s+", 3);
				String object = arr[0];
				String objectOrig = object;
				String func = arr[1];
				String calcLine = arr[2];
				try {
					double res = this.calculateLine(vars, calcLine);
					// replace variables in the object name by their values
					if (object.indexOf(VAR) != -1) {
						// Every "$" key in the row is replaced by its value, so with "$2" = "eth0"
						// the object "$2_D" becomes "eth0_D". This gives each row its own object
						// name and its own DELTA baseline.
						Iterator<String> it = vars.keySet().iterator();
						while (it.hasNext()) {
							String var = it.next();
							if (var.startsWith(VAR)) {
								object = object.replace(var, vars.get(var) + "");
							}
						}
					}
					// DELTA submits 0 the first time an object is seen, and later the rise since
					// the previous raw value. A drop, or an unreadable stored value, gives -1. For
					// example, 1500 then 1800 submits 300. The raw result is always stored as the
					// new baseline, together with the current time.
					if (func.equalsIgnoreCase("DELTA")) {
						ArrayList<Object> al = new ArrayList<Object>();
						al.add(res);
						al.add(System.currentTimeMillis());
						if (m_previousValues.containsKey(object)) {
							ArrayList<Object> stored = m_previousValues.get(object);
							// set previous values
							vars.put("lastValue", stored.get(0) + "");
							vars.put("lastTime", stored.get(1) + "");

							try {
								Double pr = (Double) stored.get(0);
								res = res - pr;
								if (res < 0) {
									res = -1;
								}
							} catch (Throwable e) {
								res = -1;
							}
						} else {
							res = 0;
						}
						m_previousValues.put(object, al);
					}
					vars.put("host", m_host);
					m_submitter.submitMonitorValue(m_monitor, res, object, vars);
					// The result is stored under the unsubstituted object name, so later lines in
					// the same row can use it, e.g. "$2_D" feeding "$2_R".
					vars.put(objectOrig, res + ""); // it can add multiple
													// attributes by
													// calculating
				} catch (ArithmeticException e) {
				}

			} catch (Throwable e) {
				m_msgSubmitter.sendMessage(m_host, GROUP_SNMP, GROUP_SNMP, null, "Error calculate: " + m_calcLines.get(i) + ". " + e.getMessage(), "warning", null);
			}
		}
	}

	/**
	 * Only values that parse as doubles become expression variables; host and text fields are left
	 * out. With "$9" = "50" and "$8" = "200", "$9 / $8 * 100" gives 25.0. Arithmetic errors pass
	 * through unchanged, so calculateAndSend can skip the line, while any other failure is wrapped
	 * in SyntaxException.
	 */
	public double calculateLine(Map<String, String> values, String calcLine) throws ArithmeticException {
		Map<String, Double> valuesAndCalculatedObjects = new HashMap<String, Double>();
		for (String variableName : values.keySet()) {
			String variableValue = values.get(variableName);
			if (variableValue != null) {
				try {
					valuesAndCalculatedObjects.put(variableName, Double.valueOf(variableValue));
				} catch (Throwable e) {
					// non-numeric values (e.g. host) are skipped
				}
			}
		}
		try {
			Expression e = new OpmExpressionBuilder(calcLine).variables(valuesAndCalculatedObjects.keySet()).build().setVariables(valuesAndCalculatedObjects);
			return e.evaluate();
		} catch (ArithmeticException t) {
			throw t;
		} catch (Throwable t) {
			throw new SyntaxException(t);
		}
	}

	public void setMessageSubmitter(final IMessage submitter) {
		m_msgSubmitter = submitter;
	}

	/**
	 * Each runMonitor call is a single complete pass, so there is nothing running between calls
	 * for stop to end.
	 */
	public void stop() {
		// stops automatically
	}

	/**
	 * Scheduling is left to the caller, which decides when to call runMonitor again.
	 */
	public void setInterval(final long ms) {
		// no intervals
	}

	public void setMonitorSubmitter(final IMonitorSubmitter submitter) {
		m_submitter = submitter;
	}

	/**
	 * Each block builds a monitor through getInstance, attaches the test submitters and then calls
	 * runMonitor, which is the call order any caller must follow. System.exit ends the process at
	 * the first call reached.
	 */
	public static void main(final String[] args) {
		String[] v3Args = new String[] { "-h monitor-host.example", "-o .1.3.6.1.2.1.25.2.2.0", "-p 161", "-t 5", "-r 1", "-v 3", "-Xu snmpuser", "-Xa MD5", "-Xs AUTH_PASSPHRASE", "-Xt DES", "-Xp PRIV_PASSPHRASE", "-notTable" };
		SNMPWalkMonitor v3Monitor = (SNMPWalkMonitor) SNMPWalkMonitor.getInstance("MONNAME", v3Args);
		v3Monitor.setMessageSubmitter(new NullMsgSubmitter());
		v3Monitor.setMonitorSubmitter(new NullMonSubmitter());
		v3Monitor.runMonitor();

		v3Args = new String[] { "-h monitor-host.example", "-o .1.3.6.1.2.1.25.2.2", "-p 161", "-t 5", "-r 1", "-v 3", "-Xu snmpuser", "-Xa MD5", "-Xs AUTH_PASSPHRASE", "-Xt DES", "-Xp PRIV_PASSPHRASE", "-notTable", "MEMORY = $0" };
		v3Monitor = (SNMPWalkMonitor) SNMPWalkMonitor.getInstance("MONNAMENT", v3Args);
		v3Monitor.setMessageSubmitter(new NullMsgSubmitter());
		v3Monitor.setMonitorSubmitter(new NullMonSubmitter());
		v3Monitor.runMonitor();

		v3Args = new String[] { "-h monitor-host.example", "-o .1.3.6.1.2.1.25.2.2", "-p 161", "-t 5", "-r 1", "-v 3", "-Xu snmpuser", "-Xa MD5", "-Xs AUTH_PASSPHRASE", "-Xt DES", "-Xp PRIV_PASSPHRASE", "MEMORY = ($0 / 1000)" };
		v3Monitor = (SNMPWalkMonitor) SNMPWalkMonitor.getInstance("MONNAME", v3Args);
		v3Monitor.setMessageSubmitter(new NullMsgSubmitter());
		v3Monitor.setMonitorSubmitter(new NullMonSubmitter());
		v3Monitor.runMonitor();

		v3Args = new String[] { "-h monitor-host.example", "-o .1.3.6.1.2.1.25.2.2", "-p 161", "-t 5", "-r 1", "-v 3", "-Xu snmpuser", "-Xa MD5", "-Xs AUTH_PASSPHRASE", "-Xt DES", "-Xp PRIV_PASSPHRASE", "" };
		v3Monitor = (SNMPWalkMonitor) SNMPWalkMonitor.getInstance("MONNAME", v3Args);
		v3Monitor.setMessageSubmitter(new NullMsgSubmitter());
		v3Monitor.setMonitorSubmitter(new NullMonSubmitter());
		v3Monitor.runMonitor();

		System.exit(0);

		String[] tableArgs = new String[] { "-h 10.0.0.1", "-p 161", "-o .1.3.6.1.2.1.2.2.1", "-c public", "-r 2", "-t 10", "-v 2c", "$2_D DELTA $10 + $16", "$2_R = $2_D / $5" };
		SNMPWalkMonitor tableMonitor = (SNMPWalkMonitor) SNMPWalkMonitor.getInstance("MONNAME", tableArgs);
		tableMonitor.setMessageSubmitter(new NullMsgSubmitter());
		tableMonitor.setMonitorSubmitter(new NullMonSubmitter());
		String tableOutput = tableMonitor.runMonitor();
		System.out.println(tableOutput);
		System.exit(0);

		tableArgs = new String[] { "-h 192.168.123.5", "-p 161", "-get .1.3.6.1.2.1.43.6.1.1.2.1.1", "-c public", "-r 2", "-t 10", "-v 1" };
		tableMonitor = (SNMPWalkMonitor) SNMPWalkMonitor.getInstance("MONNAME", tableArgs);
		tableMonitor.setMessageSubmitter(new NullMsgSubmitter());
		tableMonitor.setMonitorSubmitter(new NullMonSubmitter());
		tableOutput = tableMonitor.runMonitor();
		System.exit(0);

		String[] arr = { "-h 203.0.113.10", "-o .1.3.6.1.2.1.43.11.1.1", "$6 = $9 / $8 * 100" };
		SNMPWalkMonitor snmpw = (SNMPWalkMonitor) SNMPWalkMonitor.getInstance("TONER", arr);
		snmpw.setMessageSubmitter(new NullMsgSubmitter());
		snmpw.setMonitorSubmitter(new NullMonSubmitter());
		String out = snmpw.runMonitor();

		arr = new String[] { "-h 203.0.113.10", "-o .1.3.6.1.2.1.43.10.2.1.4.1" };
		snmpw = (SNMPWalkMonitor) SNMPWalkMonitor.getInstance("STATUS", arr);
		snmpw.setMessageSubmitter(new NullMsgSubmitter());
		snmpw.setMonitorSubmitter(new NullMonSubmitter());
		out = snmpw.runMonitor();
		arr = new String[] { "-h 203.0.113.10", "-o .1.3.6.1.2.1.43.8.2.1", "$13 = $11" };
		snmpw = (SNMPWalkMonitor) SNMPWalkMonitor.getInstance("TrayStatus", arr);
		snmpw.setMessageSubmitter(new NullMsgSubmitter());
		snmpw.setMonitorSubmitter(new NullMonSubmitter());
		out = snmpw.runMonitor();

		arr = new String[] { "-h test-host.example", "-o .1.3.6.1.2.1.4.20.1", "-t 2", "-r 3", "-v 2c", "-c public" };
		snmpw = (SNMPWalkMonitor) SNMPWalkMonitor.getInstance("Win1", arr);
		snmpw.setMessageSubmitter(new NullMsgSubmitter());
		snmpw.setMonitorSubmitter(new NullMonSubmitter());
		out = snmpw.runMonitor();

		arr = new String[] { "-h localhost", "-o .1.3.6.1.2.1.11.28", "-v 3", "-c public", "-Xu snmpadmin", "-Xa MD5", "-Xs AUTH_PASSPHRASE", "-Xt DES", "-Xp PRIV_PASSPHRASE" };
		snmpw = (SNMPWalkMonitor) SNMPWalkMonitor.getInstance("SNMPCount", arr);
		snmpw.setMessageSubmitter(new NullMsgSubmitter());
		snmpw.setMonitorSubmitter(new NullMonSubmitter());
		out = snmpw.runMonitor();

		arr = new String[] { "-h localhost", "-o .1.3.6.1.2.1.11.28.0", "-v 3", "-c public", "-Xu snmpadmin", "-Xa MD5", "-Xs AUTH_PASSPHRASE", "-Xt DES", "-Xp PRIV_PASSPHRASE" };
		snmpw = (SNMPWalkMonitor) SNMPWalkMonitor.getInstance("SNMPCount0", arr);
		snmpw.setMessageSubmitter(new NullMsgSubmitter());
		snmpw.setMonitorSubmitter(new NullMonSubmitter());
		out = snmpw.runMonitor();
	}

}
