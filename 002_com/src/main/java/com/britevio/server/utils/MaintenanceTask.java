/*
 * Scheduled housekeeping task. Each onGetData pass runs these steps in a fixed order: a change
 * check on the packages tree, a pass over firewalled and pending agent work, pending and
 * processed-key clean-ups, outage flag renewal, and removal of old deployments. Each step is timed
 * and logged at level 4 when slow. State kept between passes: the newest modification time seen in
 * the tree, the run start time, and the last pending-task total that was logged.
 */
package com.britevio.server.utils;

import com.britevio.log.RTLogger;
import com.britevio.sa.SchedulerTask;
import com.britevio.server.AgentCard;
import com.britevio.server.DeploymentManager;
import com.britevio.server.IRemoteProcessing;
import com.britevio.server.ServerEngine;
import com.britevio.server.correlation.AgentOutageManager;
import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.Interval;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MaintenanceTask extends SchedulerTask {
    /**
     * Newest modification time seen in the binaries tree. 0 means no baseline yet, so the first
     * check only records it.
     */
    public long m_lastModTime = 0;
    public File m_binaries = null;
    /**
     * Start time of the current run, set by onStartRun and read by onStopRun.
     */
    public long m_timeProcessing = 0;
    /**
     * Pending-task total last written to the log, so that the total is logged only when it
     * changes.
     */
    public int m_pendingTaskLastCheck = 0;

    public MaintenanceTask(String TaskName, File binDir) {
        super(TaskName);
        // Initial interval of 60; every onGetData pass then sets it to 10.
        setInterval(Interval.getSimpleInterval(60));
        this.m_binaries = binDir;
    }


    @Override
    public boolean onGetData() {
        // Logging thresholds: the tree check is logged above 1000 ms, the other steps above 100
        // ms.
        long start = System.currentTimeMillis();
        setInterval(Interval.getSimpleInterval(10));
        checkBinaryTree();
        long delta = System.currentTimeMillis() - start;
        if (delta > 1000) {
            RTLogger.print(4, "MaintenanceTask check BT ms= " + delta);
        }

        start = System.currentTimeMillis();
        checkFirewalledAgents();
        delta = System.currentTimeMillis() - start;
        if (delta > 100) {
            RTLogger.print(4, "checkFirewalledAgents check BT ms= " + delta);
        }

        start = System.currentTimeMillis();
        ServerEngine.getInstance().getAgentRepository().checkPending();
        delta = System.currentTimeMillis() - start;
        if (delta > 100) {
            RTLogger.print(4, "AR.checkPending check BT ms= " + delta);
        }

        start = System.currentTimeMillis();
        // The two processed-key clean-ups are wrapped, so a failure is logged at level 5 and the
        // later steps still run.
        try {
            ServerEngine.getInstance().getEventsRouter().getEventOperations().cleanProcessedAKeys(true);
        } catch (Exception e) {
            RTLogger.print(5, "EO.cleanProcessedAKeys error", e);
        }
        delta = System.currentTimeMillis() - start;
        if (delta > 100) {
            RTLogger.print(4, "EO.cleanProcessedAKeys check BT ms= " + delta);
        }

        start = System.currentTimeMillis();
        try {
            ServerEngine.getInstance().getEventsRouter().getEventOperationsOutage().cleanProcessedAKeys(true);
        } catch (Throwable e) {
            RTLogger.print(5, "EOO.cleanProcessedAKeys error", e);
        }
        delta = System.currentTimeMillis() - start;
        if (delta > 100) {
            RTLogger.print(4, "EOO.cleanProcessedAKeys check BT ms= " + delta);
        }

        start = System.currentTimeMillis();
        checkAgentOutages();
        delta = System.currentTimeMillis() - start;
        if (delta > 100) {
            RTLogger.print(4, "CheckAgentOutages check ms= " + delta);
        }

        start = System.currentTimeMillis();
        DeploymentManager.getInstance().cleanOld();
        delta = System.currentTimeMillis() - start;
        if (delta > 100) {
            RTLogger.print(4, "DM.cleanOld check BT ms= " + delta);
        }

        return true;
    }

    /**
     * Resets agents in mode 8 that need checking back to mode 7, drops expired pending tasks
     * and checks expired deployments of firewalled agents.
     */
    private void checkFirewalledAgents() {
        Map<String, AgentCard> m = ServerEngine.getInstance().getAgentRepository().getAgentCards();
        Iterator<java.util.Map.Entry<String, AgentCard>> it = m.entrySet().iterator();
        int pendingUpdates = 0;
        int pendingDeployments = 0;
        while (it.hasNext()) {
            java.util.Map.Entry<String, AgentCard> en = it.next();
            AgentCard ac = en.getValue();

            // Ports of 0 are skipped for every check below, including counting and pending
            // clean-up.
            if (ac.getAgentPort() == 0) {
                continue; //skip agents without a port
            }

            // Only mode 8 with a port other than -1 is reset to 7, and only when the card says it
            // needs checking. Mode 7 is left as it is.
            if (ac.getMode() >= 7 && ac.getMode() < 9) {
                if (ac.getMode() == 8 && ac.getAgentPort() != -1) {
                    if (ac.needsToBeChecked()) {
                        ac.setMode(7);
                    }
                }
            }

            pendingDeployments += ac.getDeploymentQueue().size();

            if (ac.pendingUpdates()) {
                // The count and the removal of expired tasks both happen while holding the card's
                // m_pending lock. Each removal is subtracted from the running total.
                synchronized (ac.m_pending) {
                    pendingUpdates += ac.m_pending.size();
                    Iterator<Map.Entry<IRemoteProcessing, Long>> itp = ac.getPendingMap_Unsynchronized().entrySet().iterator();
                    while (itp.hasNext()) {
                        Map.Entry<IRemoteProcessing, Long> en1 = itp.next();
                        IRemoteProcessing obj = en1.getKey();
                        boolean isExpired = obj.isExpired();
                        if (isExpired) {
                            try {
                                itp.remove();
                                pendingUpdates--;
                            } catch (Throwable e) {
                                RTLogger.print(5, "Cancel Pending Task failed: ", e);
                            }
                        }
                    }
                }
            }

            if (ac.isPendingDeployments4Firewalled()) {
                DeploymentManager.getInstance().checkExpiredDeployments(ac);
            }
        }

        // Example: totals of 5, 5, 3 over three passes are logged twice (5, then 3). A total of 0
        // is never logged and keeps the last value, so coming back to that same total later is not
        // logged again.
        if (pendingUpdates > 0){
            if(m_pendingTaskLastCheck != pendingUpdates) {
                RTLogger.print(4, "Total pending Tasks: " + pendingUpdates + " Deployments: " + pendingDeployments);
                m_pendingTaskLastCheck = pendingUpdates;
            }
        }
    }

    /**
     * Renews the outage flag first for every agent id that has an outage policy, then for each
     * local agent currently marked in outage. An id in both groups is renewed twice. Any exception
     * is logged at level 5.
     */
    protected void checkAgentOutages() {
        try {
            final AgentOutageManager aom = ServerEngine.getInstance().getEventsRouter().getAgentOutageMgr();
            final List<String> agentIds = new ArrayList<>(aom.getAllPolicies().keySet());
            agentIds.forEach(aom::renewAgentOutageFlag);

            final Map<String, AgentCard> m = ServerEngine.getInstance().getAgentRepository().getAgentCards();
            m.values().stream()
                .filter(AgentCard::isLocalAgent)
                .filter(AbstractAgentCard::getAgentOutage)
                .map(AbstractAgentCard::getAgentID)
                .forEach(aom::renewAgentOutageFlag);
        } catch (Exception e) {
            RTLogger.print(5, "checkAgentOutages error", e);
        }
    }

    /**
     * The first call only records the baseline. Later calls reload the packages XML when anything
     * in the tree is newer, then take the baseline again.
     */
    protected void checkBinaryTree() {
        if (m_lastModTime == 0) {
            m_lastModTime = getLMD(m_binaries, 0);
        } else {
            long nt = getLMD(m_binaries, m_lastModTime);
            if (nt > m_lastModTime) {
                ServerEngine.getInstance().getBinariesRepository().getXmlFile(true);
                // Taken after the reload, which rewrites boom_packages.xml inside this tree.
                m_lastModTime = getLMD(m_binaries, nt);
            }
        }
    }

    /**
     * Recursively returns the largest of max, the directory's own time and the times of everything
     * beneath it. A plain file returns the larger of max and its own time. A directory whose
     * listing is null adds only its own time.
     */
    public long getLMD(File f, long max) {
        if (f.isDirectory()) {
            max = Math.max(max, f.lastModified());
            File[] files = f.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                max = getLMD(files[i], max);
            }
            return max;
        }
        return Math.max(max, f.lastModified());
    }

    @Override
    public boolean onInit() throws Exception {
        ServerEngine.getInstance().getBinariesRepository();
        // Replaces the folder given to the constructor with ./srv/packages, relative to the
        // working directory.
        m_binaries = new File("./srv/packages");
        return true;
    }

    @Override
    public boolean onStartRun() {
        m_timeProcessing = System.currentTimeMillis();
        return true;
    }

    @Override
    public boolean onStopRun() {
        // Logs at level 5 when the run took more than 1000 ms since onStartRun.
        final long time = (System.currentTimeMillis() - m_timeProcessing);
        if (time > 1000){
            RTLogger.print(5, "BT refresh time:" + time);
        }
        return true;
    }

    @Override
    protected boolean onStopTask() {
        return true;
    }

    @Override
    public boolean refresh() {
        return true;
    }

    @Override
    protected int getPriority() {
        // Runs at the lowest thread priority.
        return Thread.MIN_PRIORITY;
    }
}
