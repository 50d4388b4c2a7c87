/*
 * Applies the transaction checks to multi-line records instead of single lines. A line that fully
 * matches the split pattern opens a new record, and the following lines are joined to it with line
 * feeds. Each record is then checked against every transaction, ending or failing open instances
 * before opening new ones. Unlike the line-based parent, records are not trimmed, and lines
 * arriving before the first record start in a buffer are dropped. Timeouts are still checked once
 * per buffer.
 */
package com.britevio.agent.monitors;

import com.britevio.ext.IMonitor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Monitor to check any log file and check based on transactions.
 */

public class LogFileTransactionMonitorML extends LogFileTransactionMonitor
{
    
  protected String      m_recordSplitPattern = ".*";
  /**
   * Compiled from the second factory parameter, which must be present and non-null.
   */
  protected Pattern     m_patternRecordSplit = null;
  
    /**
     * Create our object
     *
     */
    protected LogFileTransactionMonitorML(String filepath)
    {
        super(filepath);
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
        String splitPattern = parameters[1];
        LogFileTransactionMonitorML imon = new LogFileTransactionMonitorML(filepath);
        imon.m_patternRecordSplit = Pattern.compile(splitPattern);
        imon.m_monitorName = monitorName;
        imon.m_optParams = new HashMap();
        imon.m_optParams.put("POLICY_NAME", imon.m_monitorName);
        // Transaction groups of four start after the path and the split pattern.
        for (int i=2; i<parameters.length; )
        {
            startPattern = parameters[i++];
            endPattern = parameters[i++];
            failPattern = parameters[i++];
            sec = Long.parseLong(parameters[i++]);
            imon.m_transactions.add(imon.new Transaction(startPattern, endPattern, failPattern, sec));    
        }
        return imon;
    }

    @Override
    public void checkBuffer (String logs)
    {
        String [] arr_1 = logs.split(m_lineSplit);
        StringBuffer tempMSG = null;
        for (int i=0; i<arr_1.length; i++)
        {
            String toTest = arr_1[i];
            
            if (m_patternRecordSplit.matcher(toTest).matches())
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
                // Lines before the first record start have no open record and are discarded.
                if (tempMSG != null)
                {
                    // append to tempMSG
                    tempMSG.append("\n").append(toTest);
                }
            }
        }
        if (tempMSG != null)
        {
            // Send Message
            sendMsg(tempMSG.toString());
        }
        checkTransactionTimeouts();
    }
    
   /**
    * The whole record, line feeds included, is matched. Start, end and fail patterns are compiled
    * with DOTALL, so a dot can span the joined lines.
    */
   public void sendMsg(String record)
   {
       Iterator it = m_transactions.iterator();
       while(it.hasNext())
       {
           Transaction tr = (Transaction)it.next();
           tr.checkEndedOrFailed(record, m_submitter);
           tr.checkWithStartPattern(record, m_submitter);
       }
       
   }
}
