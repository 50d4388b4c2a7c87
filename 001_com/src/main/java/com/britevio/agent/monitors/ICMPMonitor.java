/*
 * Resolves each configured host name, times a reachability probe, and submits either the
 * round-trip time or a negative error code for each host. isAvailable leaves the name-lookup time
 * in m_connectTime, which runMonitor reads straight after each call, so the two must run in that
 * order on one thread. All lifecycle methods except setMonitorSubmitter do nothing.
 */
package com.britevio.agent.monitors;

import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitorExt;
import com.britevio.ext.IMonitorSubmitter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

public class ICMPMonitor implements IMonitorExt, Runnable {
    public String[] m_hostnames = null;
    public String m_monitor = "";
    public long m_connectTime = 0;
    public IMonitorSubmitter m_submitter = null;

    public static ICMPMonitor getInstance(String monitor, String[] hostnames) {
        ICMPMonitor mon = new ICMPMonitor();
        mon.m_hostnames = hostnames;
        mon.m_monitor = monitor;
        return mon;
    }

    /**
     * Returns the probe time in milliseconds on success. It returns -4 when the host does not
     * answer within 3000 ms, -6 when the name cannot be resolved, and -5 on any other I/O error.
     */
    public int isAvailable(String hostname) {
        int i = -6;
        try {
            // Reset first so that a failed lookup reports -1 rather than the previous host's time.
            m_connectTime = -1;
            long dnsStart = System.currentTimeMillis();
            InetAddress addr = InetAddress.getByName(hostname);
            m_connectTime = System.currentTimeMillis() - dnsStart;
            long start = System.currentTimeMillis();
            if (addr.isReachable(3000)) {
                long delay = System.currentTimeMillis() - start;
                i = (int) delay;
            } else {
                i = -4;
            }
        } catch (UnknownHostException e) {
            i = -6;
        } catch (IOException e) {
            i = -5;
        }
        return i;
    }

    public String runMonitor() {
        // A null host list submits nothing.
        if (m_hostnames != null) {
            for (int i = 0; i < m_hostnames.length; i++) {
                // ping
                int res = isAvailable(m_hostnames[i]);
                HashMap<String, Object> opts = new HashMap<>();
                opts.put("ctime", "" + m_connectTime);
                // ping time or error code per host
                m_submitter.submitMonitorValue(m_monitor, res, m_hostnames[i], opts);
            }
        }
        return null;
    }

    public void stop() {
    }

    public void setMessageSubmitter(IMessage submitter) {
    }

    @Override
    public void run() {
    }

    public void setInterval(long ms) {
    }

    public void setMonitorSubmitter(IMonitorSubmitter submitter) {
        m_submitter = submitter;
    }


}
