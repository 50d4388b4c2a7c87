/*
 * Keeps the action groups on each eligible PROXY slave matching the master's srv/actions/
 * directory. onGetData walks every slave known to ServerEngine and calls syncActions for each one.
 * syncActions asks the slave for a digest of the directory with GET_DIR_HASH and compares it with
 * the local copy through FileSyncUtils.verifyDigest. For each group the report flags, it deletes,
 * recreates and re-sends the group's actions with the Sc* commands. Every slave's outcome goes
 * into one StringBuffer, which becomes m_lastResult; getServerJob lazily builds the single
 * instance on a 10-minute schedule.
 */
package com.britevio.server.jobs;

import com.britevio.ctrl.sc.in.ScActionCfgUpdate;
import com.britevio.ctrl.sc.in.ScUpdateActionTree_AddGrp;
import com.britevio.ctrl.sc.in.ScUpdateActionTree_DelGrp;
import com.britevio.log.RTLogger;
import com.britevio.server.ServerClient;
import com.britevio.server.ServerEngine;
import com.britevio.server.SlaveServerCard;
import com.britevio.shared.Action;
import com.britevio.shared.jobs.CheckAttribute;
import com.britevio.shared.jobs.JobConfig;
import com.britevio.shared.utils.FileSyncUtils;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SyncSlaveActionsJob server job.
 */
public class SyncSlaveActionsJob extends ServerJob{
    /**
     * Constructor
     */
    public SyncSlaveActionsJob(JobConfig config) throws Exception{
        super(config);
    }

    public boolean onInit() throws Exception{
        return true;
    }

    /** Last run result */
    protected String m_lastResult = "-";

    /** Job name */
    public final static String JOB_NAME = "Synchronize Actions on PROXY Slaves";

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
     * @return the job
     */
    public synchronized static ServerJob getServerJob(){
        // The method is synchronized, so concurrent callers share one instance. If the constructor
        // throws, m_this stays null, the failure is logged and the next call tries again.
        if (m_this == null){
            JobConfig jc = new JobConfig();

            jc.setJobName(SyncSlaveActionsJob.JOB_NAME);
            jc.setJobDescription("Automatically Synchronize Actions on PROXY servers");
            jc.setSchedulingInterval("10m");
            jc.getJobGroup().getAttribute("scheduling").setEditable(true);

            jc.setClassName(SyncSlaveActionsJob.class.getCanonicalName());

            jc.setActive(true);

            jc.getJobGroup().getAttribute("jobname").setEditable(false);
            jc.getJobGroup().getAttribute("jobDescription").setEditable(false);
            jc.getJobGroup().getAttribute("class").setEditable(false);
            jc.getJobGroup().getAttribute("active").setEditable(true);

            // STOREXML defaults to true and is marked both non-editable and disabled.
            CheckAttribute ac = new CheckAttribute("STOREXML", true, "Store XML file");
            ac.setEditable(false);
            ac.setEnabled(false);

            jc.getJobGroup().addAttribute(ac);

            try{
                m_this = new SyncSlaveActionsJob(jc);
            }catch (Throwable e){
                RTLogger.print(2, "SyncSlaveActionsJob initialization failed", e);
            }
        }

        return m_this;
    }


    public boolean onGetData(){
        StringBuffer res = new StringBuffer();

        Iterator<SlaveServerCard> it = ServerEngine.getInstance().getSlaves().iterator();

        while(it.hasNext()){
            SlaveServerCard ssc = it.next();
            syncActions(res, ssc);
        }

        // Update result of last run
        m_lastResult = res.toString();
        // The buffer is also empty when every slave was skipped by the scenario check, because
        // skipped slaves append nothing, so this message can appear even though slaves exist.
        if (m_lastResult.length() == 0){
            m_lastResult = "No PROXY servers configured.";
        }

        RTLogger.print(3,m_lastResult);
        return true;
    }

