/*
 * Follows a log file chosen through a file mask and reports the bytes added since the last pass.
 * Each pass of runMonitor can first run an external command. monitorLogfile then notices a switch
 * to a file of another name, a missing file or truncation, and readAndProcess reads the new bytes
 * in chunks. checkBuffer groups the lines into records, and sendMsg forwards the records that
 * match the send pattern. The byte offset m_position, the current file m_file and the shared
 * option map carry state between passes. Both submitters must be set before runMonitor, because
 * messages and progress values are sent through them without null checks on most paths.
 */
package com.britevio.agent.monitors;

import com.britevio.agent.util.Exec;
import com.britevio.sa.ExecResult;
import com.britevio.ext.test.NullMonSubmitter;
import com.britevio.ext.test.NullMsgSubmitter;
import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitor;
import com.britevio.ext.IMonitorExt;
import com.britevio.ext.IMonitorSubmitter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Monitor to check any log file. It is checker simply read new lines since the 
 * last access (last EOF) and make message. No many can be here about what the
 * message is. Who will can write extended monitoring class which implements format
 * of logs.
 * 
 * @classcontext context monitor
 *
 */

public class LogFileMonitor extends LogFileAbstract implements IMonitorExt
{
    /**
     * Read-mode values for the fourth factory parameter. FROM_START rereads the whole file on
     * every pass, and FROM_LAST resumes from the stored offset.
     */
    protected static final String TYPE_FROMSTART = "FROM_START";
    protected static final String TYPE_REMEMBERLAST = "FROM_LAST";
    
    protected static final String SOLERROR_DATE_PATTERN = "\\w{3}\\s+\\w{3}\\s\\d{2}\\s\\d{2}:\\d{2}:\\d{2}.*";
    /**
     * Line-start pattern used by main: six digits, a space and an hh:mm:ss time.
     */
    protected static final String TEST_BOOM_PATTERN = "\\d{6}\\s\\d{2}:\\d{2}:\\d{2}.*";
    
    public static final String LOGERRORFILE_OBJECT = "ERRLOG";
    
    public String          m_filemask = null;
    protected File        m_file = null;
    /**
     * Byte offset of the next unread byte. It only moves past consumed lines, so a partly written
     * line is read again on the next pass.
     */
    protected long        m_position = 0;
    /**
     * True until the first monitorLogfile pass. On that pass a FROM_LAST or untyped monitor jumps
     * to the end of the file, so content already present is not reported.
     */
    protected boolean     m_isFirst = true;
    /**
     * Any run of carriage returns before a line feed counts as a single line break, so both CRLF
     * and LF files split the same way.
     */
    protected String      m_lineSplit = "\r*\n";
    /**
     * Null means every line starts its own record.
     */
    protected Pattern     m_patternSplit = null;
    protected Pattern     m_sendPattern = Pattern.compile(".*");
    /**
     * A single map is reused for every record message. It holds POLICY_NAME and is refreshed with
     * LOGFILE and LOGPATH before each send.
     */
    protected HashMap     m_optParams;
    protected String      m_exec = null;
    protected String      m_type = null;
    /**
     * During a long read, progress is submitted once more than half of this has passed since the
     * last report. With the default 60000 ms that is every 30 s.
     */
    protected long        m_interval = 60000;
    
    protected IMonitorSubmitter m_monitorSubmitter = null;
    
    /**
     * Upper bound in bytes for one read, so a large tail is processed in pieces of at most 64 KiB.
     */
    protected static int  MAXBUFFERSIZE = 65536;
    
