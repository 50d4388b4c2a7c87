/*
 * Records a monitor task's output as text in three string buffers instead of submitting it.
 * Monitor values, messages and perf rows are each appended, start and stop only log with an
 * emulation tag and return true, and getOutput joins the buffers under fixed headings.
 */
package com.britevio.agent;

import com.britevio.ext.IPerfMetric;
import com.britevio.log.RTLogger;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.exceptions.JavaMonitorExeption;

import java.util.HashMap;
import java.util.List;

public class NullMonSubmitter extends JavaMonTask {
    /**
     * Public buffers that nothing here clears, so output accumulates across calls until read.
     */
    public StringBuffer m_outMon = new StringBuffer();
    public StringBuffer m_outMsg = new StringBuffer();
    public StringBuffer m_outPerf = new StringBuffer();

    public NullMonSubmitter(MsgPolicy pol) throws JavaMonitorExeption {
        super(pol);
    }

    public NullMonSubmitter(Policy pol) throws JavaMonitorExeption {
        super(pol);
    }


    @Override
    public void submitMonitorValue(String monitor, double value, String object, HashMap optionalVariables) {
        // A null map is replaced so that it prints as {}, e.g. ("cpu", 5.0, "host", null) appends
        // "cpu=5.0 -o host {}" and a newline.
        if (optionalVariables == null) {
            optionalVariables = new HashMap();
        }

        m_outMon.append(monitor).append('=').append(value).append(" -o ").append(object).append(' ').append(optionalVariables).append('\n');
    }


    public void sendMessage(String node, String application, String msggrp, String object, String text, String severity, HashMap optVars) {
        // Same null handling as above. Each message becomes one line of short key=value pairs with
        // the text in double quotes, starting with severity and node, e.g. "s=major h=h1".
        if (optVars == null) {
            optVars = new HashMap();
        }

        m_outMsg.append("s=").append(severity).append(" h=").append(node).append(" a=").append(application).append(" g=").append(msggrp).append(" o=").append(object).append(" t=\"").append(text).append('"').append(' ').append(optVars).append('\n');
    }


    @Override
    public void submitPerfRow(String perfClass, long time, List<IPerfMetric> values) {
        // Rows are separated by newlines with no trailing one. The space after the class name plus
        // the space before each metric gives two spaces before the first metric, e.g. "Class=cpu"
        // then two spaces.
        if (m_outPerf.length() > 0) {
            m_outPerf.append("\n");
        }
        m_outPerf.append("Class=").append(perfClass).append(' ');
        for (IPerfMetric pm : values) {
            m_outPerf.append(' ').append(pm.getName()).append('=').append(pm.getValue());
        }
    }


    @Override
    public boolean onStartRun() {
        RTLogger.print(5, "EMULATION Start monitor " + this.getName());
        return true;
    }

    @Override
    public boolean onStopRun() {
        RTLogger.print(5, "EMULATION Stop monitor " + this.getName());
        return true;
    }

    /**
     * Monitor and message entries each end in a newline, so the next heading starts on a fresh
     * line; the perf section comes last.
     */
    public String getOutput() {
        StringBuffer out = new StringBuffer();
        out.append("MONITOR VALUES:\n").append(this.m_outMon);
        out.append("INDICATIONS:\n").append(this.m_outMsg);
        out.append("PERF:\n").append(this.m_outPerf);
        return out.toString();
    }
}
