/*
 * Tracks transactions that open and close across log records. Each record given to sendMsg is
 * tested against every configured TransactionCfg. A start match opens an ActiveTransaction whose
 * end and fail patterns are built from the start match's groups; otherwise the record may close
 * the first open transaction of that config that it ends or fails. Open transactions live in the
 * job's m_activeTrans, one list per config, and after each processing pass those past their
 * deadline are reported as FAIL_TIMEOUT and dropped.
 */
package com.britevio.agent.monitors;

import com.britevio.agent.util.RotatingFile;
import com.britevio.ext.IMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Multi-line transaction monitor.
 * Log records are split by the record split pattern; each record is checked against the
 * start, end and fail patterns of every configured transaction.<br>
 * The startPattern may contain groups that set additional variables for endPattern and failPattern:<br>
 * startPattern = "(.)*Id(\s)+([A-Z_\.\-\d]+)(\s)*" <br>
 * endPattern = "(.)*DONE (<$svar3>)(\s)*" <br>
 * failPattern = "(.)*FAILED (<$svar3>)(\s)*"<br>
 * seconds = 30<br>
 * Any group in startPattern will set to variable svar<N>, N being the group number. Then the variable can be used in
 * any of the endPattern/failPattern while this transaction is open.<br>
 * A transaction not ended within the given seconds (one day if seconds is 1 or less) is reported as timed out.
 */
public class MPathLogFileTransactionMonitorML extends AbstractLogMonitor
{
    /**
     * Same layout as the single-line getInstance with one more leading entry: parameters[1] is the
     * record split pattern, and the groups of four (start, end, fail, seconds) begin at index 2.
     */
    static public IMonitor getInstance(final String monitorName, final String[] parameters)
    {
        final List<TransactionCfg> lst = new ArrayList<TransactionCfg>();
        for (int i = 2; i < parameters.length; i++)
        {
            final String startPattern = parameters[i++];
            final String endPattern = parameters[i++];
            final String failPattern = parameters[i++];
            final long sec = Long.parseLong(parameters[i]);
            lst.add(new TransactionCfg(startPattern, endPattern, failPattern, sec));
        }
        
	return new MPathLogFileTransactionMonitorML(monitorName, parameters[0], parameters[1], lst);
    }

    protected final List<TransactionCfg> m_transactions;

    public MPathLogFileTransactionMonitorML(final String monitorName, final String pathPattern, final String recordSplitPattern, final List<TransactionCfg> trs)
    {
        super(monitorName, pathPattern, recordSplitPattern);
        if (trs.isEmpty()) throw new IllegalArgumentException("No transaction entries specified");
        m_transactions = trs;
    }

    public static class TransactionCfg
    {
        public final Pattern m_startPattern;
        /**
         * End and fail patterns stay strings because their <$svarN> placeholders are filled in per
         * transaction before compiling.
         */
        public final String m_endPatternS;
        public final String m_failPatternS;
        public final long m_seconds;

        public TransactionCfg(final String beginPattern, final String endPattern, final String failPattern, final long seconds)
        {
            m_startPattern = Pattern.compile(beginPattern, Pattern.MULTILINE | Pattern.DOTALL);
            m_endPatternS = endPattern;
            m_failPatternS = failPattern;
            m_seconds = seconds;
        }
    }

    public static class ActiveTransaction
    {
        public String m_startString = null;
        public Pattern m_endPattern = null;
        public Pattern m_failPattern = null;
        public long m_start = 0;
        /**
         * Deadline in epoch milliseconds; the transaction times out once the current time reaches
         * it.
         */
        public long m_endMax = 0;
        /**
         * Variables reported with each message: the svarN captures, then the job's optParams,
         * which replace any entry of the same name.
         */
        public HashMap<String, String> m_opts = new HashMap<String, String>();

        public boolean matchesEndPattern(final String line)
        {
            return m_endPattern.matcher(line).matches();
        }
        public boolean matchesFailPattern(final String line)
        {
            return m_failPattern.matcher(line).matches();
        }
    }

    @Override
    protected FileMonitoringJob createMonitorJob(RotatingFile f)
    {
	// A period of 1000 ms schedules the job at a fixed rate, first after 500 ms, so timeouts are
	// checked about every second even when no new records arrive.
	return new ConcurrentMonitoringJob(new TransactionLogJob(f), 1000L);
    }

    public class TransactionLogJob extends LogMonitoringJob
    {
        /**
         * Keys are the configured TransactionCfg objects themselves; TransactionCfg does not
         * override equals, so lookup is by identity. Each list holds transactions in start order.
         */
        public final HashMap<TransactionCfg, ArrayList<ActiveTransaction>> m_activeTrans = new HashMap<TransactionCfg, ArrayList<ActiveTransaction>>();

