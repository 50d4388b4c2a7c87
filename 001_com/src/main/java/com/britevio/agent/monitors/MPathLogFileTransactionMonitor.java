/*
 * Single-line variant of the transaction monitor: parameters[0] is the path pattern, and null is
 * passed as the record split pattern.
 */
package com.britevio.agent.monitors;

import com.britevio.ext.IMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Monitor for the transactions in single-line records (no split pattern)
 */
public class MPathLogFileTransactionMonitor extends MPathLogFileTransactionMonitorML
{
    static public IMonitor getInstance(final String monitorName, final String[] parameters)
    {
        final List<TransactionCfg> lst = new ArrayList<TransactionCfg>();
        // Each pass reads four entries, three through i++ and the fourth before the loop's own
        // i++, so parameters of length 5 give one transaction from indices 1 to 4, and a leftover
        // group of fewer than four throws.
        for (int i = 1; i < parameters.length; i++)
        {
            final String startPattern = parameters[i++];
            final String endPattern = parameters[i++];
            final String failPattern = parameters[i++];
            final long sec = Long.parseLong(parameters[i]);
            lst.add(new TransactionCfg(startPattern, endPattern, failPattern, sec));
        }
        
	return new MPathLogFileTransactionMonitor(monitorName, parameters[0], lst);
    }

    public MPathLogFileTransactionMonitor(final String monitorName, final String pathPattern, final List<TransactionCfg> trs)
    {
        super(monitorName, pathPattern, null, trs);
    }
}
