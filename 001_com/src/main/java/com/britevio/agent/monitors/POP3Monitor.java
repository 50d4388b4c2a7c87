/*
 * Probes POP3 mailboxes and reports their state to the monitoring submitters. getInstance stores
 * the host entries, setMonitorSubmitter and optionally setPerfSubmitter attach the outputs, and
 * runMonitor then connects, logs in and issues STAT for each entry in turn. For each host it
 * derives an availability code, the connect and response times and the mailbox count and size. It
 * then submits a time value and an availability value and, when a perf logger is set, one
 * performance row. The timing fields are instance state rewritten for each entry.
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
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.net.pop3.POP3Client;
import org.apache.commons.net.pop3.POP3MessageInfo;

/**
 * POP3 monitor.
 * 
 * Parameters format: host username password
 */
public class POP3Monitor implements IMonitorExtPerf {
     
    /**
     * Each entry is one host configuration, "host[:port] username password"; runMonitor probes
     * entries in array order and skips any that do not split into exactly three tokens, submitting
     * nothing for them.
     */
    public String[] m_hostnames = null;
    public String m_monitor = "";
    /**
     * These hold the timings of the most recently probed host in milliseconds; they are
     * overwritten per entry and set to -1 after a failed probe.
     */
    public long m_connectTime = 0;
    public long m_responseTime = 0;
    /**
     * Must be set before runMonitor, which calls it for every valid entry without a null check.
     */
    public IMonitorSubmitter m_submitter = null;
    /**
     * Optional; while null, runMonitor writes no performance rows.
     */
    public IPerfLog m_perfSubmitter = null;
            
    /**
     *  Create POP3Monitor instance.
     *
     * @param monitor monitor name.
     * @param parameters monitor parameters.
     */
    public static POP3Monitor getInstance(String monitor, String[] parameters) {
        POP3Monitor mon = new POP3Monitor();
        // The array is kept by reference, so later changes to it affect the next runMonitor call.
        mon.m_hostnames = parameters;
        mon.m_monitor = monitor;
        return mon;
    }
    
    /**
     * The interval is ignored by this monitor.
     * 
     * @see com.britevio.ext.IMonitorExt#setInterval(long)
     */
    public void setInterval(long ms) {
    }

    /**
     * Set monitor value submitter.
     * 
     * @see com.britevio.ext.IMonitorExt#setMonitorSubmitter(com.britevio.ext.IMonitorSubmitter)
     */
	public void setMonitorSubmitter(IMonitorSubmitter submitter) {
        this.m_submitter = submitter;
	}