        protected TransactionLogJob(RotatingFile file)
        {
            super(file);
            // Pre-filling one list per config means get(tr) below never returns null.
            for (final TransactionCfg tr : m_transactions)
                m_activeTrans.put(tr, new ArrayList<ActiveTransaction>());
        }

        @Override
        public void process()
        {
            // Timeouts are checked after this pass's records, so a transaction ended in this pass
            // is not also reported as timed out.
            super.process();
            checkTransactionTimeouts();
        }

        @Override
        protected void sendMsg(String record)
        {
            for (final TransactionCfg tr : m_transactions)
            {
                // A record matching a config's start pattern opens a transaction and is not tested
                // against that config's open ones; the boolean from checkEndedOrFailed is unused.
                if (!checkWithStartPattern(tr, record))
                {
                    checkEndedOrFailed(tr, record);
                }
            }
        }

        /**
         * Checks for start pattern match and starts new transaction.
         */
        public boolean checkWithStartPattern(final TransactionCfg tr, final String line)
        {
            final Matcher m = tr.m_startPattern.matcher(line);
            final boolean match = m.matches();
            if (match)
            {
                final ActiveTransaction aTrans = new ActiveTransaction();
                String pe = tr.m_endPatternS;
                String pf = tr.m_failPatternS;
                // Example with the class javadoc patterns: the record "Id ORD7" gives group 3
                // "ORD7", stored as svar3, and the end pattern becomes "(.)*DONE (\QORD7\E)(\s)*".
                // Every group number fills an svarN, including groups not used by any placeholder.
                for (int i = 1; i <= m.groupCount(); i++)
                {
                    // a group that took no part in the match yields null
                    final String group = m.group(i);
                    String str = group == null ? "" : group.trim();
                    aTrans.m_opts.put("svar" + i, str);
                    // Quoting makes regex characters in the captured text match literally;
                    // String.replace fills every occurrence of the placeholder.
                    str = Pattern.quote(str);
                    pe = pe.replace("<$svar" + i + '>', str);
                    pf = pf.replace("<$svar" + i + '>', str);
                }
                aTrans.m_endPattern = Pattern.compile(pe, Pattern.MULTILINE | Pattern.DOTALL);
                aTrans.m_failPattern = Pattern.compile(pf, Pattern.MULTILINE | Pattern.DOTALL);
                aTrans.m_start = System.currentTimeMillis();
                aTrans.m_opts.putAll(optParams);
                // Seconds of 1 or less give a one-day deadline, 60 * 24 * 60 * 1000 = 86,400,000
                // ms; seconds of 30 give start plus 30,000 ms.
                if (tr.m_seconds > 1)
                    aTrans.m_endMax = aTrans.m_start + tr.m_seconds * 1000;
                else
                    aTrans.m_endMax = aTrans.m_start + 60 * 24 * 60 * 1000;
                // The start record is the message text of every later report for this transaction.
                aTrans.m_startString = line;
                m_activeTrans.get(tr).add(aTrans);
            }
            return match;
        }

        /**
         * Scans through active transactions and report expired ones.
         */
        public void checkTransactionTimeouts()
        {
            final long now = System.currentTimeMillis();
            for (final ArrayList<ActiveTransaction> l : m_activeTrans.values())
            {
                Iterator<ActiveTransaction> it = l.iterator();
                while (it.hasNext())
                {
                    final ActiveTransaction at = it.next();
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // the list is walked.
                    if (at.m_endMax <= now)
                    {
                        sendMessage("FAIL_TIMEOUT", at.m_startString, "critical", at.m_opts);
                        it.remove();
                    }
                }
            }
        }

        /**
         * If any of the active transactions match this line then end it.
         */
        public boolean checkEndedOrFailed(final TransactionCfg tr, final String line)
        {
            // Open transactions are tried in start order, and for each the end pattern is tested
            // before the fail pattern. The first hit closes only that transaction, so one record
            // closes at most one transaction per config.
            final Iterator<ActiveTransaction> it = m_activeTrans.get(tr).iterator();
            while (it.hasNext())
            {
                final ActiveTransaction at = it.next();
                if (at.matchesEndPattern(line))
                {
                    // The closing record goes into the options, while the start record stays the
                    // message text.
                    at.m_opts.put("SUCCESS_END_MSG", line);
                    sendMessage("SUCCESS_END", at.m_startString, "normal", at.m_opts);
                    it.remove();
                    return true;
                }
                else if (at.matchesFailPattern(line))
                {
                    at.m_opts.put("FAIL_END_MSG", line);
                    sendMessage("FAIL_END", at.m_startString, "critical", at.m_opts);
                    it.remove();
                    return true;
                }
            }
            return false;
        }
    }
}
