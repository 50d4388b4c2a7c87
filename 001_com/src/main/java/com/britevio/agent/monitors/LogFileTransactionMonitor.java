/*
 * Watches a log file for transactions, meaning a line that opens one and a later line that ends or
 * fails it. Each Transaction definition opens an ActiveTransaction when a line matches its start
 * pattern. The end and fail patterns of that instance are filled in with groups captured from the
 * start line. Later lines close the instance with a SUCCESS_END or FAIL_END message, and instances
 * still open past their deadline produce FAIL_TIMEOUT. runMonitor starts one background thread
 * that calls monitorLogfile about once a second, which flows through readAndProcess into
 * checkBuffer. m_isFirst serves as the not-running flag shared by runMonitor, stop and that
 * thread.
 */
package com.britevio.agent.monitors;

import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Monitor to check any log file and check based on transactions.
 */
public class LogFileTransactionMonitor extends LogFileAbstract implements Runnable, IMonitor
{
    
    protected File        m_file = null;
    protected long        m_position = 0;
    public String          m_filemask = null;
    /**
     * Written by the thread that calls runMonitor or stop and read by the polling thread, hence
     * volatile. True means the polling thread is not running.
     */
    protected volatile boolean m_isFirst = true;
    protected String      m_lineSplit = "\r*\n";
    /**
     * Definitions in configuration order. Every line is checked against each of them in this
     * order.
     */
    protected List<Transaction> m_transactions = new ArrayList<Transaction>();
    /**
     * Base options copied into every opened transaction, with POLICY_NAME set by the factory.
     */
    protected HashMap      m_optParams;

    /**
     * Create our object
     *
     */
    protected LogFileTransactionMonitor(String filepath)
    {
        if (filepath==null || filepath.length()==0)
        {
            throw new RuntimeException("Path to the file can't be empty");
        }
        
        m_filemask = filepath;
        m_file = getActualFile(m_filemask, true); // init our file.
        if (m_file != null && m_file.exists())
        {
            if (!m_file.canRead())
            {
                throw new RuntimeException("File is not readable: "+filepath);
            }
            // Starts at the current end, so only lines written after construction are examined.
            m_position = m_file.length();
        }
    }

    /**
     * Factory method to create monitor
     * @param parameters - will be filepath and log line splt pattern
     * @return
     */
    public static IMonitor getInstance(String monitorName, String[] parameters)
    {
    	String filepath = null;
        String startPattern = null;
        String endPattern = null;
        String failPattern = null;
        long sec = 0;
        filepath = parameters[0];
        LogFileTransactionMonitor imon = new LogFileTransactionMonitor(filepath); 
        imon.m_monitorName = monitorName;
        imon.m_optParams = new HashMap();
        imon.m_optParams.put("POLICY_NAME", imon.m_monitorName);
        for (int i=1; i<parameters.length; )
        {
            startPattern = parameters[i++];
            endPattern = parameters[i++];
            failPattern = parameters[i++];
            sec = Long.parseLong(parameters[i++]);
            imon.m_transactions.add(imon.new Transaction(startPattern, endPattern, failPattern, sec));    
        }
        return imon;
    }
    

    /**
     * Start the monitoring thread on the first call
     * 
     */
    public String runMonitor()
    {
        if (m_isFirst)
        {
        	Thread tr = new Thread(this);
        	// The flag is cleared before the thread starts so that its loop condition already
        	// holds. Later calls do nothing until stop sets the flag again.
        	m_isFirst = false;
        	tr.start();
        }
        // The same name=0 text is returned whatever the thread is doing.
        return m_monitorName+"=0";
    }
    
    /**
     * Set class to gather any messages or report and deliver messages
     * to the server.
     * 
     * @param submitter message submitter
     */
    public void setMessageSubmitter(IMessage submitter)
    {
        if (m_submitter == submitter)
        {
            return;
        }
        m_submitter = submitter;
        try
        {
            String canon = m_file.getCanonicalPath();
            m_submitter.sendMessage(null, m_monitorName, "LogFileMonitor", canon, "LFTM start to monitor file: "+canon, "normal", new HashMap());
        }
        catch (Throwable e)
        {
            // With no current file this throws. The file is resolved again from the mask, and no
            // start message is sent.
            m_file = getActualFile(m_filemask, true); // init our file.
        }
    }