    /**
     * Synchronized on the job instance, so overlapping calls for different slaves run one after
     * another.
     */
    public synchronized void syncActions(StringBuffer res, SlaveServerCard ssc){
        // Matches report lines of the form "[FLAG]name", where the flag is any non-blank text in
        // brackets. For "[M]net.act.xml", group 1 is "M" and group 2 is "net.act.xml". Because
        // (.+) is greedy, any trailing slash stays in group 2 and group 3 is always empty.
        Pattern p = Pattern.compile("\\[(\\S+)\\](.+)(/?)");
        String actionsDir = "srv/actions/";

        // Only scenarios 0, 1 and 8 are synchronized
        if (ssc.getScenario() > 1 && ssc.getScenario() != 8){
            return;
        }

        res.append(ssc.getHostName());
        // An offline slave gets no request at all and is reported as FAILED.
        if (!ssc.m_bc.isOnline()){
            res.append(" FAILED\n");
            res.append(" server is offline\n");
        }else{
            int deleted = 0, updated = 0, error = 0;
            ServerClient sc = ssc.getServerClientStandAlone();

            sc.run("GET_DIR_HASH", actionsDir, new String[0]);
            if (sc.isSuccess()){
                res.append(" OK\n");
                // On success the result object is cast to String, so the slave must return the
                // digest as text.
                String all = (String)sc.getResultObject();

                try {
                    // The local path is relative and resolves against the process working
                    // directory.
                    String report = FileSyncUtils.verifyDigest(new File(actionsDir), all, false);
                    String[] lines = report.split("\n");
                    for (int i = 0; i < lines.length; i++) {
                        // The try sits inside the loop, so a failing group is counted and reported
                        // while the remaining lines are still processed.
                        try {
                            Matcher m = p.matcher(lines[i]);

                            if (!m.matches() || m.group(1).equals("OK")){
                                continue;
                            }
                        
                            String flag = m.group(1);
                            String filename = m.group(2);
                            // replace removes every ".act.xml" in the name, not only a suffix;
                            // "net.act.xml" becomes the group name "net".
                            String actionGroupName = filename.replace(".act.xml", "");

                            // D deletes the group on the slave and does nothing else.
                            if (flag.equals("D")){
                                ScUpdateActionTree_DelGrp scdg = new ScUpdateActionTree_DelGrp(ssc, actionGroupName);
                                scdg.run();
                                if (!scdg.isSuccess()){
                                    throw new Exception("Delete failed. Action group="+actionGroupName);
                                }
                                String resdg = "Deleted Action group: "+actionGroupName;
                                RTLogger.print(2, resdg);

                                ++deleted;
                            }else {

                                // M deletes the group first so it can be recreated from scratch.
                                // Any other flag apart from D and OK skips the delete and goes
                                // straight to creation.
                                if (flag.equals("M")){
                                    ScUpdateActionTree_DelGrp scdg = new ScUpdateActionTree_DelGrp(ssc, actionGroupName);
                                    scdg.run();
                                    if (!scdg.isSuccess()){
                                        throw new Exception("Delete failed. Action group="+actionGroupName);
                                    }
                                }

                                ScUpdateActionTree_AddGrp scAddGrp = new ScUpdateActionTree_AddGrp(ssc, actionGroupName);
                                scAddGrp.run();
                                if (!scAddGrp.isSuccess()){
                                    throw new Exception("Create failed. Action group="+actionGroupName);
                                }

                                // The actions are read from the master's repository tree. If the
                                // group is missing there (ag is null), the slave keeps an empty
                                // group and nothing is counted or reported.
                                GroupTreeObject actions = ServerEngine.getInstance().getActionRepository().getTree();
                                GroupTreeObject ag = actions.getChild(actionGroupName, "");

                                if (ag != null){
                                    List<GroupTreeObjectLast> actionGTOLs = ag.getAllGTOLs();

                                    // Actions are sent one at a time. The first failure throws, so
                                    // later actions in the group are not sent and the group counts
                                    // as an error.
                                    for (GroupTreeObjectLast agtol : actionGTOLs) {
                                        Action actionObject = (Action) agtol.getTreeObject().getObject();
                                        ScActionCfgUpdate upd = new ScActionCfgUpdate(ssc, actionGroupName, actionObject);

                                        upd.run();

                                        if (!upd.isSuccess()){
                                            throw new Exception("Update action failed. Action group="+actionGroupName+" Action: "+actionObject.m_label);
                                        }
                                    }

                                    ++updated;
                                    res.append(" ").append(actionGroupName).append('\n');
                                }
                            }
                        }catch(Exception e){
                            ++error;
                            res.append(e.getMessage()).append("\n");
                            RTLogger.print(2, "SyncSlaveActions: Error processing Action Group. ", e);
                        }
                    }
                } catch (Throwable e) {
                    RTLogger.print(2, "SyncSlaveActions: Error: ", e);
                    res.append("SyncSlaveActions Error: "+e.getMessage()+"\n");
                }
                res.append("Synchronized "+updated+" action groups\n");
            }else{
                // When GET_DIR_HASH fails, the slave's result object is appended as-is, with no
                // newline added here.
                res.append(" FAILED\n");
                res.append(sc.getResultObject());
            }
        }
    }
}
