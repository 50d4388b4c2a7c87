/*
 * Base class for the agent's actions: a subclass supplies run, and runMonitor calls it with the
 * stored parameters and interval. The output goes to the message submitter, tagged with the
 * monitor name as POLICY_NAME, and then a value of 0 is submitted for that monitor. Both
 * submitters must be set before runMonitor is called.
 */
package com.britevio.agent.actions;

import com.britevio.ext.IAction;
import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitorExt;
import com.britevio.ext.IMonitorSubmitter;

import java.util.HashMap;

public abstract class AbstractAction implements IAction, IMonitorExt
{
    IMessage m_messageSubmitter = null;
    IMonitorSubmitter m_monitorSubmitter = null;

    String[] m_parameters = null;
    String m_monitor = null;
    /**
     * Seconds passed to run as its timeout. It stays at 1 until setInterval replaces it.
     */
    int m_interval = 1; // in seconds

    public String runMonitor()
    {
        String output = run(m_parameters, m_interval);
        HashMap<String, String> opts = new HashMap<String, String>(3);
        opts.put("POLICY_NAME", m_monitor);

        m_messageSubmitter.sendMessage(null, "", "", "", output, "normal", opts);
        m_monitorSubmitter.submitMonitorValue(m_monitor, 0, null, null);

        return null;
    }

    public void setMessageSubmitter(IMessage submitter)
    {
        m_messageSubmitter = submitter;
    }

    /**
     * Integer division truncates to whole seconds: 1500 ms becomes 1, and anything under 1000 ms
     * becomes 0.
     */
    public void setInterval(long ms)
    {
        m_interval = (int) (ms / 1000);
    }

    public void stop()
    {
    }

    public void setMonitorSubmitter(IMonitorSubmitter submitter)
    {
        m_monitorSubmitter = submitter;
    }
}
