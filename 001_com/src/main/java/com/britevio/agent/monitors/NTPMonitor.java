/*
 * Queries each configured time server over UDP and reports response time, availability, clock
 * offset and stratum. runMonitor walks m_hostnames, parses host and optional port, resolves the
 * host and times one request with the Commons Net client. The client is always closed in a finally
 * block. Results go to the monitor submitter as TIME and AVAILABILITY values keyed by host and,
 * when a perf logger is set, as one IS_NTP row. The monitor submitter must be set before
 * runMonitor.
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
import com.britevio.ext.PerfLongMetric;
import com.britevio.ext.PerfStringMetric;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class NTPMonitor implements IMonitorExtPerf {

    /**
     * Entries whose first token is host or host:port; any further tokens are ignored.
     */
    public String[] m_hostnames = null;
	public String m_monitor = "";
	/**
	 * Timings of the current server only; a failed probe leaves both at -1.
	 */
	public long m_connectTime = 0;
	public long m_responseTime = 0;
	public IMonitorSubmitter m_submitter = null;
	public IPerfLog m_perfSubmitter = null;
	public IMessage m_msgSubmitter = null;

    public static NTPMonitor getInstance(String monitor, String[] parameters) {
        NTPMonitor mon = new NTPMonitor();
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
            int availability = -4;
            String[] args = Utils.split(m_hostnames[i]);
            String hostname = args[0];
            int port = 123;
            // A port after ':' overrides 123; an unparsable one keeps 123.
            int posC = hostname.indexOf(':');
            if (posC != -1) {
                hostname = args[0].substring(0, posC);
                String portStr = args[0].substring(posC + 1);
                try {
                    port = Integer.parseInt(portStr);
                } catch (Throwable t) {}
            }
            // Offset and stratum stay 0 when the query fails, and the perf row reports them that
            // way.
            Long offset = 0L;
            int stratum = 0;

            // forward facing available stuff
			HashMap<String, String> opts = new HashMap<String, String>();
			opts.put("host",hostname);

            // the ntp client
            NTPUDPClient client = new NTPUDPClient();
            // Each request waits at most 10000 ms before the client gives up with a timeout.
            client.setDefaultTimeout(10000);
            InetAddress ia = null;
            try {
            try {
                // Resolving first lets an unknown name map to -6 before any packet is sent.
                ia = InetAddress.getByName(hostname);
                // UDP has no connect step, so connect time is 0, and a reply after 35 ms yields 35
                // ms total.
                m_connectTime = 0;
                long start = System.currentTimeMillis();
                TimeInfo ti = client.getTime(ia, port);
                m_responseTime = System.currentTimeMillis() - start;
                // so all is done here....
                long totalTime = m_connectTime + m_responseTime;
                
                // OK! Retrieve additional data such as time-offset and such...
                ti.computeDetails();
                // computeDetails has just filled in the offset; a null offset is still reported as
                // 0.
                offset = ti.getOffset();
                if (offset == null) offset = 0L;
                // Stratum comes from the server's reply packet.
                stratum = ti.getMessage().getStratum();

                // Only a complete reply reaches this point, so 5 is the only non-negative code
                // this monitor sets.
                availability = 5; // success
                
                opts.put("time",""+totalTime);
                opts.put("ctime",""+m_connectTime);
                opts.put("rtime",""+m_responseTime);
                opts.put("offset",offset+"");
                opts.put("stratum",""+stratum);
            }
            catch(UnknownHostException exh) {
                // -6 marks a name that could not be resolved.
                availability = -6;
            }
            catch(SocketException ex) {
                // A host that answers a 3-second reachability probe becomes -3, which separates a
                // host with no time service from one that does not respond at all.
                availability = -4;
                try {
                    InetAddress addr = InetAddress.getByName(hostname);
                    if (addr.isReachable(3000)) availability = -3;
                } catch (Throwable t) {}
            }
            catch(SocketTimeoutException ext) {
                // A timed-out request gets the same reachability check as a socket error.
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
                // Errors while closing the UDP socket are swallowed so they never replace the
                // result.
                try { client.close(); } catch(Throwable t) {}
            }

            // After a failed resolve, the timings may still hold the previous entry's values; a
            // negative availability sets them all to -1, so they never reach this entry's report.
            long totalTime = m_connectTime + m_responseTime;
            if (availability < 0) {
                totalTime = -1;
            }
            if (totalTime < 0) {
                m_responseTime = -1;
                m_connectTime = -1;
            }            
            // Both values share the opts map, which holds only strings and, after a failure, only
            // the host.
            m_submitter.submitMonitorValue(m_monitor, totalTime,hostname+":TIME", opts);
            m_submitter.submitMonitorValue(m_monitor, availability,hostname+":AVAILABILITY", opts);
            if (m_perfSubmitter != null) {
                ArrayList<IPerfMetric> it = new ArrayList<IPerfMetric>();
                it.add(new PerfStringMetric("HOST",hostname));
                it.add(new PerfDoubleMetric("PORT",port));
                it.add(new PerfDoubleMetric("RTIME",m_responseTime));
                it.add(new PerfDoubleMetric("CTIME",m_connectTime));
                it.add(new PerfDoubleMetric("TTIME",totalTime));
                it.add(new PerfDoubleMetric("STATUS", availability));
                it.add(new PerfLongMetric("OFFSET",offset.longValue()));
                it.add(new PerfLongMetric("STRATUM",stratum));
                m_perfSubmitter.submitPerfRow("IS_NTP",System.currentTimeMillis(), it);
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
     * Manual run against four public pool servers with a no-op submitter.
     */
    public static void main(String args[]) {
        NTPMonitor pm = NTPMonitor.getInstance("OK5", new String[]{"0.de.pool.ntp.org", "1.de.pool.ntp.org","2.de.pool.ntp.org","3.de.pool.ntp.org"});
        pm.setMonitorSubmitter(new NullMonSubmitter());
        pm.runMonitor();
    }
}
