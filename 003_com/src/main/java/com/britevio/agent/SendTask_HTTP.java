/*
 * Sends all pending items in one HTTP request per run instead of one message per kind. The
 * constructor picks an HTTP proxy from the agent properties when one is configured. onGetData
 * builds a framed payload in memory through a VirtualSocketAgent bound to the submit path: an
 * opening frame, then outages, monitors, messages, finished alerts and perfs through the inherited
 * buffers, then a closing byte, and finally it closes the virtual socket. A failure widens the run
 * interval to 10 and sets isBuffering.
 */
package com.britevio.agent;

import com.britevio.agent.utils.VirtualSocketAgent;
import com.britevio.log.RTLogger;
import com.britevio.shared.Interval;
import com.britevio.shared.io.SDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;

public class SendTask_HTTP extends SendTask {

    public static final String COMM_AGENT_SUBMIT = "/comm/agent/submit";
    public Proxy m_proxy;
    AgentEngine m_ha = null;

    public SendTask_HTTP(AgentEngine ae) {
        super();
        m_ha = ae;

        m_proxy = Proxy.NO_PROXY;
        // A proxy is used only if its type starts with "HTTP" (so "HTTPS" also matches), the host
        // is set and the port is non-zero; for example a "SOCKS" type leaves NO_PROXY.
        if (m_ha.getAgentProperties().getProxyType() != null
                && m_ha.getAgentProperties().getProxyType().startsWith("HTTP")
                && m_ha.getAgentProperties().getProxyHost() != null
                && m_ha.getAgentProperties().getProxyPort() != 0) {
            m_proxy = new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(m_ha.getAgentProperties().getProxyHost(), m_ha.getAgentProperties().getProxyPort()));
        }
    }

    @Override
    public boolean onInit() throws Exception {
        return super.onInit();
    }

    @Override
    public boolean onGetData() {
        if (!AgentEngine.isPIDStored()) {
            return true;
        }
        // While the backup interface is not started and the heartbeat wants a ping, nothing is
        // sent; isBuffering is set only if monitors or messages are waiting.
        if ((!isBkpIfaceStarted) && ((AgentEngine.getInstance().m_hb != null) && AgentEngine.getInstance().m_hb.isPingNecessary())) {
            if (buffer.size() > 0 || mbuffer.size() > 0) {
                isBuffering = true;
            }
            return true;
        }
        int sent = 0;
        if (buffer.size() > 0 || mbuffer.size() > 0 || finishedAlertsBuffer.size() > 0 || perfBuffer.size() > 0
                || AgentEngine.getInstance().getAgentOutageRepository().needToSend()) {
            isRunning = true;

            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                SDataOutputStream os = new SDataOutputStream(bos, AgentEngine.getInstance().getProtocolVersion());
                // The payload opens with a marker byte, the int 1 and another marker byte, and the
                // closing marker is written just before close, so the opening and closing bytes
                // must stay paired.
                os.write(0x56);
                os.writeInt(1);
                os.write(0x7b);

                HTTPOut httpOut = new HTTPOut(m_proxy, m_ha, m_ha.getAgentProperties().getHbConnectTimeoutMs(), m_ha.getAgentProperties().getHbReadTimeoutMs());
				VirtualSocketAgent vsa = new VirtualSocketAgent (null, httpOut, COMM_AGENT_SUBMIT);
                // The virtual socket's output is pointed at bos, so everything the outage
                // repository and the buffers write follows the header bytes in the same buffer.
                vsa.getOs().setOutputStream(bos);

                client = new SClient_HTTP(vsa, vsa.getIs(), vsa.getOs());
                // Outages are written first, ahead of the four item blocks.
                if (AgentEngine.getInstance().getAgentOutageRepository().needToSend()) {
                    AgentEngine.getInstance().getAgentOutageRepository().send(vsa.getOs(), vsa.getIs());
                    RTLogger.print(5, "HTTPS sent OUTAGE ");
                }

                if (buffer.size() > 0) {
                    // Each sendBlock returns the number of items it wrote, and that count is
                    // logged per kind.
                    sent = buffer.sendBlock(client);
                    RTLogger.print(5, "HTTPS sent MON " + sent);
                }
                if (mbuffer.size() > 0) {
                    int msgc = mbuffer.sendBlock(client);
                    RTLogger.print(5, "HTTPS sent MSG " + msgc);
                    sent += msgc;
                }
                if (finishedAlertsBuffer.size() > 0) {
					int fac = finishedAlertsBuffer.sendBlock(client);
                    RTLogger.print(5, "HTTPS sent FA " + fac);
                    sent += fac;
                }
                if (perfBuffer.size() > 0) {
                    int pc = perfBuffer.sendBlock(client);
					RTLogger.print(5, "HTTPS sent PERF " + pc);
                    sent += pc;
                }

				vsa.getOs().write(0x7d);
                vsa.close();
            } catch (Throwable e) {
                RTLogger.print(5, "HTTPS Send events failed ", e);
                // Any Throwable, including an error inside a block, lengthens the scheduling
                // interval to 10 and flags isBuffering.
                setInterval(Interval.getSimpleInterval(10));
                isBuffering = true;
            } finally {
                // Runs on success and on failure: it logs what is still pending in every queue and
                // clears isRunning.
                RTLogger.print(2, (new StringBuffer("MSG pending: ")).append(mbuffer.size()).append(" MON pending: ").append(buffer.size()).append(" FA pending: ").append(finishedAlertsBuffer.size()).append(" PERF pending: ").append(perfBuffer.size()));
                isRunning = false;
            }
        }

        return true;
    }
}
