/*
 * Walks an SNMP subtree on one host and forwards each returned object to a message submitter.
 * Options are parsed from "flag value" strings at construction and again at each runMonitor call.
 * runMonitor then builds a UDP Snmp session, registers v3 user security when needed, builds the
 * target and a one-binding request, and hands them to walk. walk drives snmp4j TreeUtils with this
 * object as its PDU factory and blocks until the listener reports that the walk has finished.
 * setMessageSubmitter must be called before runMonitor, because both results and errors go through
 * m_msgSubmitter.
 */
package com.britevio.boom.snmp;

import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitor;
import com.britevio.ext.IMonitorExt;
import com.britevio.ext.IMonitorSubmitter;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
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
import org.snmp4j.smi.Address;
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

public class SNMPWalkPrinter implements IMonitorExt, PDUFactory  {
	
	/**
	 * Defaults to SNMPv1; -v switches it to 2c or 3, and it picks the target type in createTarget
	 * and, through the target's version, the PDU type in createPDU.
	 */
	int m_version = SnmpConstants.version1; 
	String m_community = null;
	int m_retries = 1;
	/**
	 * Request timeout in milliseconds, set by -t in seconds or by setInterval.
	 */
	int m_timeout = 10000;
	int m_port = 161;
	String m_host = "127.0.0.1";
	OID m_startOid = new OID("1.3.6");
	OID m_stopAt = null;
	
	Target target;
	Snmp session = null;

	
	/**
	 * Generated once per instance and reused on every run, both as the MPv3 local engine ID and as
	 * the USM engine ID.
	 */
	OctetString localEngineID = new OctetString(MPv3.createLocalEngineID());
	static int engineBootCount = 0;
	

	// Needed for v3
	OID authProtocol;
	OID privProtocol;
	OctetString privPassphrase;
	OctetString authPassphrase;
	
	OctetString community = new OctetString("public");
	OctetString authoritativeEngineID;
	OctetString contextEngineID;
	OctetString contextName = new OctetString();
	OctetString securityName = new OctetString();
	int maxSizeResponsePDU = 65535;
	
	PDUv1 v1TrapPDU = new PDUv1();	
	String [] m_parameters;
	public String m_monitor = "";
	public IMonitorSubmitter m_submitter = null;
	
	
	/**
	 * Factory that parses the parameters and tags the monitor with its name, which is later used
	 * in messages and as the POLICY_NAME option.
	 */
	public static IMonitor getInstance(String monitorName, String[] parameters) {
		SNMPWalkPrinter mon = new SNMPWalkPrinter(parameters);
		mon.m_monitor = monitorName;
		return mon;
	}
	
	public SNMPWalkPrinter(String[] parameters) {
		m_parameters = parameters;
		parseOptions(parameters);
	}
	
	
	/**
	 * Stores the polling interval as the request timeout; a -t option among the parameters takes
	 * precedence on the next run, because runMonitor re-parses them.
	 */
	public void setInterval(long ms) {
		m_timeout = (int)ms;
	}

	public void setMonitorSubmitter(IMonitorSubmitter submitter) {
		this.m_submitter = submitter;
	}
	
	public String runMonitor() {
		InetAddress remote = null;
		Snmp snmp = null;
		try {
			// Re-parsing re-applies the stored options on every run; fields whose flag is absent
			// keep their current values.
			parseOptions(this.m_parameters);
			remote = InetAddress.getByName(m_host);

			// Create Transport Mapping 
			AbstractTransportMapping transport = new DefaultUdpTransportMapping();
			snmp = new Snmp(transport);

			// Set local engine ID
			((MPv3) snmp.getMessageProcessingModel(MPv3.ID)).setLocalEngineID(localEngineID.getValue());
			
			// For v3 only, extra privacy protocols are registered in the global SecurityProtocols
			// singleton and a USM built on them is added to the global SecurityModels before the
			// user is registered.
			if (m_version == SnmpConstants.version3) {
				SecurityProtocols.getInstance().addDefaultProtocols();
				SecurityProtocols.getInstance().addPrivacyProtocol(new Priv3DES());
				SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES192With3DESKeyExtension());
				SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES256With3DESKeyExtension());
				USM usm = new USM(SecurityProtocols.getInstance(), localEngineID, engineBootCount);
				SecurityModels.getInstance().addSecurityModel(usm);
				
				addUsmUser(snmp);
			}
			