    /**
     * Run the monitor once for every configured host.
     */
    public String runMonitor() {
        for (int i = 0; i < m_hostnames.length; i++) {
            // Availability codes: 5 logged in and STAT answered, 3 logged in but no STAT result, 1
            // login refused, -3 socket failure on a host that still answers a reachability check,
            // -4 socket failure otherwise, -5 other I/O failure, -6 unknown host.
            int availability = -4;
            double connectTime = -1;
            double mails = -1;
            double size = -1;
            String[] args = Utils.split(m_hostnames[i]);
            if (args.length == 3) {
                String hostname = args[0];
                // This is the default port; a ":port" suffix overrides it, e.g. "mail.host:995"
                // gives host "mail.host" and port 995, while an unparseable suffix keeps 110 and
                // is still stripped from the host.
                int port = 110;
                
                int posC = hostname.indexOf(':');
                if (posC != -1) {
                    hostname = args[0].substring(0, posC);
                    String portStr = args[0].substring(posC + 1);
                    try {
                        port = Integer.parseInt(portStr);
                    }
                    catch (Throwable th) {}
                }
                String user = null;
                String pass = null;
                if (args.length > 1) {
                    user = args[1];
                    if (args.length > 2) {
                        pass = args[2];
                    }
                }
                // Timing starts before connect, so connect time covers opening the connection and
                // logging in.
                long start = System.currentTimeMillis();
                POP3Client pop3 = new POP3Client();
                pop3.setDefaultTimeout(30 * 1000);
                // This map goes with both submitted values; it gains its timing keys only when the
                // session ends without an exception.
                HashMap opts = new HashMap();
                opts.put("host", hostname);
                opts.put("user", user);
                try {
                    pop3.connect(hostname, port);
                    boolean loggedIn = pop3.login(user, pass);
                    if (loggedIn) {
                        this.m_connectTime = System.currentTimeMillis() - start;
                        availability = 5;
                        POP3MessageInfo messages = pop3.status();
                        // Response time is the STAT round trip alone: if login ends 120 ms after
                        // start and STAT returns at 150 ms, connect time is 120 and response time
                        // is 30.
                        this.m_responseTime = System.currentTimeMillis() - start - 
                             this.m_connectTime;
                        if (messages == null) {
                            availability = 3;
                            try {
                                pop3.disconnect();
                            } catch (Throwable th) {}
                        } else {
                            mails = messages.number;
                            // The byte count is divided as an integer, so the size is truncated to
                            // whole mebibytes: 3,000,000 bytes gives 2.
                            size = messages.size / (1024 * 1024);
                            opts.put("mails", messages.number);
                            opts.put("size", messages.size / (1024 * 1024));
                        }
                    } else {
                        // A refused login still records its connect time, but with no response
                        // time.
                        this.m_connectTime = System.currentTimeMillis() - start;
                        this.m_responseTime = 0;
                        availability = 1;
                        try {
                            pop3.logout();
                        } catch (Throwable th) {}
                        try {
                            pop3.disconnect();
                        } catch (Throwable th) {}
                    }
                    long totalTime = this.m_connectTime + this.m_responseTime;
                    opts.put("time", totalTime);
                    opts.put("ctime", this.m_connectTime);
                    opts.put("rtime", this.m_responseTime);
                } catch (UnknownHostException exc) {
                    availability = -6;
                } catch (SocketException exc1) {
                    availability = -4;
                    try {
                        // A socket failure is split by a 3 s reachability check: -3 when the host
                        // answers, otherwise -4; a failed lookup or check leaves -4.
                        InetAddress addr = InetAddress.getByName(hostname);
                        if (addr.isReachable(3000)) {
                        	availability = -3;
                        }
                    } catch (Throwable e) {
                		
                    }
                } catch (SocketTimeoutException exc1) {
                    availability = -4;
                    try {
                        InetAddress addr = InetAddress.getByName(hostname);
                        if (addr.isReachable(3000)) {
                        	availability = -3;
                        }
                    } catch (Throwable e) {
                		
                    }
                } catch (IOException exc2) {
                    // Any other I/O failure during the session yields -5.
                    availability = -5;
                } finally {
                    // always release the connection
                    try {
                        // Errors here are swallowed, so a failing disconnect cannot stop the
                        // metrics below from being submitted.
                        pop3.disconnect();
                    }
                    catch (Throwable th) {}
                }
                // postprocess and send metrics
                long totalTime = this.m_connectTime + this.m_responseTime;
                // A negative availability forces all three times to -1, so an unknown host reports
                // TIME -1 with AVAILABILITY -6.
                if (availability < 0) {
                    totalTime = -1;                    
                }
                if (totalTime < 0) {
                    this.m_connectTime = this.m_responseTime = -1;
                }
                
                // Each host gets two values, keyed by user@host plus ":TIME" or ":AVAILABILITY",
                // and both share the same opts map.
                m_submitter.submitMonitorValue(m_monitor, totalTime, user + 
                        "@" + hostname + ":TIME", opts);
                m_submitter.submitMonitorValue(m_monitor, availability, user + 
                        "@" + hostname + ":AVAILABILITY", opts);
                if (this.m_perfSubmitter != null) {
                    // The row is logged under "IS_POP"; mail count and size stay -1 when STAT was
                    // not read.
                    ArrayList<IPerfMetric> perfMetrics = new ArrayList<IPerfMetric>();
                    perfMetrics.add(new PerfStringMetric("HOST", hostname));
                    perfMetrics.add(new PerfDoubleMetric("PORT", port));
                    perfMetrics.add(new PerfStringMetric("OBJECT", user));
                    perfMetrics.add(new PerfDoubleMetric("RTIME", 
                            this.m_responseTime));
                    perfMetrics.add(new PerfDoubleMetric("CTIME", 
                            this.m_connectTime));
                    perfMetrics.add(new PerfDoubleMetric("TTIME", 
                            totalTime));
                    perfMetrics.add(new PerfDoubleMetric("MAILCOUNT", mails));
                    perfMetrics.add(new PerfDoubleMetric("SIZEMB", size));
                    perfMetrics.add(new PerfDoubleMetric("STATUS", 
                            availability));
                    m_perfSubmitter.submitPerfRow("IS_POP", System.currentTimeMillis(),
                            perfMetrics);
                }
            }
        }
        // Always returns null; results reach callers only through the submitters.
        return null;
    }

    /**
     * Set generial messages submitter.
     */
	public void setMessageSubmitter(IMessage submitter) {
	    // do nothing
	}

	/**
	 * Stop the monitor.
	 * 
     * @see com.britevio.ext.IMonitorExt#stop()
	 */
	public void stop() {
	    // do nothing
	}

    /**
     * Set performance logger.
     */
	public void setPerfSubmitter(IPerfLog submitter) {
	    // Without this call, runMonitor writes no performance rows.
	    this.m_perfSubmitter = submitter;
	}
    
    /**
     * Test routine.
     * 
     * @param args command line arguments.
     */
    public static void main(String[] args) {
        // Runs four one-entry configurations, each through a fresh instance with a
        // NullMonSubmitter and no perf logger.
        POP3Monitor pm = POP3Monitor.getInstance("OK5", new String[] {
                "pop.example testuser password"});
        pm.setMonitorSubmitter(new NullMonSubmitter());
        pm.runMonitor();
        pm = POP3Monitor.getInstance("LoginFailed1", new String[] {
        "pop.example testuser aaa" });
        pm.setMonitorSubmitter(new NullMonSubmitter());
        pm.runMonitor();

        pm = POP3Monitor.getInstance("HostUnknown-6", new String[] {
                "unknown.example testuser aaa" });
                pm.setMonitorSubmitter(new NullMonSubmitter());
                pm.runMonitor();
        pm = POP3Monitor.getInstance("NoPOP3Server-4", new String[] {
                "localhost testuser password" });
                pm.setMonitorSubmitter(new NullMonSubmitter());
                pm.runMonitor();
    }
}