    /**
     * Make extra stop logic
     */
    public void stop()
    {
        // The polling thread leaves its loop after its current pass and sleep, and the next
        // runMonitor starts a new thread.
        m_isFirst = true;
    }
    
    @Override
    public void run()
    {
    	// Errors from a pass are reported as major and polling continues. An interrupt only cuts
    	// the one-second sleep short.
    	while(!m_isFirst)
    	{
	        try
	        {
	        	monitorLogfile();
	        }
	        catch (Throwable e1)
	        {
	        	m_submitter.sendMessage(null, null, "MONITOR", "LogFileMonitor", "Error: " + e1.getMessage(), "major", null);
	        }
	        
	        try
	        {
	            Thread.sleep(1000);
	        }
	        catch (InterruptedException e)
	        {
	            
	        }
    	}
    }

    /**
     * Start monitor
     * 
     */
    private boolean monitorLogfile ()
    {
        boolean isOK = false;
        try
        {
            File changed = getActualFile(m_filemask, false);
            if (changed!=null)
            {
                if (m_file==null || !changed.getName().equals(m_file.getName())) /* switched ? */
                {
                    try
                    {
                        // Before switching to a new file name, the remainder of the old file is
                        // read; errors there are reported and do not stop the switch.
                        if (m_file!=null && m_position<m_file.length()-1) /* have tail */
                        {
                            readAndProcess(m_file.length()); /* so process the tail */
                        }
                    }
                    catch (Throwable e)
                    {
                        m_submitter.sendMessage(null, m_monitorName, "LogFileMonitor", m_filemask, e.getMessage(), "major", new HashMap());
                    }
                    m_position = 0;
                    m_file = changed;
                    String canon = m_file.getCanonicalPath();
                    try
                    {
                    	m_optParams.put("LOGFILE", m_file.getName());
                    	m_optParams.put("LOGPATH", m_file.getCanonicalPath());
                    }
                    catch (Throwable e)
                    {
                    }
                    m_submitter.sendMessage(null, m_monitorName, "LogFileMonitor", canon, "LFTM switched to monitor file: "+canon, "normal", new HashMap());
                }
                long size = m_file.length();
                if (m_position > size)
                {
                    m_position = 0; /* truncated */
                }
                // At least two unread bytes are needed to read the tail.
                if (m_position < size-1)
                {
                    readAndProcess(size); /* grab tail */
                }
                else
                {
                	// Even with no new data, an empty buffer is processed so open transactions
                	// still hit their timeouts each pass. The single empty line it yields is still
                	// tested against the start patterns.
                	checkBuffer("");
                }
            }
            else if (m_file!=null && changed==null)
            {
                m_file = null;
                if (m_submitter!=null)
                {
                    m_submitter.sendMessage(null, m_monitorName, "LogFileMonitor", m_filemask, "File(s) not found", "major", new HashMap());
                }
            } 
        }
        catch (Throwable e)
        {
            m_submitter.sendMessage(null, m_monitorName, "LogFileMonitor", m_filemask, e.getMessage(), "major", new HashMap());
            isOK = false;
        }
        return isOK;
    }
    