    /**
     * Create our object
     *
     */
    protected LogFileMonitor(String filepath, String logLinePattern, String sendPattern, String exec, String type)
    {
        // An empty or null path is rejected. Empty patterns keep the defaults above.
        if (filepath==null || filepath.length()==0)
        {
            throw new RuntimeException("Path to the file can't be empty");
        }
        if (logLinePattern!=null && logLinePattern.length()!=0)
        {
        	m_patternSplit = Pattern.compile(logLinePattern);
        }
        if (sendPattern!=null && sendPattern.length()!=0)
        {
        	m_sendPattern = Pattern.compile(sendPattern, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
        }
        
        m_filemask = filepath;
        m_file = getActualFile(m_filemask, true); // init our file.
        if (m_file != null && m_file.exists())
        {
            if (!m_file.canRead())
            {
                throw new RuntimeException("File is not readable: "+filepath);
            }
            // Starting at the current length means only bytes written after construction are
            // processed. If no file is found, the offset stays 0.
            m_position = m_file.length();
        }
        m_exec = exec;
        m_type = type;
    }
    
    public void setInterval(long ms)
    {
    	m_interval = ms;
    }
    
    public void setMonitorSubmitter(IMonitorSubmitter submitter)
    {
    	m_monitorSubmitter = submitter;
    }

    /**
     * Factory method to create monitor
     * @param parameters - will be filepath and log line splt pattern
     * @return
     */
    public static IMonitor getInstance(String monitorName, String[] parameters)
    {
    	String filepath = null;
        String logLinePattern = null;
        String sendPattern = null;
        String exec = null;
        String type = null;
        try
        {
	        filepath = parameters[0];
	        logLinePattern = parameters[1];
	        sendPattern = parameters[2];
	        type = parameters[3];
	        if (type.equalsIgnoreCase(TYPE_FROMSTART) || type.equalsIgnoreCase(TYPE_REMEMBERLAST))
	        {
	        	exec = parameters[4];
	        }
	        else
	        {
	        	// It was OK monitor without TYPE parameter
	        	exec = type;
	        	type = null;
	        }
		}
	    catch (Throwable e)
	    {
	    	
	    }
        LogFileMonitor imon = new LogFileMonitor(filepath, logLinePattern, sendPattern, exec, type); 
        imon.m_monitorName = monitorName;
        imon.m_optParams = new HashMap();
        imon.m_optParams.put("POLICY_NAME", imon.m_monitorName);
        return imon;
    }

    private static String removeStartEndQuotes(String filepath)
    {
        // Strips at most one leading and one trailing double quote, so "\"a b\"" becomes "a b".
        // The input must be non-empty.
        if (filepath.charAt(0) == '"')
        {
            filepath = filepath.substring(1);
        }
        int last = filepath.length() - 1;
        if (filepath.charAt(last) == '"')
        {
            filepath = filepath.substring(0, last);
        }
        return filepath;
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
                // Only names are compared. A file replaced under the same name is handled by the
                // truncation check below instead.
                if (m_file==null || !changed.getName().equals(m_file.getName())) /* switched ? */
                {
                    try
                    {
                        // The tail is read only when at least two bytes are unread. With length
                        // 100 and offset 98 it is read; with offset 99 it is not.
                        if (m_file!=null && m_position<m_file.length()-1) /* have tail */
                        {
                            readAndProcess(m_file.length()); /* so process the tail */
                        }
                    }
                    catch (Throwable e)
                    {
                        m_submitter.sendMessage(null, m_monitorName, "LogFileMonitor", m_filemask, e.getMessage(), "major", new HashMap());
                    }
                    // The new file is read from byte 0, and m_isFirst is cleared so the jump to
                    // the end below does not skip its content.
                    m_position = 0;
                    m_file = changed;
                    m_isFirst = false;
                    String canon = m_file.getCanonicalPath();
                    try
                    {
                    	m_optParams.put("LOGFILE", m_file.getName());
                    	m_optParams.put("LOGPATH", m_file.getCanonicalPath());
                    }
                    catch (Throwable e)
                    {
                    }
                    m_submitter.sendMessage(null, m_monitorName, "LogFileMonitor", canon, "LFM switched to monitor file: "+canon, "normal", new HashMap());
                }
                long size = m_file.length();
                if (m_type!=null && m_type.equalsIgnoreCase(TYPE_FROMSTART))
                {
                	// start everytime from start
                	m_position = 0;
                }
                else
                {
	                // An offset beyond the current size means the file was truncated or rewritten,
	                // so reading restarts at 0.
	                if (m_position > size)
	                {
	                    m_position = 0; /* truncated */
	                }
	                else if (m_isFirst)
	                {
	                	// start from the end 
	                    m_position = Math.max(0,size);
	                }
                }
                m_isFirst = false;
                if (m_position < size-1)
                {
                    readAndProcess(size); /* grab tail */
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
    	long start = System.currentTimeMillis();
        // Reads from m_position up to the given size, advancing the offset by the bytes handed to
        // checkBuffer in each chunk.
        RandomAccessFile raf = new RandomAccessFile(m_file, "r");
        try
        {
        	while(m_position<size)
        	{
	            raf.seek(m_position);
	            Long l = new Long(size-m_position);
	            // Example: size 100000 and offset 0 give a 65536-byte chunk. If its last newline
	            // is at index 65000, 65001 bytes are consumed. The next chunk is then min(65536,
	            // 34999) = 34999 bytes.
	            int bs = Math.min(MAXBUFFERSIZE, l.intValue());
	            byte [] bytes = new byte[bs];
	            raf.read(bytes);
	            // Cut after the last newline so a partly written line is left for the next pass.
	            // Only a full chunk without a newline is kept whole.
	            int lp = bs-1;
	            while (lp>=0 && bytes[lp]!='\n')
	            {
	                lp--;
	            }
	            int effectiveSize = (lp>=0 || bs<MAXBUFFERSIZE) ? lp+1 : bs;
	            String logs = new String(bytes, 0, effectiveSize);
	            // Fewer than three usable bytes, such as a lone line feed or no complete line,
	            // ends the pass without advancing. Those bytes wait for the next pass.
	            if(effectiveSize<3)
	            {
	            	break;
	            }
	            m_position += effectiveSize;
	            
	            checkBuffer(logs);
	            long time = System.currentTimeMillis() - start;
	            if (time>m_interval/2)
	            {
	            	// Percent of the target size consumed so far; offset 65001 of 100000 gives
	            	// 65.0.
	            	submitMonValue(100.0*((double)m_position/(double)size));
	            	start = System.currentTimeMillis(); 
	            }
	            Thread.yield();
        	}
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
    }
    
    public void checkBuffer (String logs)
    {
        // Lines matching the line-start pattern open a new record; other lines are appended to the
        // open record. Lines before the first match, such as the rest of a record read in the
        // previous pass, form a record of their own, and the last record is sent when the buffer
        // ends.
        String [] arr_1 = logs.split(m_lineSplit);
        StringBuffer tempMSG = null;
        for (int i=0; i<arr_1.length; i++)
        {
            String toTest = arr_1[i];
            
            if (m_patternSplit == null || m_patternSplit.matcher(toTest).matches())
            {
                if (tempMSG != null)
                {
                    // Send Message
                    sendMsg(tempMSG.toString());
                }
                tempMSG = new StringBuffer();
                tempMSG.append(toTest);
            }
            else
            {
                if (tempMSG != null)
                {
                    // append to tempMSG
                    tempMSG.append("\n").append(toTest);
                }
                else
                {
                    tempMSG = new StringBuffer(toTest);
                }
            }
        }
        if (tempMSG != null)
        {
            // Send Message
            sendMsg(tempMSG.toString());
        }
    }
    
    /**
     * @param message
     */
    private void sendMsg(String message)
    {
    	// A record is dropped unless the send pattern matches the whole text. A multi-line record
    	// contains line feeds, which the compiled DOTALL flag lets the pattern cross.
    	if (m_sendPattern!=null && !m_sendPattern.matcher(message).matches())
        {
        	return ; // not matched with pattern
        }
        String canonicalPath = "";
        try
        {
        	canonicalPath = m_file.getCanonicalPath();
        }
        catch (Throwable e)
        {
        	
        }
        try
        {
        	m_optParams.put("LOGFILE", m_file.getName());
        	m_optParams.put("LOGPATH", m_file.getCanonicalPath());
        }
        catch (Throwable e)
        {
        }
        // The record goes out with the canonical path, an empty path if that lookup fails, and a
        // null severity.
        m_submitter.sendMessage(null, m_monitorName, "LogFileMonitor", canonicalPath, message, null, m_optParams);
    }
    
    /**
     * Run monitoring once.
     * 
     */
    public String runMonitor()
    {
    	
    	if (m_exec!=null)
    	{
    		Exec ex = new Exec();
        	ExecResult er = null;
        	try
        	{
	        	// The command runs in the spi directory if it exists, otherwise in the working
	        	// directory. The value 5*60 = 300 is passed to Exec.exec2.
	        	File dir = new File("spi");
	        	if (!dir.exists())
	        	{
	        		dir = new File(".");
	        	}
	        	er = Exec.exec2(m_exec, dir, 5*60);
	        	// A nonzero result code or an exception is reported as major. The file pass still
	        	// runs afterwards.
	        	if (er.resultCode!=0)
	        	{
	        		String ermsg = er.toStringOnError();
	        		if (m_submitter!=null) m_submitter.sendMessage(null, m_monitorName, "LogFileMonitor", "", "LogFileMonitor trigger failed "+m_exec+"\n"+ermsg, "major", new HashMap());
	        	}
        	}
        	catch (Throwable e)
        	{
        		if (m_submitter!=null) m_submitter.sendMessage(null, m_monitorName, "LogFileMonitor", "", "LogFileMonitor trigger failed "+m_exec+"\n"+e.getMessage(), "major", new HashMap());
        	}
    	}
    	
    	monitorLogfile();
    	
    	submitMonValue(100.0);
        return null;
    }
    
    private void submitMonValue(double progress)
    {
    	HashMap opts = null;
    	try
    	{
    		// If m_file is null this throws before the map is built, so the progress value is
    		// submitted with null options.
    		String filePath = m_file.getCanonicalPath();
    		opts = new HashMap();
    		opts.put("file", filePath);
    		try
            {
    			opts.put("LOGFILE", m_file.getName());
    			opts.put("LOGPATH", filePath);
            }
            catch (Throwable e)
            {
            }
    		
    	}
    	catch (Throwable e)
    	{
    		
    	}
    	m_monitorSubmitter.submitMonitorValue(m_monitorName, progress, m_filemask, opts);
    }
    
    /**
     * Make extra stop logic
     */
    public void stop()
    {
    }

    /**
     * Set class to gather any messages or report and deliver messages
     * to the server.
     * 
     * @param submitter message submitter
     */
    public void setMessageSubmitter(IMessage submitter)
    {
        // Passing the same instance again sends no second start message.
        if (m_submitter == submitter)
        {
            return;
        }
        m_submitter = submitter;
        try
        {
            // With no current file this throws. The file is then resolved again from the mask, and
            // no start message is sent.
            String canon = m_file.getCanonicalPath();
            m_submitter.sendMessage(null, m_monitorName, "LogFileMonitor", canon, "LFM start to monitor file: "+canon, "normal", new HashMap());
        }
        catch (Throwable e)
        {
            m_file = getActualFile(m_filemask, true); // init our file.
        }
    }
    
 // to test by classpath
    public static void main(String[] arg)
    {
        // Polls every five seconds with submitters that discard output. FROM_START makes each pass
        // resend the whole file.
        LogFileMonitor lm = (LogFileMonitor)getInstance("monName", new String[]{"C:\\eclipse-ganymede-SR1\\workspace\\BOOM_SERVER_b20\\TEST_*.log", TEST_BOOM_PATTERN, ".*BT.*", "FROM_START"});
        lm.setMessageSubmitter(new NullMsgSubmitter());
        lm.setMonitorSubmitter(new NullMonSubmitter());
        while (true)
        {
            lm.runMonitor();
            try
            {
                Thread.sleep(5000);
            }
            catch (InterruptedException e)
            {
            }
        }
        
    }
    
}
