/*
 * Checks LDAP servers by doing a simple-authentication bind through JNDI. For each entry it
 * reports a bind time and a status code to the monitor submitter, and a perf row when a perf
 * submitter is set. An entry's first token is the server URL or host and its last token is the
 * password. Any tokens in between are joined to form the user, so a DN that contains spaces still
 * works. No search is done, so the response time is always 0 and the total equals the bind time.
 */
package com.britevio.agent.monitors;

import com.britevio.ext.test.NullMonSubmitter;
import com.britevio.agent.util.Utils;
import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitorExtPerf;
import com.britevio.ext.IMonitorSubmitter;
import com.britevio.ext.IPerfLog;
import com.britevio.ext.IPerfMetric;
import com.britevio.ext.PerfDoubleMetric;
import com.britevio.ext.PerfStringMetric;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class LDAPMonitor implements IMonitorExtPerf {

	public String[] m_hostnames = null;
	public String m_monitor = "";
	public long m_connectTime = 0;
	public long m_responseTime = 0;

	public IMonitorSubmitter m_submitter = null;
	public IPerfLog m_perfSubmitter = null;
	
	public static LDAPMonitor getInstance(String monitor, String[] parameters) {
		LDAPMonitor mon = new LDAPMonitor();
		mon.m_hostnames = parameters;
		mon.m_monitor = monitor;
		// The return value is discarded. The call only loads the factory classes with
		// Class.forName.
		mon.getDefaultLdapContextFactory();
		return mon;
	}

	@Override
	public void setInterval(long ms) {
	}

	@Override
	public void setMonitorSubmitter(IMonitorSubmitter submitter) {
		m_submitter = submitter;
	}

	@Override
	public String runMonitor() {
		for (int i = 0; i < m_hostnames.length; i++) {

			int availability = -4;
			double connectTime = -1;
			HashMap opts = new HashMap();
			String[] args = new String[3];
			String[] split = Utils.split(m_hostnames[i]);
			// For example, "dir1.example uid=jdoe, dc=corp secret" gives five tokens. They map to
			// host "dir1.example", user "uid=jdoe, dc=corp" (joined with single spaces and
			// trimmed) and password "secret". Entries with fewer than three tokens are skipped.
			if (split.length > 3) {
				args[0] = split[0];
				args[2] = split[split.length - 1];
				args[1] = "";
				for (int j = 1; j < split.length - 1; j++)
					args[1] += split[j] + " ";
				args[1] = args[1].trim();
			} else if (split.length == 3) {
				args = split;
			} else {
				continue;
			}
			int port = 389;
			String urlLdap = args[0].toLowerCase();
			if (!urlLdap.startsWith("ldap://")
					&& !urlLdap.startsWith("ldaps://")) {
				urlLdap = "ldap://" + urlLdap;
			} else {
				if (urlLdap.startsWith("ldaps://")) {
					port = 636;
				}
			}

			String host = urlLdap;
			try {
				URL url = new URL(
						urlLdap.replace("ldap://", "http://").replace(
								"ldaps://", "https://"));
				host = url.getHost();
				opts.put("host", host);
				if (url.getPort() != -1) {
					port = url.getPort();
				}
			} catch (Throwable e) {
				opts.put("host", host);
			}

			String user = null, pass = null;
			if (args.length > 1) {
				user = args[1];
				if (args.length > 2) {
					pass = args[2];
				}
			}

			m_connectTime = 0;
			m_responseTime = 0;
			long start = System.currentTimeMillis();
			try {
				Hashtable env = new Hashtable();
				env.put(Context.INITIAL_CONTEXT_FACTORY,
						"com.sun.jndi.ldap.LdapCtxFactory");
				env.put(Context.PROVIDER_URL, urlLdap);
				if (urlLdap.toLowerCase().startsWith("ldaps:")) {
					// For ldaps, the JNDI socket factory property names a custom factory class.
					env.put("java.naming.ldap.factory.socket",
							"com.dalsano.utils.BoomSSLSocketFactory");
				}
				env.put(Context.SECURITY_AUTHENTICATION, "simple");
				env.put(Context.SECURITY_PRINCIPAL, user);
				env.put(Context.SECURITY_CREDENTIALS, pass);
				env.put(Context.REFERRAL, "ignore");
				opts.put("user", user);
				// Creating the context performs the bind. Its duration becomes the connect time,
				// and the context is closed right away.
				DirContext ctx = new InitialDirContext(env);
				m_connectTime = System.currentTimeMillis() - start;
				m_responseTime = 0;
				ctx.close();
				availability = 5;
			} catch (AuthenticationException authE) {
				// Rejected credentials give status 1.
				availability = 1;
			} catch (CommunicationException commE) {
				// Starts at -3 and becomes -6 when the root cause is UnknownHostException. Then a
				// 3 s reachability probe sets -4 if the host does not answer. If the name cannot
				// be resolved, the probe throws, the catch swallows the exception and the earlier
				// value stays. The error text is added only when the status is still -3.
				availability = -3;
				Throwable root = commE.getRootCause();
				if (root != null && root instanceof UnknownHostException) {
					availability = -6;
				}

				try {
					InetAddress addr = InetAddress.getByName(host);
					if (!addr.isReachable(3000)) {
						availability = -4;
					}
				} catch (Throwable th) {
				}
				if (availability == -3) {
					if (root != null) {
						opts.put("error", root.getMessage());
					} else {
						opts.put("error", commE.getMessage());
					}
				}
			} catch (NamingException e) {
				// Any other naming failure gives 3, and its message goes into opts.
				availability = 3;
				opts.put("error", e.getMessage());
			}

			long totalTime = m_connectTime + m_responseTime;

			// A negative status forces all three timings to -1. Statuses 1 and 3 keep the timings
			// measured so far, which are 0 when the bind threw.
			if (availability < 0) {
				totalTime = -1;
			}

			if (totalTime < 0) {
				m_responseTime = -1;
				m_connectTime = -1;
				totalTime = -1;
			}

			// The keys use the lowercased URL, not the parsed host.
			m_submitter.submitMonitorValue(m_monitor, totalTime, urlLdap
					+ ":TIME", opts);
			m_submitter.submitMonitorValue(m_monitor, availability,
					urlLdap + ":AVAILABILITY", opts);

			if (m_perfSubmitter != null) {
				ArrayList<IPerfMetric> perfMetrics = new ArrayList<IPerfMetric>();
				perfMetrics.add(new PerfStringMetric("HOST", host));
				perfMetrics.add(new PerfDoubleMetric("PORT", port));
				perfMetrics.add(new PerfStringMetric("OBJECT", user));
				perfMetrics.add(new PerfDoubleMetric("RTIME", m_responseTime));
				perfMetrics.add(new PerfDoubleMetric("CTIME", m_connectTime));
				perfMetrics.add(new PerfDoubleMetric("TTIME", totalTime));
				perfMetrics.add(new PerfDoubleMetric("STATUS", availability));
				m_perfSubmitter.submitPerfRow("IS_LDAP",
						System.currentTimeMillis(), perfMetrics);
			}
		}

		return null;
	}

	@Override
	public void setMessageSubmitter(IMessage submitter) {
	};

	@Override
	public void stop() {
	};

	@Override
	public void setPerfSubmitter(IPerfLog submitter) {
		m_perfSubmitter = submitter;
	}

	/**
	 * Returns the Harmony factory name when both classes load, because that check runs second.
	 * Returns an empty string when neither loads.
	 */
	public String getDefaultLdapContextFactory() {
		String defaultLdapContextFactory = "";
		try {
			String sun = "com.sun.jndi.ldap.LdapCtxFactory";
			Class.forName(sun);
			defaultLdapContextFactory = sun;
		} catch (java.lang.Throwable e) {
		}
		try {
			String apache = "org.apache.harmony.jndi.provider.ldap.LdapContextFactory";
			Class.forName(apache);
			defaultLdapContextFactory = apache;
		} catch (java.lang.Throwable e) {
		}
		return defaultLdapContextFactory;
	}

	/**
	 * Manual runs against sample directories with a NullMonSubmitter.
	 */
	public static void main(String args[]) {

		LDAPMonitor mon = null;

		mon = LDAPMonitor.getInstance("5==OK", new String[] { "dir1.example CORP\\jdoe secret2" });
		mon.setMonitorSubmitter(new NullMonSubmitter());
		mon.runMonitor();

		mon = LDAPMonitor.getInstance("OK", new String[] { "mail2.example jdoe@corp.example secret1" });
		mon.setMonitorSubmitter(new NullMonSubmitter());
		mon.runMonitor();
		
		System.exit(0);
		mon = LDAPMonitor.getInstance("OK", new String[] { "mail2.example uid=jdoe, dc=corp, dc=example secret1" });
		mon.setMonitorSubmitter(new NullMonSubmitter());
		mon.runMonitor();
				
		mon = LDAPMonitor.getInstance("OK", new String[] { "dir1.example cn=jdoe,cn=Users,dc=corp,dc=example secret2" });
		mon.setMonitorSubmitter(new NullMonSubmitter());
		mon.runMonitor();
		

		mon = LDAPMonitor.getInstance("FAILED_name", new String[] { "mail2.example cn=jdoe,cn=Users,dc=corp,dc=example secret1" });
		mon.setMonitorSubmitter(new NullMonSubmitter());
		mon.runMonitor();
		

		mon = LDAPMonitor.getInstance("FAILED_pass", new String[] { "mail2.example cn=jdoe,cn=Users,dc=corp,dc=example secret1" });
		mon.setMonitorSubmitter(new NullMonSubmitter());
		mon.runMonitor();
		
		mon = LDAPMonitor.getInstance("UnknownHost", new String[] { "ddddd cn=jdoe,cn=Users,dc=corp,dc=example secret1" });
		mon.setMonitorSubmitter(new NullMonSubmitter());
		mon.runMonitor();
	}

}
