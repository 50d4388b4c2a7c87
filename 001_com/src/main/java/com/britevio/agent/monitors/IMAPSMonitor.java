/*
 * Checks IMAP servers by connecting in plain text, upgrading the connection with STARTTLS, logging
 * in, reading the INBOX message count and logging out. For each entry it then reports a time value
 * and a status code to the monitor submitter, and a row of metrics to the perf submitter when one
 * is set. Entries come from the array given to getInstance. runMonitor calls m_submitter without a
 * null check, so setMonitorSubmitter must come first. The two timing fields are reset for each
 * entry and overwritten by the next one.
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.net.ftp.FTPSTrustManager;

public class IMAPSMonitor implements IMonitorExtPerf {

	/**
	 * Each element is split by Utils.split and must give exactly three tokens: host with an
	 * optional ":port", user and password.
	 */
	public String[] m_hostnames = null;
	public String m_monitor = "";
	/**
	 * Timings are in milliseconds and are reset to 0 for each entry. They are set to -1 when the
	 * entry ends with a negative status.
	 */
	public long m_connectTime = 0;
	public long m_responseTime = 0;

	public IMonitorSubmitter m_submitter = null;
	public IPerfLog m_perfSubmitter = null;
	public IMessage m_msgSubmitter = null;
	private TrustManager trustManager = new FTPSTrustManager();
    private KeyManager keyManager;
	
	/**
	 * Sets no submitters. Callers must call setMonitorSubmitter before runMonitor, and
	 * setPerfSubmitter too if they want perf rows.
	 */
	public static IMAPSMonitor getInstance(String monitor, String[] parameters) {
		IMAPSMonitor mon = new IMAPSMonitor();
		mon.m_hostnames = parameters;
		mon.m_monitor = monitor;
		return mon;
	}

	@Override
	public void setPerfSubmitter(IPerfLog submitter) {
		m_perfSubmitter = submitter;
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
			// This value stays -4 when the greeting arrives but holds no " OK ". Each later step
			// overwrites it.
			int availability = -4;
			double connectTime = -1;
			double mails = -1;
			String[] args = Utils.split(m_hostnames[i]);
			// An entry with any other token count is skipped and nothing is submitted for it.
			if (args.length != 3) {
				continue;
			}
			String hostname = args[0];
			int port = 143;
			// For example, "mail1.example:143" gives hostname "mail1.example" and port 143. A port
			// that is not a number leaves the default 143 in place without any report.
			int posC = hostname.indexOf(':');
			if (posC != -1) {
				hostname = args[0].substring(0, posC);
				String portStr = args[0].substring(posC + 1);
				try {
					port = Integer.parseInt(portStr);
				} catch (Throwable e) {
				}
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
			HashMap opts = new HashMap();
			opts.put("host", hostname);
			opts.put("user", user);
			Socket socket = null;
			try {
				socket = new Socket();
				// Both the connect and the read timeouts are 10 s. A read that times out raises
				// SocketTimeoutException, which the catch clauses below handle.
				socket.connect(new InetSocketAddress(hostname, port), 10000);
				socket.setSoTimeout(10000); // 10 sec
				InputStream firstIn = socket.getInputStream();
				OutputStream firstOut = socket.getOutputStream();
				int len = -1;
				byte buff[] = new byte[512];
				// The greeting is taken from one read of at most 512 bytes. Commands use the tag
				// "$", so tagged replies contain "$ OK".
				len = firstIn.read(buff);
				if (len > -1) {
					String answer = new String(buff, 0, len);
					if (answer.indexOf(" OK ") != -1) {
						// STARTTLS
						firstOut.write("$ STARTTLS\r\n".getBytes());
						try {
							len = firstIn.read(buff);
							// If the read returns -1, the String constructor throws, and the catch
							// below sets the status to -1.
							answer = new String(buff, 0, len);
							if (answer.indexOf(" OK ") != -1) {
								SSLSocketFactory ssf = getSSLSocketFactory(null);
								// Wraps the socket that is already connected. With autoClose set
								// to true, the plain socket closes along with the TLS layer.
								SSLSocket sslsocket = (SSLSocket) ssf.createSocket(socket, hostname, port, true);
								String[] protocols = new String[] { "TLSv1.3", "TLSv1.2", "TLSv1", "SSLv3" };
								sslsocket.setEnabledProtocols(protocols);
								SSLParameters sslParams = sslsocket.getSSLParameters();
								// "HTTPS" endpoint identification makes the handshake check the
								// host name in the certificate against hostname.
								sslParams.setEndpointIdentificationAlgorithm("HTTPS");
								sslsocket.setSSLParameters(sslParams);
								sslsocket.setUseClientMode(true);
								sslsocket.startHandshake();
								// Connect time covers the TCP connect, the greeting, the STARTTLS
								// exchange and the TLS handshake.
								m_connectTime = System.currentTimeMillis() - start;
								InputStream is = sslsocket.getInputStream();
								OutputStream os = sslsocket.getOutputStream();
								len = -1;
								buff = new byte[1024];
								os.write(("$ LOGIN \"" + user + "\" \"" + pass
										+ "\"\r\n").getBytes());
								try {
									len = is.read(buff);
									answer = new String(buff, 0, len);
									if (answer.indexOf(" OK ") != -1) {
										// Status 5 is set as soon as the login is accepted, so a
										// failure in STATUS afterwards leaves it at 5 and only
										// leaves mails at -1.
										availability = 5;
										// STATUS INBOX
										try {
											os.write("$ STATUS INBOX (messages)\r\n"
													.getBytes());
											len = is.read(buff);
											answer = new String(buff, 0, len);
											if (answer.contains("$ OK")) {
												try {
													// For example, the reply "* STATUS INBOX (MESSAGES
													// 12)" puts b just after "(MESSAGES ". The substring
													// up to ')' is "12", so mails is 12.
													int b=answer.indexOf(MS)+MS.length();
													String nm= answer.substring(b, answer.indexOf(')',b));
													mails =  Integer.parseInt(nm);
													opts.put("mails", mails);
												} catch (Throwable e) {
												}
											}
										} catch (Throwable e) {
										}
									} else {
										availability = 1;
									}
								} catch (Throwable e) {
									availability = 1;
								}
								// Response time is the elapsed time minus the connect time, so it
								// covers LOGIN and STATUS.
								m_responseTime = System.currentTimeMillis()
										- start - m_connectTime;
								// The LOGOUT reply is read and then ignored.
								os.write("$ LOGOUT\r\n".getBytes());
								len = is.read(buff);
								if (len > -1)
									answer = new String(buff, 0, len);
							} else {
								// If the server refuses STARTTLS, the code logs out on the plain
								// streams and sets status -1.
								firstOut.write("$ LOGOUT\r\n".getBytes());
								len = firstIn.read(buff);
								answer = new String(buff, 0, len);
								availability = -1;
							}
						} catch (Throwable e2) {
							availability = -1;
						}
					}
				} else {
					availability = -3;
				}
				long totalTime = m_connectTime + m_responseTime;
				// These option values are set only when the try block finishes. Exceptions skip
				// them.
				opts.put("time", totalTime);
				opts.put("ctime", m_connectTime);
				opts.put("rtime", m_responseTime);

			} catch (UnknownHostException e) {
				// Each of these exception types is an IOException, so these clauses must stay
				// ahead of the IOException clause. A host that cannot be resolved gives -6.
				availability = -6;
			} catch (SocketException sock) {
				availability = -4;
				try {
					// When the connection fails, a reachability probe with a 3 s timeout sets -3
					// if the host answers and leaves -4 if it does not.
					InetAddress addr = InetAddress.getByName(hostname);
					if (addr.isReachable(3000)) {
						availability = -3;
					}
				} catch (Throwable th) {
				}
			} catch (SocketTimeoutException toutE) {
				availability = -4;
				try {
					InetAddress addr = InetAddress.getByName(hostname);
					if (addr.isReachable(3000)) {
						availability = -3;
					}
				} catch (Throwable th) {
				}
			} catch (IOException io) {
				availability = -5;
			} catch (Throwable e1) {
				// Any failure that is not an IOException gives 3.
				availability = 3;
			} finally {
				try {
					socket.close();
				} catch (Throwable e) {
				}
			}

			long totalTime = m_connectTime + m_responseTime;
			// Any negative status forces the total time and both timings to -1. Statuses 1, 3 and
			// 5 keep the measured times.
			if (availability < 0) {
				totalTime = -1;
			}

			if (totalTime < 0) {
				m_responseTime = -1;
				m_connectTime = -1;
			}

			// Both values use the same opts map. The keys have the form "user@host:TIME" and
			// "user@host:AVAILABILITY".
			m_submitter.submitMonitorValue(m_monitor, totalTime, user + "@"
					+ hostname + ":TIME", opts);
			m_submitter.submitMonitorValue(m_monitor, availability,
					 user + "@" + hostname + ":AVAILABILITY", opts);

			if (m_perfSubmitter != null) {
				ArrayList<IPerfMetric> perfMetrics = new ArrayList<IPerfMetric>();
				perfMetrics.add(new PerfStringMetric("HOST", hostname));
				perfMetrics.add(new PerfDoubleMetric("PORT", port));
				perfMetrics.add(new PerfStringMetric("OBJECT", user));
				perfMetrics.add(new PerfDoubleMetric("RTIME", m_responseTime));
				perfMetrics.add(new PerfDoubleMetric("CTIME", m_connectTime));
				perfMetrics.add(new PerfDoubleMetric("TTIME", totalTime));
				// mails is still -1 when STATUS failed or did not run.
				perfMetrics.add(new PerfDoubleMetric("MAILCOUNT", mails));
				perfMetrics.add(new PerfDoubleMetric("STATUS", availability));
				m_perfSubmitter.submitPerfRow("IS_IMAP",
						System.currentTimeMillis(), perfMetrics);
			}
		}

		return null;
	}

	@Override
	public void setMessageSubmitter(IMessage submitter) {
		m_msgSubmitter = submitter;
	}

	@Override
	public void stop() {
	};

	/**
	 * A null tm leaves the JSSE default trust managers in force. No key managers and no
	 * SecureRandom are supplied.
	 */
	protected SSLSocketFactory getSSLSocketFactory(TrustManager tm)
            throws GeneralSecurityException
    {
        SSLContext context;
        context = SSLContext.getInstance("TLS");

        TrustManager[] trust = (tm == null) ? null : new TrustManager[] { tm };
        context.init(null, trust, null);
        return context.getSocketFactory();
    }
	
   /**
    * Its checks accept every certificate chain, and it advertises no accepted issuers.
    */
   public class EmptyX509TrustManager implements X509TrustManager
    {
        @Override
        public void checkClientTrusted(X509Certificate[] arg0, String arg1)
                throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] arg0, String arg1)
                throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    
	/**
	 * Manual runs with a NullMonSubmitter and no perf submitter.
	 */
	public static void main(String args[]) {

		IMAPSMonitor pm = IMAPSMonitor.getInstance("OK5", new String[] {
				"mail1.example:143 j_doe secret1" });
		pm.setMonitorSubmitter(new NullMonSubmitter());
		pm.runMonitor();
		pm = IMAPSMonitor.getInstance("OK5", new String[] {
				"mail2.example jdoe secret1" });
		pm.setMonitorSubmitter(new NullMonSubmitter());
		pm.runMonitor();
		
		pm = IMAPSMonitor.getInstance("LOGIN_FIALED1", new String[] {
				"mail1.example j_doe wrongsecret" });
		pm.setMonitorSubmitter(new NullMonSubmitter());
		pm.runMonitor();
	}
	
	/**
	 * Marker searched for in the STATUS reply. The message count starts right after it.
	 */
	private static final String MS = "(MESSAGES ";

}
