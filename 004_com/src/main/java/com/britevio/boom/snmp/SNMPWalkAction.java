/*
 * Runs either a single SNMP GET or a subtree walk against one host, driven by a command-line-style
 * argument array, and returns the printed variable bindings and any errors as one string. run
 * resets the output buffer and calls parseOptions to fill the instance fields. It then takes a
 * shared static Snmp session (one for v1/v2c, one for v3 with USM) and builds a target from those
 * fields. Next it either sends one GET or hands control to walk, where TreeUtils uses this object
 * as its PDU factory. Only the output buffer is reset per call, so other option fields keep values
 * from earlier runs unless overwritten, and walk blocks the caller until the listener's finished
 * callback notifies it.
 */
package com.britevio.boom.snmp;

import com.britevio.ext.IAction;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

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
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.AbstractTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.PDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeListener;
import org.snmp4j.util.TreeUtils;

/**
 * Implements PDUFactory so that TreeUtils, created in walk with this instance, obtains each
 * request PDU from createPDU.
 */
public class SNMPWalkAction  implements IAction, PDUFactory {

	StringBuffer m_result = new StringBuffer();

	/**
	 * Holds an SnmpConstants version value; it stays version1 unless -v changes it.
	 */
	int m_version = SnmpConstants.version1;

	String m_community = null;

	int m_retries = 1;

	/**
	 * Milliseconds; the -t option takes seconds and is converted when parsed.
	 */
	int m_timeout = 10000;
	
	int m_port = 161;
	
	String m_host = "";
	
	/**
	 * Replaced by -o, by an OID token right after -get, or by a second positional argument.
	 */
	OID m_startOid = new OID("1.3.6");
	
	OID m_stopAt = null;


	Target target;
	Snmp session = null;
	/**
	 * Static, so both cached sessions and the v3 USM share one local engine ID for the life of the
	 * class.
	 */
	static OctetString localEngineID =
			new OctetString(MPv3.createLocalEngineID());
	static int engineBootCount = 0;
	OID authProtocol;
	OID privProtocol;
	OctetString privPassphrase;
	OctetString authPassphrase;
	/**
	 * The value actually sent as the community; -c replaces it together with m_community.
	 */
	OctetString community = new OctetString("public");
	OctetString authoritativeEngineID;
	OctetString contextEngineID;
	OctetString contextName = new OctetString();
	OctetString securityName = new OctetString();

	int maxSizeResponsePDU = 65535;
	PDUv1 v1TrapPDU = new PDUv1();
	/**
	 * When true, run sends one GET for m_startOid instead of walking; both -get and -notTable set
	 * it.
	 */
	boolean m_get = false;

