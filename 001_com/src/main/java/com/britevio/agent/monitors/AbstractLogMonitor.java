package com.britevio.agent.monitors;

import com.britevio.agent.util.RotatingFile;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Log file monitor over several paths: each file found by the path pattern is read by its own
 * job from the last position, its new lines are grouped into records and every record is passed
 * to the job's sendMsg.
 */
public abstract class AbstractLogMonitor extends MultiFileMonitor
{
    /**
     * Largest chunk, in bytes, read at once.
     */
    protected static final int MAXBUFFERSIZE = 65536;

    /**
     * A line matching this pattern starts a new record; other lines are appended to the open
     * record. Without a pattern every line is a record.
     */
    protected Pattern m_patternSplit = null;

    /**
     * When set, every pass reads the whole file again from its start.
     */
    protected boolean resetPosition = false;

    /**
     * Files found by the first scan are read from their end; files that show up later are read
     * from their start.
     */
    protected boolean m_firstScanDone = false;

    protected AbstractLogMonitor(final String monitorName, final String pathPattern, final String logLinePattern)
    {
        super(monitorName, pathPattern);
        if (logLinePattern != null && logLinePattern.length() != 0)
            m_patternSplit = Pattern.compile(logLinePattern);
    }

    @Override
    public String runMonitor()
    {
        final String result = super.runMonitor();
        m_firstScanDone = true;
        return result;
    }

    protected abstract class LogMonitoringJob extends FileMonitoringJob
    {
        /**
         * Sent with every message: POLICY_NAME, LOGFILE and LOGPATH of the file being read.
         */
        protected final HashMap<String, String> optParams = new HashMap<String, String>();
        protected long position;

        protected LogMonitoringJob(final RotatingFile file)
        {
            super(file);
            optParams.put("POLICY_NAME", monitorName);
            setFileParams();
            position = m_firstScanDone ? 0 : file.file.length();
        }

        /**
         * Handles one record.
         */
        protected abstract void sendMsg(String record);

        @Override
        public void process()
        {
            if (resetPosition)
                position = 0;
            final long size = file.file.length();
            // truncated or replaced under the same name
            if (position > size)
                position = 0;
            try
            {
                readAndProcess(size);
            }
            catch (final Throwable e)
            {
                sendError(file.file.getPath(), MONITOR_CLASS + ": " + e.getMessage(), "major", optParams);
            }
        }

        @Override
        public void switchToFile(final RotatingFile newFile)
        {
            // the rest of the old file is read before the switch
            if (!newFile.file.equals(file.file))
            {
                try
                {
                    readAndProcess(file.file.length());
                }
                catch (final Throwable e)
                {
                    sendError(file.file.getPath(), MONITOR_CLASS + ": " + e.getMessage(), "major", optParams);
                }
            }
            file = newFile;
            position = 0;
            setFileParams();
            sendMessageInternal(file.file.getPath(), MONITOR_CLASS + " switched to monitor file: " + file.file.getPath(), "normal", optParams);
        }

        @Override
        public void finish()
        {
        }

        private void setFileParams()
        {
            optParams.put("LOGFILE", file.file.getName());
            try
            {
                optParams.put("LOGPATH", file.file.getCanonicalPath());
            }
            catch (final IOException e)
            {
                optParams.put("LOGPATH", file.file.getAbsolutePath());
            }
        }

        /**
         * Reads complete lines from position up to size and sends their records.
         */
        private void readAndProcess(final long size) throws IOException
        {
            final RandomAccessFile raf = new RandomAccessFile(file.file, "r");
            try
            {
                while (position < size)
                {
                    raf.seek(position);
                    final byte[] bytes = new byte[(int) Math.min(MAXBUFFERSIZE, size - position)];
                    raf.readFully(bytes);
                    int len = bytes.length;
                    // a partly written last line waits for the next pass, unless one line fills
                    // the whole buffer
                    int lastNewLine = len - 1;
                    while (lastNewLine >= 0 && bytes[lastNewLine] != '\n')
                        lastNewLine--;
                    if (lastNewLine >= 0)
                        len = lastNewLine + 1;
                    else if (len < MAXBUFFERSIZE)
                        break;
                    position += len;
                    checkBuffer(new String(bytes, 0, len));
                }
            }
            finally
            {
                raf.close();
            }
        }

        private void checkBuffer(final String logs)
        {
            final String[] lines = logs.split("\r*\n");
            StringBuilder record = null;
            for (final String line : lines)
            {
                if (m_patternSplit == null || m_patternSplit.matcher(line).matches())
                {
                    if (record != null)
                        sendMsg(record.toString());
                    record = new StringBuilder(line);
                }
                else if (record != null)
                    record.append('\n').append(line);
                else
                    record = new StringBuilder(line);
            }
            if (record != null)
                sendMsg(record.toString());
        }
    }
}
