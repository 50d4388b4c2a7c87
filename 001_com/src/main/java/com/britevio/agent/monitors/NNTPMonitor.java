/*
 * Probes each configured news server: it connects over NNTP, optionally logs in, lists newsgroups,
 * and reports timing and an availability code for every entry. runMonitor walks m_hostnames and
 * parses each entry into host, port, user and password. It runs the session with the Commons Net
 * client and always logs out and disconnects in a finally block. Results go to the monitor
 * submitter as a TIME value and an AVAILABILITY value keyed by user@host and, when a perf logger
 * is set, as one IS_NNTP row. The monitor submitter must be set before runMonitor, because
 * runMonitor does not check it for null.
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

import org.apache.commons.net.nntp.NNTPClient;
import org.apache.commons.net.nntp.NewsgroupInfo;

public class NNTPMonitor implements IMonitorExtPerf {

    /**
     * One entry per server to probe; after splitting, the first token is host or host:port, the
     * second an optional user and the third an optional password.
     */
    public String[] m_hostnames = null;
	public String m_monitor = "";
	/**
	 * Timings of the current server only. Both are reset to 0 for each entry and set to -1 once
	 * its probe fails, so they are never totals across entries.
	 */
	public long m_connectTime = 0;
	public long m_responseTime = 0;
	public IMonitorSubmitter m_submitter = null;
	public IPerfLog m_perfSubmitter = null;
	public IMessage m_msgSubmitter = null;

    /**
     * Stores the parameters as given; nothing is parsed until runMonitor.
     */
    public static NNTPMonitor getInstance(String monitor, String[] parameters) {
        NNTPMonitor mon = new NNTPMonitor();
        mon.m_hostnames = parameters;
        mon.m_monitor = monitor;
        return mon;
    }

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
            // Starts at -4; when no user is given, only the newsgroup listing or one of the
            // exception branches changes it.
            int availability = -4;
            // A value of -1 in both counters means no newsgroup list was obtained, and they are
            // passed to the perf row that way.
            double groupsNumber = -1;
            double articlesCount = -1;
            String[] args = Utils.split(m_hostnames[i]);
            String hostname = args[0];
            int port = 119;
            // A port after ':' overrides 119; an unparsable one, as in "host:abc", keeps 119 while
            // the host still becomes "host".
            int posC = hostname.indexOf(':');
            if (posC != -1) {
                hostname = args[0].substring(0, posC);
                String portStr = args[0].substring(posC + 1);
                try {
                    port = Integer.parseInt(portStr);
                } catch (Throwable t) {}
            }
            String user = null;
            String pass = null;
            if (args.length > 1) {
                user = args[1];
                if (args.length > 2) pass = args[2];
            }
            long start = System.currentTimeMillis();

            // forward facing available stuff
			HashMap opts = new HashMap();
			opts.put("host",hostname);
			opts.put("user",user);

            // the nntp client
            NNTPClient client = new NNTPClient();
            // reinit times
            m_connectTime = 0;
            m_responseTime = 0;
            try {
            try {
                client.connect(hostname, port);
                m_connectTime = System.currentTimeMillis() - start;
                if (user != null) {
                    // A user with no password authenticates with an empty one.
                    if (pass == null) pass = "";
                    if (client.authenticate(user, pass)) availability = 5;
                    else availability = 1;
                }
                // A rejected login (1) skips the listing, so response time stays 0 and both counts
                // stay -1.
                if (availability != 1) {
                    NewsgroupInfo[] ngi = null;
                    try {
                        // A failure of the listing alone, after a good connection, becomes 3
                        // rather than a connection error code.
                        ngi = client.listNewsgroups();
                        availability = 5;
                    }
                    catch(Throwable tt) {
                        // if for some reason no newsgroups may be listed
                        availability = 3;
                    }
                    // Measured from the same start as connect time: connect done at 40 ms and
                    // listing done at 250 ms gives 210 ms response and 250 ms total.
                    m_responseTime = (System.currentTimeMillis() - start) - m_connectTime;
                    if (ngi != null) {
                        groupsNumber = ngi.length;
                        articlesCount = 0;
                        for (int j = 0; j < ngi.length; j++) {
                            // Sums the per-group article counts the server reports, giving an
                            // estimate rather than a fresh count.
                            articlesCount = articlesCount + ngi[j].getArticleCount();
                        }
                        opts.put("articlesEst",articlesCount+"");
                        opts.put("ngroups",groupsNumber+"");
                    }
                }
                // so all is done here....
                long totalTime = m_connectTime + m_responseTime;
                opts.put("time",totalTime);
                opts.put("ctime",m_connectTime);
                opts.put("rtime",m_responseTime);
            }
            catch(UnknownHostException exh) {
                // -6 marks a host name that could not be resolved.
                availability = -6;
            }
            catch(SocketException ex) {
                // If the host answers a 3-second reachability probe, the code becomes -3, which
                // separates a reachable host with a failing news port from a silent one.
                availability = -4;
                try {
                    InetAddress addr = InetAddress.getByName(hostname);
                    if (addr.isReachable(3000)) availability = -3;
                } catch (Throwable t) {}
            }
            catch(SocketTimeoutException ext) {
                // A timeout gets the same reachability check as a socket error.
                availability = -4;
                try {
                    InetAddress addr = InetAddress.getByName(hostname);
                    if (addr.isReachable(3000)) availability = -3;
                } catch (Throwable t) {}
            }
            catch(IOException exi) {
                // cannot connect...
                availability = -5;
            }
            }
            finally {
                // Errors here are swallowed so cleanup never replaces the result; logout is
                // attempted even when the connect failed.
                try { client.logout(); } catch(Throwable ttt) {}
                try { client.disconnect(); } catch(Throwable ttt) {}
            }
            long totalTime = m_connectTime + m_responseTime;
            // Any negative availability forces the total and both part times to -1, so failed
            // probes report no timing.
            if (availability < 0) {
                totalTime = -1;
            }
            if (totalTime < 0) {
                m_responseTime = -1;
                m_connectTime = -1;
            }            
            // With no user the key reads "null@host:TIME", since Java string concatenation turns
            // the null into that text.
            m_submitter.submitMonitorValue(m_monitor, totalTime,user+"@"+hostname+":TIME", opts);
            m_submitter.submitMonitorValue(m_monitor, availability,user+"@"+hostname+":AVAILABILITY", opts);
            // Perf logging is optional; without a logger only the two monitor values are sent.
            if (m_perfSubmitter != null) {
                ArrayList<IPerfMetric> it = new ArrayList<IPerfMetric>();
                it.add(new PerfStringMetric("HOST",hostname));
                it.add(new PerfDoubleMetric("PORT",port));
                it.add(new PerfStringMetric("OBJECT",user)); 
                it.add(new PerfDoubleMetric("ARTICLESEST",articlesCount)); 
                it.add(new PerfDoubleMetric("NGROUPS",groupsNumber)); 
                it.add(new PerfDoubleMetric("RTIME",m_responseTime)); 
                it.add(new PerfDoubleMetric("CTIME",m_connectTime)); 
                it.add(new PerfDoubleMetric("TTIME",totalTime));
                it.add(new PerfDoubleMetric("STATUS", availability));
                m_perfSubmitter.submitPerfRow("IS_NNTP",System.currentTimeMillis(), it);
            }
        }
		// Results leave only through the submitters; the return value is always null.
		return null;
	}

    @Override
    public void setMessageSubmitter(IMessage submitter) {
        m_msgSubmitter = submitter;
    }

    @Override
    public void stop() {
    }

    /**
     * Manual run against a public server, once anonymously and once with a user and password, with
     * output going to a no-op submitter.
     */
    public static void main(String args[]) {
        NNTPMonitor pm = NNTPMonitor.getInstance("OK5", new String[]{"msnews.microsoft.com"});
        pm.setMonitorSubmitter(new NullMonSubmitter());
        pm.runMonitor();
        pm = NNTPMonitor.getInstance("LOGIN_FAILED1", new String[]{"msnews.microsoft.com test test"});
        pm.setMonitorSubmitter(new NullMonSubmitter());
        pm.runMonitor();
    }        

}
