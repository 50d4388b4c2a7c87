/*
 * Scheduled task that limits the entries held by a MsgSuppressTracker. On each run, if the two
 * suppression maps together hold more than MAX_HASHES entries, it first removes expired
 * time-window entries. If still over, it removes count entries whose hash is not a value in
 * m_key_hash, and after that any count entries. Each of the two count stages stops once the total
 * falls under KEEP_HASHES.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.sa.HashCode;
import com.britevio.sa.SchedulerTask;

import java.util.Iterator;
import java.util.Map;

public class MsgSuppressTrackerCleaning extends SchedulerTask {
    MsgSuppressTracker m_tracker = null;
    public static int MAX_HASHES = 100000;
    public static int KEEP_HASHES = 50000;

    public MsgSuppressTrackerCleaning(String TaskName,MsgSuppressTracker tracker) {
        super(TaskName);
        m_tracker = tracker;
    }

    public long getInterval() {
        // Runs every 600100 ms, just over ten minutes.
        return 600100;
    }

    public boolean onGetData() {
        int total = m_tracker.m_messagesTimeSuppresion.size()+m_tracker.m_messagesCountSuppresion.size();
        if(total > MAX_HASHES){
            RTLogger.print(4,"MsgSuppTracker overloaded:"+total);
            int cleaned = 0;
            Iterator<Map.Entry<HashCode,Long>> it = m_tracker.m_messagesTimeSuppresion.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry<HashCode,Long> en = it.next();
                Long expTime = en.getValue();
                // A null expiry is treated as 0, so the entry counts as expired and is removed.
                if(expTime == null)
                    expTime = 0L;
                if(System.currentTimeMillis() > expTime){
                    it.remove();
                    cleaned++;
                }
            }
            RTLogger.print(4,"MsgSuppTracker TimeSuppMap cleaned:"+cleaned);
            cleaned = 0;

            total = m_tracker.m_messagesTimeSuppresion.size()+m_tracker.m_messagesCountSuppresion.size();
            if(total > MAX_HASHES){
                // Count entries still referenced from m_key_hash are kept, since flushOther
                // reaches them through those keys; containsValue scans the whole map for each
                // count entry.
                Iterator<HashCode> it2 = m_tracker.m_messagesCountSuppresion.keySet().iterator();
                while(it2.hasNext()){
                    HashCode hc = it2.next();
                    if(m_tracker.m_key_hash.containsValue(hc))
                        continue;
                    it2.remove();
                    cleaned++;
                    // The stage stops once total minus cleaned drops under KEEP_HASHES. cleaned
                    // counts only this stage's removals.
                    if(total-cleaned < KEEP_HASHES)
                        break;
                }
                RTLogger.print(4,"MsgSuppTracker CountSuppMap cleaned:"+cleaned);
                cleaned = 0;
            }

            total = m_tracker.m_messagesTimeSuppresion.size()+m_tracker.m_messagesCountSuppresion.size();
            if(total > MAX_HASHES){
                // Last resort that removes count entries whether referenced or not; the time map
                // is not trimmed here. Example: with a total of 120000 and KEEP_HASHES at 50000,
                // it stops after 70001 removals.
                Iterator<HashCode> it2 = m_tracker.m_messagesCountSuppresion.keySet().iterator();
                while(it2.hasNext()){
                    HashCode hc = it2.next();
                    it2.remove();
                    cleaned++;
                    if(total-cleaned < KEEP_HASHES)
                        break;
                }
                RTLogger.print(4,"MsgSuppTracker CountSuppMap2 cleaned:"+cleaned);
            }
        }
        RTLogger.print(5,"MsgSuppressTracker hash count: " + (m_tracker.m_messagesTimeSuppresion.size()+m_tracker.m_messagesCountSuppresion.size()));
        return true;
    }
    public boolean onInit() throws Exception {
        return true;
    }
    public boolean onStartRun() {
        return true;
    }
    public boolean onStopRun() {
        return true;
    }
    protected boolean onStopTask()
    {
        return true;
    }
    public boolean refresh() {
        return true;
    }
}
