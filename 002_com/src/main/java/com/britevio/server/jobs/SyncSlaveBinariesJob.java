/*
 * Mirrors the master's ./srv/packages tree onto each eligible PROXY slave. syncBinaries gets a
 * short digest from the slave with GET_DIR_HASH_SHORT and compares it with verifyDigestPackages.
 * It sorts the reported entries into files to delete, directories to delete and packages to
 * upload, then sends the deletions before a single zipped upload through upload(). Unlike the
 * other sync jobs, it appends a "Synchronized N" line for every slave, including skipped ones, so
 * onGetData reports "No PROXY servers configured." only when the slave list is empty.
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
import com.britevio.shared.utils.ZIP;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Server job that synchronizes binary packages on PROXY slaves.
 */
public class SyncSlaveBinariesJob extends ServerJob{
    public SyncSlaveBinariesJob(JobConfig config) throws Exception{
        super(config);
    }

    public boolean onInit() throws Exception{
        return true;
    }

    /** Last run result*/
    protected String m_lastResult = "-";

    /** Job name */
    public final static String JOB_NAME = "Synchronize Binaries on PROXY Slaves";

    /** Get Last run result as a string
     * @return the Last run result as a string
     */
    public String getLastRunResult(){
        return m_lastResult;
    }

    private static ServerJob m_this = null;

    /**
     * Get the unique instance of the job.
     *
     * @return the job
     */
    public synchronized static ServerJob getServerJob(){
        // Synchronized lazy creation; if construction throws, the error is logged, null is
        // returned and the next call retries.
        if (m_this == null){
            JobConfig jc = new JobConfig();

            jc.setJobName(SyncSlaveBinariesJob.JOB_NAME);
            jc.setJobDescription("Automatically Synchronize binary packages on PROXY servers");
            jc.setSchedulingInterval("10m");
            jc.getJobGroup().getAttribute("scheduling").setEditable(true);

            jc.setClassName(SyncSlaveBinariesJob.class.getCanonicalName());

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
                m_this = new SyncSlaveBinariesJob(jc);
            }catch (Throwable e){
                RTLogger.print(2, "SyncSlaveBinariesJob initialization failed", e);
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
            syncBinaries(res, ssc);
        }

        // Update result of last run
        m_lastResult = res.toString();
        // Empty only when there are no slaves, because syncBinaries always appends its summary
        // line.
        if (m_lastResult.length() == 0){
            m_lastResult = "No PROXY servers configured.";
        }

        RTLogger.print(3,m_lastResult);
        return true;
    }