			target = createTarget();
			target.setVersion(m_version);
			Address ua = new UdpAddress(m_host + "/" + m_port);
			target.setAddress(ua);
			target.setRetries(m_retries);
			target.setTimeout(m_timeout);
			target.setMaxSizeRequestPDU(maxSizeResponsePDU);

			// Listen 
			snmp.listen();
			
			// Setup PDU
			PDU request = this.createPDU(target);
			request.setMaxRepetitions(0);
			request.setNonRepeaters(0);
			// This is actually the OID root we are trying to walk
			request.add(new VariableBinding(m_startOid));

			// Blocks until the whole subtree has been reported or the thread is interrupted.
			walk(snmp, request, target);

		} catch (Throwable e) {
			// Any failure, including a bad option or an unknown host, is reported as a warning
			// whose object is the monitor name.
			this.m_msgSubmitter.sendMessage(null, "", "", m_monitor, "Error: " + e.getMessage(), "warning", null);

		} finally {
			  // The close is attempted even after a failure, and any error it raises, including
			  // when snmp was never created, is swallowed.
			  try {
				  snmp.close();
			  } catch (Throwable e) {
				  
			  }
		}
		
		// The result is the monitor name with a fixed value of 0, e.g. cpuWalk=0, whatever the
		// walk returned.
		return m_monitor + "=0";
	}
	
	public IMessage m_msgSubmitter = null;
	
	public void setMessageSubmitter(IMessage submitter) {
		this.m_msgSubmitter = submitter;
		
	}

	public void stop() {
	}

	
	/**
	 * Each argument is one flag and one value separated by whitespace, e.g. "-p 1161"; an argument
	 * with an unknown flag or another token count is skipped silently. Invalid version, port,
	 * retry or timeout values throw RuntimeException, which escapes the constructor or is reported
	 * as a warning by runMonitor.
	 */
	void parseOptions(String args[]) throws IllegalArgumentException {
		int lastArg = 0;
		for (int i = 0; i < args.length; i++) {
			String [] name_val = args[i].split("\\s+");
			if (name_val[0].equals("-c") && name_val.length == 2) {
				m_community = name_val[1];
				// The string field and the OctetString used by createTarget are kept in step.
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
				} catch (NumberFormatException ne) {
					throw new RuntimeException("Invalid SNMP port specified: " + name_val[1]);
				}
			} else if (name_val[0].equals("-r") && name_val.length == 2) {
				try {
					m_retries = Integer.parseInt(name_val[1]);
				} catch (NumberFormatException ne) {
					throw new RuntimeException("Invalid SNMP retry specified: " + name_val[1]);
				}
			} else if (name_val[0].equals("-t") && name_val.length == 2) {
				try {
				// Accepts fractional seconds
					float f = Float.parseFloat(name_val[1]);
					// Seconds are converted to milliseconds with truncation, e.g. "2.5" gives 2500
					// and "0.0005" gives 0.
					m_timeout = (int)(f * 1000);
				} catch (NumberFormatException ne) {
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
                authProtocol = SNMPTrapd.getAuthProtocol(s);
			} else if (name_val[0].equals("-Xs") && name_val.length == 2) {
				authPassphrase = createOctetString(name_val[1]);
			} else if (name_val[0].equals("-Xp") && name_val.length == 2) {
				privPassphrase = createOctetString(name_val[1]);
			} else if (name_val[0].equals("-Xt") && name_val.length == 2) {
				String s = name_val[1];
                privProtocol = SNMPTrapd.getPrivProtocol(s);
			}

		}
	}

	
	/**
	 * Values starting with 0x are read as colon-separated hex bytes, e.g. "0x0a:ff" gives two
	 * bytes; anything else is taken as text.
	 */
	private static OctetString createOctetString(String s) {
        OctetString octetString;
        if (s.startsWith("0x")) {
            octetString =
                    OctetString.fromHexString(s.substring(2), ':');
        }
        else {
            octetString = new OctetString(s);
        }
        return octetString;
    }


	/**
	 * Mutable holder, so the anonymous listener can update counters through a final reference.
	 */
	class WalkCounts {
		public int requests;
		public int objects;
		
		
	}
	/**
	 * Only the first binding's OID is taken from the request, as the subtree root. The caller's
	 * thread waits on the listener until finished notifies it or an interrupt arrives.
	 */
	private PDU walk(Snmp snmp, PDU request, Target target) throws IOException {
		final OID rootOID = request.get(0).getOid();
		PDU response = null;
		final WalkCounts counts = new WalkCounts();
		long startTime = System.currentTimeMillis();
		
		// Passing this makes TreeUtils build its requests through createPDU.
		TreeUtils treeUtils = new TreeUtils(snmp, this);
		
		// Lexicographic order errors in the agent's responses are ignored instead of being treated
		// as errors.
		treeUtils.setIgnoreLexicographicOrder(true);
		
        TreeListener treeListener = new TreeListener() {

					private boolean finished;

					// Called for each response: each binding becomes one message carrying the
					// host, the OID as object, the value text and severity unknown, tagged with
					// POLICY_NAME. Returning true lets TreeUtils continue the walk.
					public boolean next(TreeEvent e) {

						counts.requests++;
							if (e.getVariableBindings() != null) {
								VariableBinding[] vbs = e.getVariableBindings();
								counts.objects += vbs.length;

								for (int i=0; i<vbs.length; i++) {
									String oid = vbs[i].getOid().toString();
									String value = vbs[i].getVariable().toString();
									
									HashMap opts = new HashMap();
									opts.put("POLICY_NAME", m_monitor);
									m_msgSubmitter.sendMessage(m_host, "", "", oid, value, "unknown",  opts);
								}
							}
						return true;
					}

					// The final event can still carry bindings, so they are passed through next
					// and reported too; an error event adds a warning. notify then wakes walk,
					// which waits on this listener's monitor.
					public void finished(TreeEvent e) {
						if (e.getVariableBindings() != null &&
								e.getVariableBindings().length > 0) {
							next(e);
						}
						if (e.isError()) {
							m_msgSubmitter.sendMessage(m_host, "", "", m_monitor, "Error: " + e.getErrorMessage(), "warning", null);
						}
						finished = true;
						synchronized (this) {
							notify();
						}
					}

					public boolean isFinished() {
						return finished;
					}

		};
		
		// The listener's lock is held from starting the walk until wait releases it, so finished
		// cannot run its notify before walk is waiting, and the wakeup is not lost.
		synchronized (treeListener) {
			treeUtils.getSubtree(target, rootOID, null, treeListener);
			try {
				treeListener.wait();
			} catch (InterruptedException ex) {
				
				HashMap opts = new HashMap();
				opts.put("POLICY_NAME", m_monitor);
				m_msgSubmitter.sendMessage(m_host, "", "", m_monitor, "Tree retrieval interrupted: " + ex.getMessage(), "warning", opts);
				
				// Restores the interrupt flag so that callers can still see the interrupt.
				Thread.currentThread().interrupt();
			}
		}
		
		return response;
	}
	
	/**
	 * Registers the -Xu user under its own name, with the protocols and passphrases from -Xa, -Xs,
	 * -Xt and -Xp passed to UsmUser as they stand.
	 */
	private void addUsmUser(Snmp snmp) {
		snmp.getUSM().addUser(
				securityName,
				new UsmUser(securityName, authProtocol,
						authPassphrase, privProtocol, privPassphrase));
	}

	/**
	 * For v3 the security level follows the passphrases: both set gives AUTH_PRIV, only -Xs gives
	 * AUTH_NOPRIV, and none gives NOAUTH_NOPRIV, so a privacy passphrase without an auth
	 * passphrase has no effect. Other versions get a community target, "public" unless -c was
	 * given.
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
	 * v3 requests are ScopedPDUs carrying the context engine ID and context name when these are
	 * set; other versions get a GETNEXT PDU.
	 */
	public PDU createPDU(Target target) {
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
				request = v1TrapPDU;
			} else {
				request = new PDU();
			}
			request.setType(PDU.GETNEXT);
		}
		return request;
	}

	/**
	 * Variant keyed on the message processing model: a ScopedPDU for MPv3, otherwise a plain PDU,
	 * with no type or context set.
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
	
}
