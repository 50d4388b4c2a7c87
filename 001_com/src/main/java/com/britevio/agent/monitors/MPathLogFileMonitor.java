/*
 * Reports log records that match a send pattern. getInstance reads the file path, record pattern
 * and send pattern from fixed positions, plus an optional start type and command. runMonitor runs
 * the command if one is set, then runs the inherited scan, which gives each found file a
 * PlainLogJob wrapped in a one-shot ConcurrentMonitoringJob. A message reaching sendMsg is sent,
 * with the LOGPATH option as object, only when the whole message matches the send pattern.
 */
package com.britevio.agent.monitors;

import com.britevio.agent.util.RotatingFile;
import com.britevio.ext.IMonitor;

import java.util.regex.Pattern;

/**
 * Plain log file monitor.
 * Each new line sends new message if it matches sendPattern.
 */
public class MPathLogFileMonitor extends AbstractLogMonitor
{
    /**
     * Parameters 0 to 2 are required. Index 3 is either a start type, with the command at index 4,
     * or the command itself. A missing index is swallowed by the catch, so ["a.log", p, s,
     * "FROM_LAST"] ends with type FROM_LAST and no command.
     */
    static public IMonitor getInstance(final String monitorName, final String[] parameters)
    {
        String exec = null;
        String type = null;
	final String filepath = parameters[0];
        final String logLinePattern = parameters[1];
	final String sendPattern = parameters[2];
	try
        {
            type = parameters[3];
            if (type.equalsIgnoreCase(TYPE_FROMSTART) || type.equalsIgnoreCase(TYPE_REMEMBERLAST))
                exec = parameters[4];
            else
            {
                exec = type;
                type = null;
            }
        }
        catch (final Throwable x) {}
	return new MPathLogFileMonitor(monitorName, filepath, logLinePattern, sendPattern, exec, type);
    }

    protected static final String TYPE_FROMSTART = "FROM_START"; // read whole file or read from the last position
    protected static final String TYPE_REMEMBERLAST = "FROM_LAST";

    protected String m_exec;
    protected Pattern m_sendPattern;

    protected MPathLogFileMonitor(final String monitorName, final String filepath,  final String logLinePattern, final String sendPattern, final String exec, final String type)
    {
        super(monitorName, filepath, logLinePattern);
	m_sendPattern = Pattern.compile(sendPattern, Pattern.MULTILINE | Pattern.DOTALL);
        m_exec = exec;
	// Only FROM_START, in any letter case, sets resetPosition; FROM_LAST or a missing type leaves
	// it false.
	resetPosition = type != null && type.equalsIgnoreCase(TYPE_FROMSTART);
    }

    @Override
    protected FileMonitoringJob createMonitorJob(RotatingFile f)
    {
	return new ConcurrentMonitoringJob(new PlainLogJob(f), 0);
    }

    @Override
    public String runMonitor()
    {
        // The command runs to completion before the scan, and its output lines are dropped; a
        // failure is reported through exec.
        if (m_exec != null)
            exec(m_exec);
        return super.runMonitor();
    }

    class PlainLogJob extends LogMonitoringJob
    {
        protected PlainLogJob(RotatingFile file)
        {
            super(file);
        }

        @Override
        protected void sendMsg(String message)
        {
            if (m_sendPattern.matcher(message).matches())
            {
                final String path = optParams.get("LOGPATH");
                sendMessage(path, message, null, optParams);
            }
        }
    }
}