    public synchronized void syncBinaries(StringBuffer res, SlaveServerCard ssc){
        // Counts packages changed on this slave. Each successful directory deletion that is not
        // re-uploaded adds 1, and a successful upload adds the size of the upload list.
        int synced = 0;
        ServerEngine.getInstance().getBinariesRepository();

        // Unlike the other jobs, there is no optional slash group, so a trailing '/' in group 2
        // marks a package directory. "[A]pkg1/" gives flag "A" and entry "pkg1/".
        Pattern p = Pattern.compile("\\[(\\S+)\\](.+)");

        // Only scenarios 0, 1 and 8 are synchronized
        if (ssc.getScenario() <= 1 || ssc.getScenario() == 8){
            res.append(ssc.getHostName());
            if (!ssc.m_bc.isOnline()){
                res.append(" FAILED\n");
                res.append(" server is offline\n");
            }else{
                ServerClient sc = ssc.getServerClientStandAlone();

                sc.run("GET_DIR_HASH_SHORT", "./srv/packages", new String[0]);
                if (sc.isSuccess()){
                    res.append(" OK\n");
                    String all = (String)sc.getResultObject();

                    List<String> toUpload = new LinkedList<String>();
                    List<String> toDeleteFiles = new LinkedList<String>();
                    List<String> toDeleteDirectories = new LinkedList<String>();

                    try {
                        RTLogger.print(5, all);
                        String report = FileSyncUtils.verifyDigestPackages(new File("./srv/packages"), all, false);
                        RTLogger.print(3, report);
                        String[] lines = report.split("\n");
                        for (int i = 0; i < lines.length; i++) {
                            // Lines of three characters or fewer are dropped before matching; the
                            // shortest line that can match, such as "[A]x", has four.
                            if (lines[i].length() > 3){
                                Matcher m = p.matcher(lines[i]);    
                                if (m.matches()){

                                        // Added and modified packages are queued once. A D flag on
                                        // a plain file matches none of these branches and is
                                        // ignored.
                                        if ((m.group(2).endsWith("/") && (m.group(1).equals("M") || m.group(1).equals("A")))){
                                        //'/' character at the end of group(2) means that this is a binary package (directory)
                                        //insert binary package to list for synchronization
                                        if(!toUpload.contains(m.group(2))){
                                            toUpload.add(m.group(2));
                                        }                           
                                    }else if (m.group(2).endsWith("/") && m.group(1).equals("D")){
                                        //we're deleting a binary package
                                        if(!toDeleteDirectories.contains(m.group(2))){
                                            toDeleteDirectories.add(m.group(2));
                                        }
                                    }else if (m.group(1).equals("!")){
                                        //something on slave was really changed
                                        if (m.group(2).endsWith("/")){
                                            //directory entry: queue it for directory deletion and upload it again
                                            toDeleteDirectories.add(m.group(2));
                                            toUpload.add(m.group(2));
                                        }else{
                                            //file entry: queue it for file deletion and upload it again
                                            toDeleteFiles.add(m.group(2));
                                            toUpload.add(m.group(2));
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // A parsing error is only logged; whatever was queued before it is still
                        // deleted and uploaded below.
                        RTLogger.print(2, "SyncSlaveBinary: Error", e);
                    }

                    // Deletions run before the upload, so entries flagged "!" are removed on the
                    // slave first and then replaced by the uploaded copy.
                    if (toDeleteFiles.size() > 0){
                        for (String filename : toDeleteFiles) {
                            String path = "./srv/packages"+File.separator+filename;

                            // A failed file deletion is logged and not counted.
                            if(!sc.run("DELETE_FILE", path, new String[0])){
                                RTLogger.print(2, "SyncSlaveBinary: Error deleting file "+path);
                            }
                        }
                    }

                    if(toDeleteDirectories.size() > 0){
                        for (String filename : toDeleteDirectories) {
                            String path = "./srv/packages"+File.separator+filename;
                            if (!sc.run("DELETE_FOLDER", path, new String[0])){
                                RTLogger.print(2, "SyncSlaveBinary: Error deleting directory "+path);
                            }else{
                                // Directories that will also be uploaded are counted by upload()
                                // instead, so each one counts once. With deletions [a/, b/] and
                                // uploads [b/], both succeeding, the total is 1 + 1 = 2.
                                if (!toUpload.contains(filename)){
                                    ++synced;
                                }
                            }
                        }
                    }

                    if(toUpload.size()>0){
                        // upload() is all-or-nothing: either the full list size or 0.
                        synced += upload(sc, toUpload);
                    }

                }else {
                    res.append(" FAILED\n");
                    res.append(sc.getResultObject());
                }
            }
        }

        // Appended for every slave, including skipped, offline and failed ones.
        res.append("Synchronized ").append(synced).append(" binary packages\n");
        
    }

    /**
     * Zips the listed packages into one temp file and sends them in a single MASTER_UPDATE.
     * Returns toUpload.size() once the slave reports success, or 0 if it fails or anything threw.
     */
    private int upload(ServerClient sc, List<String> toUpload){
        int synced = 0;
        // Created in the working directory with a millisecond timestamp in the name, so two
        // uploads in the same millisecond would use the same name.
        File tmp = new File("ssbtmp"+System.currentTimeMillis()+".zip");

        try {
            tmp.createNewFile();
            String zipFile = tmp.getCanonicalPath();
            ZIP zip = new ZIP();
            // Only the listed entries under ./srv/packages go into the archive.
            zip.zipDir("./srv/packages", toUpload, zipFile);

            StringBuffer action = new StringBuffer();

            action.append("UPD_BINARIES");
            for (int i=0; i < toUpload.size(); i++) {
                // Each name is quoted and separated by a space; ["a/","b/"] gives: UPD_BINARIES
                // "a/" "b/".
                action.append(" \"").append(toUpload.get(i)).append('\"');
            }

            // The archive travels as the command's file argument, and the quoted list tells the
            // slave which packages it contains.
            if (sc.run("MASTER_UPDATE", action.toString(), new String[]{zipFile})){
                synced = toUpload.size();
            }
        } catch (Throwable e) {
            RTLogger.print(2, "SyncSlaveBinary: Uploading Error", e);
        }finally{
            // The temp archive is removed whether the upload succeeded, failed or threw.
            tmp.delete();
        }

        return synced;
    }

    public void setJobConfig(JobConfig config) throws InvalidConfig{
        super.setJobConfig(config);
    }
}