	/**
	 * Called per packet
	 * @param targetAddress
	 * @return
	 */
	public PDU createPDU(Target targetAddress) {
		PDU request;
		// For v3 a ScopedPDU carries the optional context engine ID and name and gets no type
		// here; other versions get GETNEXT, which run overrides to GET in get mode.
		if (targetAddress.getVersion() == SnmpConstants.version3) {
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
				request = v1TrapPDU;
			} else {
				request = new PDU();
			}
			request.setType(PDU.GETNEXT);
		}
		return request;
  }

	/**
	 * Returns an untyped PDU, scoped only for the MPv3 model, for library callers that choose by
	 * processing model rather than by target.
	 */
	public PDU createPDU(MessageProcessingModel messageProcessingModel) {
		PDU request;
		if (messageProcessingModel.getID() == MessageProcessingModel.MPv3) {
			request = new ScopedPDU();
		} else {
			request = new PDU();
		}
		return request;
	}


	/**
	 * Each option reads its value with ++x, so an option at the end with no value overruns the
	 * array; run catches that ArrayIndexOutOfBoundsException. lastArg marks the index just after
	 * the last option consumed, and everything from there on is treated as positional.
	 */
	void parseOptions(String[] args) throws IllegalArgumentException {
		int lastArg = 0;

		for (int x = 0; x < args.length; x++) {
			if (args[x].startsWith("-")) {
				if (args[x].equals("-c")) { // community
					m_community = args[++x];
					community = new OctetString(m_community);
				} else if (args[x].equals("-v")) { // version
					if (args[++x].equals("1")) {
						m_version = SnmpConstants.version1;
					} else if (args[x].equals("2") || args[x].equals("2c")) {
						m_version = SnmpConstants.version2c;
					} else if (args[x].equals("3")) {
						m_version = SnmpConstants.version3;
					} else {
						// Fallback for other spellings: any value containing "2" wins before "3",
						// and a value with neither leaves m_version as it was.
						if (args[x].contains("2")) {
							m_version = SnmpConstants.version2c;
						} else if (args[x].contains("3")) {
							m_version = SnmpConstants.version3;
						}
						// TODO what if it doesn't contain a 2/3, then we are stuck with 1
					}
				} else if (args[x].equals("-r")) { // retry
					try {
						m_retries = Integer.parseInt(args[++x]);
					} catch (NumberFormatException e) {
						throw new IllegalArgumentException(
								"Malformed retry number");
					}
				} else if (args[x].equals("-t")) { // timeout
					try {
						float f = Float.parseFloat(args[++x]);
						// Assume in sec, Assignment rules may lose precision
						m_timeout = (int) (f * 1000);
					} catch (NumberFormatException e) {
						throw new IllegalArgumentException(
								"Malformed timeout period");
					}
				} else if (args[x].equals("-p")) { // port
					try {
						m_port = Integer.parseInt(args[++x]);
					} catch (NumberFormatException e) {
						throw new IllegalArgumentException(
								"Malformed port number");
					}
				} else if (args[x].equals("-Xu")) {
					securityName = createOctetString(args[++x]);
				} else if (args[x].equals("-Xa")) {
					String authproto = args[++x];
					authProtocol = SNMPTrapd.getAuthProtocol(authproto);
				} else if (args[x].equals("-Xs")) {
					authPassphrase = createOctetString(args[++x]);
				} else if (args[x].equals("-Xp")) {
					privPassphrase = createOctetString(args[++x]);
				} else if (args[x].equals("-Xt")) {
					String privprot = args[++x];
					privProtocol = SNMPTrapd.getPrivProtocol(privprot);
				} else if (args[x].equals("-o")) { // starting Oid
					m_startOid = new OID(args[++x]);
				} else if (args[x].equals("-get")) { // get mode
					m_get = true;
					// Next argument.
					if (x + 1 < args.length && args[x+1] != null && !args[x+1].startsWith("-")) {
						m_startOid = new OID(args[++x]);
					}
				} else if (args[x].equals("-notTable")) { // get mode
					m_get = true;
				} else if (args[x].equals("-h")) {
					m_host = args[++x];
				} else if (args[x].equals("--")) {
					// "--" ends option parsing, so later tokens are positional even if they start
					// with a dash.
					lastArg = x + 1;
					break;
				} else {
					throw new IllegalArgumentException("Unknown Option " + args[x]);
				}
				lastArg = x + 1;
			}
		}

		// Any remaining arguments should be the host address
		if (args.length - lastArg == 1) {
			m_host = args[lastArg++];
		} else if (args.length - lastArg == 2) {
			m_host = args[lastArg++];
			m_startOid = new OID(args[lastArg++]);
		} else if (m_host.length() == 0) {
			throw new IllegalArgumentException("Invalid number of arguments");
		}
	} // End of parseOptions


	/**
	 * A "0x" prefix means colon-separated hex, so "0xAB:CD" yields the two bytes AB and CD;
	 * anything else is taken as literal text.
	 */
	private static OctetString createOctetString(String s) {
		OctetString octetString;
		if (s.startsWith("0x")) {
			octetString = OctetString.fromHexString(s.substring(2), ':');
		} else {
			octetString = new OctetString(s);
		}
		return octetString;
	}


	/**
	 * Parses the parameters, then performs a get or a walk and returns the collected output.
	 */
	public String run(String[] parameters, int timeout) {
		// Fresh buffer per call, because the walk listener and the GET path both append to this
		// field.
		m_result = new StringBuffer();

		// Input Error checking
		InetAddress address = null;
		try {
			parseOptions(parameters);
			// Resolving the name here reports an unknown host as text before any session is
			// opened.
			address = InetAddress.getByName(m_host);
		} catch (IllegalArgumentException e) {
			m_result.append("\n").append(e.getMessage());
			return m_result.toString();
		} catch (UnknownHostException e) {
			m_result.append("\n").append("UnknownHostException: " + e.getMessage());
			return m_result.toString();
		} catch (ArrayIndexOutOfBoundsException e) {
			// The message names the last parameter because the only overrun ++x can cause is
			// reading past the end of the array.
			m_result.append("\n").append("Missing value for option " + parameters[parameters.length - 1]);
			return m_result.toString();
		}

		// Prepare and Walk
		try {
			Snmp session = null;
			if (m_version != SnmpConstants.version3) {
				session = getSnmpSession();
			} else {
				session = getSnmpSessionV3();
				// add user to the USM
				addUsmUser(session);
			}

			target = createTarget();
			target.setVersion(m_version);
			// snmp4j's "host/port" address form, built from the host string rather than the
			// resolved address.
			UdpAddress addr = new UdpAddress(m_host + "/" + m_port);
			target.setAddress(addr);
			target.setRetries(m_retries);
			target.setTimeout(m_timeout);
			target.setMaxSizeRequestPDU(maxSizeResponsePDU);


			if (m_get) {
				PDU request = createPDU(target);
				request.setType(PDU.GET);
				request.add(new VariableBinding(m_startOid));

				// do the request
				ResponseEvent event = session.send(request, target, null);
				// Rethrowing sends transport errors to the catch-all below, which reports them as
				// "Error: " plus the message.
				if(event.getError() != null) {
					// something broke
					throw event.getError();
				}
				PDU response = event.getResponse();
				// A null response with no error means no reply arrived within the timeout and
				// retries.
				if (response == null) {
					throw new IOException("Request timed out");
				}
				// The agent's error status is appended, and any bindings in the response are still
				// printed afterwards.
				if (response.getErrorStatus() != PDU.noError) {
					String errText = response.getErrorStatusText();
					if (errText == null) {
						errText = "Unknown error code:" + response.getErrorStatus();
					}
					m_result.append(errText);
				}

				Vector<VariableBinding> vect = (Vector<VariableBinding>) response.getVariableBindings();
				if (vect != null) {
					for (VariableBinding vvb : vect) {
						m_result.append(vvb.toString()).append("\n");
					}
				}
			} else {

				// Yes, Let's walk
				PDU request = createPDU(target);
				request.setMaxRepetitions(0);
				request.setNonRepeaters(0);
				request.add(new VariableBinding(m_startOid));
				ArrayList snapshot = new ArrayList(); // empty
				walk(session, request, target, snapshot);
			}
		} catch(Throwable e) {
			// Catches Throwable so that failures in this phase, including ones rethrown above, end
			// up in the returned text.
			m_result.append("Error: ").append(e.getMessage());
		}

		return m_result.toString();
	}



	static private Snmp snmpSession;

	/**
	 * Created lazily, once per class, under the class lock; listen() starts the UDP transport so
	 * responses are received. All instances share it.
	 */
	private static synchronized Snmp getSnmpSession() throws IOException {
		if (snmpSession == null) {
			AbstractTransportMapping transportMapping = new DefaultUdpTransportMapping();
			snmpSession = new Snmp(transportMapping);
			// Set the local engine ID on MPv3 as this is required for SNMPv3
			((MPv3) snmpSession.getMessageProcessingModel(MessageProcessingModel.MPv3)).
			setLocalEngineID(localEngineID.getValue());
			snmpSession.listen(); // start listening
		}
		return snmpSession;
	}

	static private Snmp snmpSessionV3;

	private static synchronized Snmp getSnmpSessionV3() throws IOException {
		if (snmpSessionV3 == null) {
			AbstractTransportMapping transportMapping = new DefaultUdpTransportMapping();
			snmpSessionV3 = new Snmp(transportMapping);
			// Set the local engine ID on MPv3 as this is required for SNMPv3
			((MPv3) snmpSessionV3.getMessageProcessingModel(MessageProcessingModel.MPv3)).
			setLocalEngineID(localEngineID.getValue());
			// Registers privacy protocols and a USM on process-wide singletons, once, when the v3
			// session is first built.
			SecurityProtocols.getInstance().addDefaultProtocols();
			SecurityProtocols.getInstance().addPrivacyProtocol(new Priv3DES());
			SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES192With3DESKeyExtension());
			SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES256With3DESKeyExtension());
			USM usm = new USM(SecurityProtocols.getInstance(), localEngineID, engineBootCount);
			SecurityModels.getInstance().addSecurityModel(usm);
			snmpSessionV3.listen(); // start listening
		}
		return snmpSessionV3;
	}

	/**
	 * Walks the subtree below the first OID of the request, appending every
	 * received binding to the result and to the snapshot, and blocks until done.
	 *
	 * @param snmp
	 * @param request
	 * @param target
	 * @param snapshot
	 * @return
	 * @throws IOException
	 */

	private PDU walk(final Snmp snmp, PDU request, Target target, List snapshot)
			throws IOException {
		// The walk covers the subtree under the OID of the first binding in the request.
		final OID rootOID = request.get(0).getOid();
		PDU response = null;
		final WalkCounts counts = new WalkCounts();
		final long start = System.currentTimeMillis();
		TreeUtils treeUtils = new TreeUtils(snmp, this);

		TreeListener treeListener;

		// Lets TreeUtils keep going when an agent returns OIDs out of lexicographic order instead
		// of stopping with an error.
		treeUtils.setIgnoreLexicographicOrder(true);

		treeListener = new TreeListener() {
			private boolean finished;
			public boolean next(TreeEvent e) {
				// Each event is counted as one request; returning true asks TreeUtils to keep
				// fetching.
				counts.requests++;
				if (e.getVariableBindings() != null) {
					VariableBinding[] vbs = e.getVariableBindings();
					counts.objects += vbs.length;
					for (int i = 0; i < vbs.length; i++) {
						if (snapshot != null) {
							snapshot.add(vbs[i]);
						}
						m_result.append(vbs[i].toString()).append("\n");
					}
					return true;
				}
				return true;
			}

			public void finished(TreeEvent e) {
				// The last event may still carry bindings, so they are printed and counted through
				// next before the summary.
				if ((e.getVariableBindings() != null) && (e.getVariableBindings().length > 0)) {
					next(e);
				}

				m_result.append("\n");
				m_result.append("Total requests sent:    " + counts.requests).append("\n");
				m_result.append("Total objects received: " + counts.objects).append("\n");
				m_result.append("Total walk time:        " + (System.currentTimeMillis() - start) + " milliseconds").append("\n");
				if (e.isError()) {
					m_result.append("\n");
					m_result.append("The following error occurred during walk:").append("\n");
					m_result.append(e.getErrorMessage()).append("\n");
				}
				// The notify must hold the listener's monitor, which the waiting caller releases
				// inside wait().
				finished = true;
				synchronized (this) {
					this.notify();
				}
			}

			public boolean isFinished() {
				return finished;
			}
		};
		// Holding the monitor before starting the subtree call means finished cannot notify until
		// wait() has released the lock, so the notification cannot be missed.
		synchronized (treeListener) {
			treeUtils.getSubtree(target, rootOID, null, treeListener);
			try {
				treeListener.wait();
			} catch (InterruptedException ex) {
				System.err.println("Tree retrieval interrupted: " + ex.getMessage());
				Thread.currentThread().interrupt();
			}
		}
		return response;
	}

	/**
	 * Mutable holder, because the anonymous listener cannot assign to local variables of walk.
	 */
	class WalkCounts {
		public int requests;
		public int objects;
	}

	private void addUsmUser(Snmp snmp) {
		// The user is keyed by security name; protocols and passphrases not given on the command
		// line are passed as null.
		snmp.getUSM().addUser(securityName,
				new UsmUser(securityName,
						authProtocol,
						authPassphrase,
						privProtocol,
						privPassphrase));
	}

	private Target createTarget() {
		// Security level follows the passphrases supplied: auth plus priv gives AUTH_PRIV, auth
		// alone gives AUTH_NOPRIV, and without an auth passphrase it is NOAUTH_NOPRIV even when a
		// priv passphrase is set.
		if (m_version == SnmpConstants.version3) {
			UserTarget t = new UserTarget();
			if (authPassphrase != null) {
				if (privPassphrase != null) {
					t.setSecurityLevel(SecurityLevel.AUTH_PRIV);
				} else {
					t.setSecurityLevel(SecurityLevel.AUTH_NOPRIV);
				}
			} else {
				t.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV);
			}
			t.setSecurityName(securityName);
			return t;
		} else {
			CommunityTarget t = new CommunityTarget();
			t.setCommunity(community);
			return t;
		}
	}

	// main for testing
	public static void main(String[] args) {
		// Passes the process arguments straight through and prints whatever text run returns.
		SNMPWalkAction e = new SNMPWalkAction();
		System.out.println(e.run(args, 300));
	}

}