    private void readAndProcess (long size) throws FileNotFoundException, IOException
    {
        // If stop set the flag during a pass, the offset jumps to size and the pending bytes are
        // skipped.
        if (m_isFirst)
        {
            m_position = Math.max(0,size);
        }
        RandomAccessFile raf = new RandomAccessFile(m_file, "r");
        byte [] bytes;
        try
        {
            raf.seek(m_position);
            Long l = new Long(size-m_position);
            // The whole unread range is read in one array, with no chunking.
            int bs = l.intValue();
            bytes = new byte[bs];
            raf.read(bytes);
        }
        finally
        {
            try
            {
                raf.close();
            }
            catch (Throwable e)
            {
                // errr ignored.
            }
        }
        // Cut after the last newline so a partial line is read again next pass; with no newline
        // nothing is kept.
        int lp = bytes.length-1;
        while (lp>=0 && bytes[lp]!='\n')
        {
            lp--;
        }
        String logs = new String(bytes, 0, lp+1);
        // Example: the bytes "a\nb" give logs "a\n" and advance the offset by 2, while "b" is read
        // again next pass.
        m_position += lp+1;
        
        checkBuffer(logs);
    }

    public void checkBuffer (String logs)
    {
        String [] arr_1 = logs.split(m_lineSplit);
        for (int i=0; i<arr_1.length; i++)
        {
            // Lines are trimmed, so patterns are matched without leading or trailing spaces.
            String toTest = arr_1[i].trim();
            Iterator it = m_transactions.iterator();
            while(it.hasNext())
            {
                Transaction tr = (Transaction)it.next();
                // End and fail checks run before the start check. A line never closes the instance
                // it opens itself, and a line that both ends one instance and starts another does
                // both.
                tr.checkEndedOrFailed(toTest, m_submitter);
                tr.checkWithStartPattern(toTest, m_submitter);
            }
        }
        // Timeouts are checked once per buffer, after all of its lines.
        checkTransactionTimeouts();
    }
    
    public void checkTransactionTimeouts()
    {
        Iterator it = m_transactions.iterator();
        while(it.hasNext())
        {
            Transaction tr = (Transaction)it.next();
            tr.checkTimeouts(m_submitter);
        }
    }
    
    /**
     * One configured transaction kind and its open instances. End and fail patterns stay as text
     * because each instance fills in its own captured values before compiling them.
     */
    public class Transaction
    {
        private List<ActiveTransaction> m_activeTrans = new ArrayList<ActiveTransaction>();
        private Pattern m_startPattern = null;
        private String m_endPatternS = null;
        private String m_failPatternS = null;
        /**
         * Values of 1 or less mean a 24-hour limit. For example, 30 gives start+30000 ms, while 0
         * or 1 give start+86400000 ms.
         */
        private long m_seconds = 0l;
        
