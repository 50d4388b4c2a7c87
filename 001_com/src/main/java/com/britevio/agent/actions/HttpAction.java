/*
 * Checks URLs through HTTPMonitor and turns the response code, reason and output into a text
 * result. run handles one URL. runMonitor repeats it for every configured URL and reports each
 * result separately.
 */
package com.britevio.agent.actions;

import com.britevio.agent.monitors.HTTPMonitor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class HttpAction extends AbstractAction
{
    /**
     * Results of the latest run. runMonitor reads m_responseCode and m_reason right after each
     * run, so every call overwrites them.
     */
    public int m_responseCode = 0;
    public String m_output = "Unknown error";
    public String m_reason = "";

    public static AbstractAction getInstance(String monitor, String[] parameters)
    {
        HttpAction aa = new HttpAction();
        aa.m_parameters = parameters;
        aa.m_monitor = monitor;
        return aa;
    }

    public String run(String[] parameters, int timeout)
    {
        if (parameters == null || parameters.length == 0)
            return "Please specify an URL";

        HTTPMonitor mon = new HTTPMonitor();
        try
        {
            URL url = new URL(parameters[0]);
            m_responseCode = mon.isAvailable(url);
            m_output = mon.m_output;
            m_reason = mon.m_reason;
        } catch (MalformedURLException e)
        {
            m_responseCode = 0;
            m_reason = "";
            m_output = "ERROR: Malformed URL";
        }

        // With no monitor output the text is built from what is known. Code 404 with reason "Not
        // Found" gives "Response code: (404) Not Found", code 200 with no reason gives "Response
        // code: (200)", and code 0 gives "Error".
        if (m_output == null)
        {
            if (m_reason != null && m_reason.length() > 0)
                m_output = "Response code: (" + m_responseCode + ") " + m_reason;
            else if (m_responseCode != 0)
                m_output = "Response code: (" + m_responseCode + ")";
            else
                m_output = "Error";
        }

        return m_output;
    }

    public String runMonitor()
    {
        // go through ALL urls
        for (String url : m_parameters)
        {
            // Each URL gets one message carrying its status and error as options, plus one monitor
            // value equal to its response code.
            String output = run(new String[]
            {
                url
            }, m_interval);

            HashMap<String, String> opts = new HashMap<String, String>(3);
            opts.put("POLICY_NAME", m_monitor);
            opts.put("STATUS", "" + m_responseCode);
            opts.put("ERROR", "" + m_reason);
            m_messageSubmitter.sendMessage(null, "", "", url, output, "normal", opts);
            m_monitorSubmitter.submitMonitorValue(m_monitor, m_responseCode, url, null);
        }

        return null;

    }
}
