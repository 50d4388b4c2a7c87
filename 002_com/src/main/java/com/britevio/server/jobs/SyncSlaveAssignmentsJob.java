/*
 * Keeps the single file srv/policies/assignmentGroups.xml the same on each eligible PROXY slave.
 * onGetData loops over all slaves and calls syncAssignments for each. syncAssignments gets the
 * slave's digest of the file with GET_DIR_HASH and compares it locally with
 * FileSyncUtils.verifyDigest. Any differing report line triggers a MASTER_UPDATE upload of the
 * whole file. The slave card then pushes its cached deployments when the file was already in sync
 * or the upload succeeded, but not after a failed upload.
 */
package com.britevio.server.jobs;

import com.britevio.log.RTLogger;
import com.britevio.server.ServerClient;
import com.britevio.server.ServerEngine;
import com.britevio.server.SlaveServerCard;
import com.britevio.shared.jobs.CheckAttribute;
import com.britevio.shared.jobs.InvalidConfig;
import com.britevio.shared.jobs.JobConfig;
import com.britevio.shared.utils.FileSyncUtils;

import java.io.File;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Server job that synchronizes assignment groups on PROXY slaves.
 */
public class SyncSlaveAssignmentsJob extends ServerJob{
    /**
     * Constructor
     */
    public SyncSlaveAssignmentsJob(JobConfig config) throws Exception{
        super(config);
    }

    public boolean onInit() throws Exception{
        return true;
    }

    /** Last run result */
    protected String m_lastResult = "-";

    /** Job name */
    public final static String JOB_NAME = "Synchronize Assignments on PROXY Slaves";

    /** Get Last run result as a string
     * @return the Last run result as a string
     */
    public String getLastRunResult(){
        return m_lastResult;
    }

    /** Instance */
    private static ServerJob m_this = null;

    /**
     * Get the unique instance of the job.
     *
     * @return the instance
     */
    public synchronized static ServerJob getServerJob(){
        // Lazy creation under the class lock; a failed constructor leaves m_this null, so a later
        // call retries.
        if (m_this == null){
            JobConfig jc = new JobConfig();

            jc.setJobName(SyncSlaveAssignmentsJob.JOB_NAME);
            jc.setJobDescription("Automatically Synchronize Assignments on PROXY servers");
            jc.setSchedulingInterval("10m");
            jc.getJobGroup().getAttribute("scheduling").setEditable(true);

            jc.setClassName(SyncSlaveAssignmentsJob.class.getCanonicalName());

            jc.setActive(true);
            
            jc.getJobGroup().getAttribute("jobname").setEditable(false);
            jc.getJobGroup().getAttribute("jobDescription").setEditable(false);
            jc.getJobGroup().getAttribute("class").setEditable(false);
            jc.getJobGroup().getAttribute("active").setEditable(true);

            CheckAttribute ac = new CheckAttribute("STOREXML", true, "Store XML file");
            ac.setEditable(false);
            ac.setEnabled(false);

            jc.getJobGroup().addAttribute(ac);

            try{
                m_this = new SyncSlaveAssignmentsJob(jc);
            }catch (Throwable e){
                RTLogger.print(2, "SyncSlaveAssignmentsJob initialization failed", e);
            }
        }

        return m_this;
    }

    public JobConfig getJobConfig(){
        return super.getJobConfig();
    }

    public boolean onGetData(){
        StringBuffer res = new StringBuffer();

        Iterator<SlaveServerCard> it = ServerEngine.getInstance().getSlaves().iterator();
        while(it.hasNext()){
            SlaveServerCard ssc = it.next();
            syncAssignments(res, ssc);
        }

        // Update result of last run
        m_lastResult = res.toString();
        // Also empty when every slave fails the scenario check, since skipped slaves write
        // nothing.
        if (m_lastResult.length() == 0){
            m_lastResult = "No PROXY servers configured.";
        }

        RTLogger.print(3,m_lastResult);
        return true;
    }

    public synchronized void syncAssignments(StringBuffer res, SlaveServerCard ssc){
        // Only used to tell non-OK lines apart from OK ones; the captured groups are not read
        // afterwards.
        Pattern p = Pattern.compile("\\[(\\S+)\\](.+)(/?)");
        String asnFilePath = "srv/policies/assignmentGroups.xml";

        // Only scenarios 0, 1 and 8 are synchronized
        if (ssc.getScenario() > 1 && ssc.getScenario() != 8){
            // Skipped slaves leave no entry in the report, not even their host name.
            return;
        }

        res.append(ssc.getHostName());
        if (!ssc.m_bc.isOnline()){
            res.append(" FAILED\n");
            res.append(" server is offline\n");
        }else{
            ServerClient sc = ssc.getServerClientStandAlone();

            // The digest is requested for a single file path rather than a directory.
            sc.run("GET_DIR_HASH", asnFilePath, new String[0]);
            if (sc.isSuccess()){
                res.append(" OK\n");
                String all = (String)sc.getResultObject();

                try {
                    // 0 means no line differed, 1 means the last upload succeeded and 2 means it
                    // failed. The flag is overwritten for each differing line, so the final value
                    // reflects only the last upload attempt.
                    int resultFlag = 0;
                    String report = FileSyncUtils.verifyDigest(new File(asnFilePath), all, false);
                    String[] lines = report.split("\n");
                    for (int i = 0; i < lines.length; i++) {
                        Matcher m = p.matcher(lines[i]);

                        if (!m.matches() || m.group(1).equals("OK")){
                            continue;
                        }
                        //Assignmentgroup file has changed, upload new asg
                        if (sc.run("MASTER_UPDATE", "ASSIGNMENTS", new String[]{asnFilePath})){
                            resultFlag = 1;
                        }else{
                            resultFlag = 2;
                        }
                    }
                    switch(resultFlag){
                        case 0: {
                            res.append("Assignment groups in sync\n");

                            // Cached deployments are pushed even when nothing changed, so every
                            // run re-sends them to in-sync slaves.
                            ssc.pushCachedDeployments();
                            break;
                        }
                        case 1: {
                            res.append("Assignment groups synchronized\n");

                            ssc.pushCachedDeployments();
                            break;
                        }
                        // After a failed upload, the cached deployments are not pushed.
                        case 2: {
                            res.append("Assignment groups synchronization failed\n");
                            break;
                        }
                        default: break;

                    }
                } catch (Throwable e) {
                    // An exception here means no deployments are pushed for this slave during this
                    // run.
                    RTLogger.print(2, "SyncSlaveAssignments: Error", e);
                    res.append("SyncSlaveAssignments Error" + e.getMessage() + "\n");
                }
            }else{
                // The slave's error result is appended unchanged, with no newline added here.
                res.append(" FAILED\n");
                res.append(sc.getResultObject());
            }
        }
    }

    public void setJobConfig(JobConfig config) throws InvalidConfig{
        super.setJobConfig(config);
    }
}