        public Transaction(String beginPattern, String endPattern, String failPattern, long seconds)
        {
            m_startPattern = Pattern.compile(beginPattern,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
            m_endPatternS = endPattern;
            m_failPatternS = failPattern;
            m_seconds = seconds;
        }
        
        
        public boolean checkWithStartPattern(String line, IMessage m_su)
        {
            Matcher m = m_startPattern.matcher(line);
            boolean match = m.matches();
            if (match)
            {
                ActiveTransaction aTrans = new ActiveTransaction();
                String pe = m_endPatternS;
                String pf = m_failPatternS;
                // Each capture group N of the start match is trimmed, stored as svarN and
                // substituted for <$svarN> in the end and fail patterns. Example: start "job (\d+)
                // begin" and end "job <$svar1> done" on the line "job 42 begin" waits for "job 42
                // done". The text is inserted quoted, so it matches literally; a group that took
                // no part in the match gives an empty text.
                for(int i=1;i<=m.groupCount();i++)
                {
                    String str = m.group(i)==null ? "" : m.group(i).trim();
                    aTrans.m_opts.put("svar"+i, str);
                    if (pe!=null) pe = pe.replace("<$svar"+i+">", Pattern.quote(str));
                    if (pf!=null) pf = pf.replace("<$svar"+i+">", Pattern.quote(str));
                }
                // End and fail texts must both be non-null here, because Pattern.compile rejects
                // null.
                aTrans.m_endPattern = Pattern.compile(pe,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
                aTrans.m_failPattern = Pattern.compile(pf,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
                aTrans.m_start=System.currentTimeMillis();
                // The base options are added after the svarN entries, so the message options hold
                // both.
                aTrans.m_opts.putAll(LogFileTransactionMonitor.this.m_optParams);
                if (m_seconds>1)
                {
                    aTrans.m_endMax=aTrans.m_start+m_seconds*1000;
                }
                else
                {
                    aTrans.m_endMax=aTrans.m_start+24*3600*1000;
                }
                aTrans.m_startString = line;
                m_activeTrans.add(aTrans);
            }
            return match;
        }
        /**
         * Reports at most one expired instance per call, because the loop returns after the first
         * one. Further expired instances are reported on later passes.
         */
        public void checkTimeouts(IMessage m_su)
        {
            Iterator it = m_activeTrans.iterator();
            while(it.hasNext())
            {
                ActiveTransaction at = (ActiveTransaction)it.next();
                if(at.m_endMax<=System.currentTimeMillis())
                {
                    try
                    {
                    	at.m_opts.put("LOGFILE", m_file.getName());
                    	at.m_opts.put("LOGPATH", m_file.getCanonicalPath());
                    }
                    catch (Throwable e)
                    {
                    }
                    // The timeout message carries the start line as its text and is sent as
                    // critical.
                    m_su.sendMessage(null, m_monitorName, "LogFileMonitor", "FAIL_TIMEOUT", at.m_startString, "critical", at.m_opts);
                    it.remove();
                    return;
                }
            }
        }
        /**
         * At most one instance is closed per line: the earliest in list order whose end pattern
         * matches, otherwise whose fail pattern matches. For each instance, end is tried before
         * fail.
         */
        public void checkEndedOrFailed(String line, IMessage m_su)
        {
            Iterator it = m_activeTrans.iterator();
            while(it.hasNext())
            {
                ActiveTransaction at = (ActiveTransaction)it.next();
                if (at.m_endPattern!=null)
                {
                    Matcher m = at.m_endPattern.matcher(line);
                    boolean result = m.matches();
                    if(result)
                    {
                        at.m_opts.put("SUCCESS_END_MSG", line);
                        try
                        {
                        	at.m_opts.put("LOGFILE", m_file.getName());
                        	at.m_opts.put("LOGPATH", m_file.getCanonicalPath());
                        }
                        catch (Throwable e)
                        {
                        }
                        m_su.sendMessage(null, m_monitorName, "LogFileMonitor", "SUCCESS_END", at.m_startString, "normal", at.m_opts);
                        it.remove();
                        return;
                    }
                }
                if (at.m_failPattern!=null)
                {
                    Matcher m = at.m_failPattern.matcher(line);
                    boolean result = m.matches();
                    if(result)
                    {
                        at.m_opts.put("FAIL_END_MSG", line);
                        // On failure the line is stored under both FAIL_END_MSG and
                        // SUCCESS_END_MSG.
                        at.m_opts.put("SUCCESS_END_MSG", line);
                        try
                        {
                        	at.m_opts.put("LOGFILE", m_file.getName());
                        	at.m_opts.put("LOGPATH", m_file.getCanonicalPath());
                        }
                        catch (Throwable e)
                        {
                        }
                        m_su.sendMessage(null, m_monitorName, "LogFileMonitor", "FAIL_END", at.m_startString, "critical", at.m_opts);
                        it.remove();
                        return;
                    }
                }
            }
        }
    }
    /**
     * State of one open transaction. m_endMax is an absolute deadline in epoch milliseconds, and
     * m_opts holds the svarN values and the base options sent with its closing message.
     */
    public class ActiveTransaction
    {
        public String m_startString = null;
        public Pattern m_endPattern = null;
        public Pattern m_failPattern = null;
        public long m_start = 0;
        public long m_endMax = 0;
        public HashMap m_opts = new HashMap();
        
        public boolean checkWithEndPattern(String line)
        {
            if (m_endPattern==null)
            {
                return false;
            }
            return m_endPattern.matcher(line).matches();
        }
        public boolean checkWithFailPattern(String line)
        {
            if (m_failPattern==null)
            {
                return false;
            }
            return m_failPattern.matcher(line).matches();
        }
    }
}
