/*
 * Runs server-side scheduled jobs: a lazily created singleton starts a scheduler thread, reads
 * every file ending in MASK from the jobs directory, builds each job from the class its config
 * names, and queues the active ones. Built-in jobs are added only when no file with their name was
 * found. Two name-keyed maps hold the live jobs and the known config files, and a name can sit in
 * the file map without a job when loading failed. Later calls (setConfig, setActive, runJobOnce,
 * getStatus, getConfig) look jobs up by config name, while reInit and stopScheduler stop and clear
 * the scheduler.
 */
package com.britevio.server.jobs;

import com.britevio.log.RTLogger;
import com.britevio.sa.BMClassLoader;
import com.britevio.sa.Scheduler;
import com.britevio.server.ServerEngine;
import com.britevio.server.ServerProperties;
import com.britevio.server.ServerVirtualThreadPool;
import com.britevio.shared.jobs.CheckAttribute;
import com.britevio.shared.jobs.JobConfig;
import com.britevio.shared.jobs.TextAttribute;
import com.britevio.shared.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class ServerJobManager {

    /**
     * Attribute added to a copy of the config by getConfig for display only, and stripped again by
     * setConfig before the config is used.
     */
    private static final String LAST_RESULT_ATTR = "LastResult";
    /**
     * Relative folder that storeConfig and setConfig join to the main directory when building a
     * new file path; init builds the same path from separate segments rather than from this field.
     */
    public static String DIR = "srv/jobs";
    public static String MASK = ".job.xml";
    /**
     * Replaced by a fresh Scheduler on every init call, so reInit after stopScheduler works on a
     * new instance.
     */
    private Scheduler scheduler = new Scheduler();
    /**
     * Volatile so the double-checked read in getInstance sees a manager whose init has already
     * finished.
     */
    private volatile static ServerJobManager m_sjm = null;
    /**
     * Live jobs keyed by job name; the TreeMap makes getStatus list jobs in name order, and
     * registering the same name again replaces the earlier job.
     */
    private final Map<String, ServerJob> serverJobs = new TreeMap<String, ServerJob>();
    /**
     * Config file per job name, including files whose job failed to build, which getStatus reports
     * as not initialized.
     */
    private final Map<String, File> jobConfigFiles = new TreeMap<String, File>();


    public static ServerJobManager getInstance() {
         if (m_sjm == null) {
            synchronized (ServerJobManager.class) {
                if (m_sjm == null) {
                    // Held in a local until init returns so no other thread can get a
                    // half-initialized manager.
                    ServerJobManager manager = new ServerJobManager();
                    manager.init();
                    m_sjm = manager;
                }
            }
        }
        return m_sjm;
    }

    public void init() {
        scheduler = new Scheduler();
        Thread schedulerThread = new Thread(scheduler, "ServerJobsScheduler");
        schedulerThread.start();
        Path dir = null;
        try {
            // Tries the main directory first and falls back to a path relative to the working
            // directory; if both fail, listFiles on the missing folder returns null and no files
            // are loaded.
            dir = Paths.get(ServerEngine.getInstance().getMainDir(), "srv","jobs");
            Files.createDirectories(dir);
        } catch (IOException e) {
            RTLogger.print(1,"error creating server jobs dir", e);
            try {
                dir = Paths.get("srv","jobs");
                Files.createDirectories(dir);
            } catch (IOException ex) {
                RTLogger.print(1,"error creating fallback server jobs dir", ex);
            }
        }
        File[] files = dir.toFile().listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(MASK)) {
                    JobConfig jc = new JobConfig();
                    try {
                        jc.loadXML(f);
                        // The file is recorded before the job is built, so a config whose class
                        // fails still appears in getStatus and still suppresses the matching
                        // built-in default below.
                        this.jobConfigFiles.put(jc.getJobName(), f);
                        createServerJob(jc);
                    } catch (Throwable e) {
                        RTLogger.print(1, "Init of job file "+f.getName()+" failed", e);
                    }
                }
            }
        }
        // Each built-in job is registered only when no file carries its name; these jobs get no
        // entry in jobConfigFiles, so setActive does not persist their state.
        if (jobConfigFiles.get("Synchronize_PROXY_Slaves") == null) {
            try {
                registerJob(SyncProxyServers.getServerJob());
            } catch (Throwable e) {
                RTLogger.print(1,"SyncProxyServers failed to register",e);
            }
        }
        if (jobConfigFiles.get("Auto Close indications") == null) {
            try {
                registerJob(AutoCloseJob.getAutoCloseJob());
            } catch (Throwable e) {
                RTLogger.print(1,"AutoCloseJob failed to register",e);
            }
        }
        if (jobConfigFiles.get("Auto Archive indications") == null) {
            try {
                registerJob(AutoArchiveJob.getAutoArchiveJob());
            } catch (Throwable e) {
                RTLogger.print(1,"AutoArchiveJob failed to register",e);
            }
        }
        if (jobConfigFiles.get("Auto Delete indications") == null) {
            try {
                registerJob(AutoDeleteJob.getAutoDeleteJob());
            } catch (Throwable e) {
                RTLogger.print(1,"AutoDeleteJob failed to register",e);
            }
        }
        if (jobConfigFiles.get("Certificate expiration check") == null) {
            try {
                registerJob(CertificateExpirationJob.getCertificateExpirationJob());
            } catch (Throwable e) {
                RTLogger.print(1,"CertificateExpirationJob failed to register",e);
            }
        }
        ServerProperties.saveProps();
    }

    private void createServerJob(JobConfig jc) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, Exception {
        String className = jc.getClassName();
        Class clazz;
        try {
            clazz = BMClassLoader.findClass2(className);
        } catch (Throwable e) {
            // If the class lookup fails, the jars are reloaded and the lookup is retried once; a
            // second failure propagates to the caller.
            ServerEngine.getInstance().loadJars(); //In case new jars have been added in the folder
            clazz = BMClassLoader.findClass2(className);
        }
        Constructor constructor = clazz.getConstructor(JobConfig.class);
        if (constructor != null) {
            ServerJob job = (ServerJob)constructor.newInstance(jc);
            registerJob(job);
        } else {
            throw new Exception("{0124} Invalid defined class " + className);
        }
    }

    /**
     * A failing onInit is kept in m_initError and the job is asked to deactivate, yet it is still
     * stored so status shows initError; it is queued with zero delay only if its config is still
     * active afterwards.
     */
    private void registerJob(ServerJob job) throws Exception {
        try {
            job.m_initError = null;
            job.onInit();
        } catch (Throwable e) {
            job.m_initError = e;
            job.setActive(false);
        }
        this.serverJobs.put(job.getJobConfig().getJobName(), job);
        if (job.getJobConfig().getActive()) {
            scheduler.addTask(job,0);
        }
    }

    /**
     * Stops and empties the scheduler and both maps, then rereads everything from disk through
     * init.
     */
    public void reInit() {
        scheduler.stopScheduler();
        scheduler.clean();
        this.serverJobs.clear();
        this.jobConfigFiles.clear();
        init();
    }

    public String getStatus() {
        Iterator<Map.Entry<String, ServerJob>> it = this.serverJobs.entrySet().iterator();
        StringBuilder sb = new StringBuilder();
        if (scheduler.isStopped()) {
            sb.append("#Scheduler is stopped\n");
        } else {
            sb.append("#Scheduler is running\n");
        }
        while (it.hasNext()) {
            Map.Entry<String, ServerJob> entry = it.next();
            ServerJob job = entry.getValue();
            String status = "scheduled";
            // Status precedence: an init error wins over running, and a job that is neither is
            // scheduled unless the scheduler no longer holds its task.
            if (job.m_initError != null) {
                status = "initError";
            } else if (job.isRunning()) {
                status = "running";
            }
            else {
                if (!scheduler.hasTask(job.getName())) {
                    status = "stopped";
                    // Reading status has a side effect: while the scheduler runs, a job missing
                    // from it is switched to inactive.
                    if (!scheduler.isStopped()) {
                        job.setActive(false);
                    }
                    //If the task is not in the scheduler, and it is active, means that it failed and it was removed
                    //from the scheduler and not re-inserted back.
                }
            }
            StringBuilder row = new StringBuilder();
            row.append(job.getName()).append('\u25ba').append(job.getJobConfig().getSchedulingInterval()).append('\u25ba').append(job.getJobConfig().getActive()).append('\u25ba').append(status).append('\u25ba').append(job.getLastRunDate()).append('\u25ba').append(job.getLastRunTime());
            if (job.m_initError != null) {
                row.append('\u25ba').append("Error initialization: "+job.m_initError.getMessage());
            } else {
                row.append('\u25ba').append(job.getLastRunResult());
            }
            // A non-positive value means no next run is known, shown as '?'.
            long time = scheduler.getNextRunScheduled(job.getName());
            if (time > 0) {
                try {
                    String nextDate = job.m_sdfDATE.format(new Date(time));
                    row.append('\u25ba').append(nextDate);
                } catch (Throwable e) {
                    row.append('\u25ba').append('?');
                }
            } else {
                row.append('\u25ba').append('?');
            }
            row.append('\u25ba').append(job.getJobConfig().getJobDescription());
            // Newlines inside any field are turned into spaces so each job stays on one report
            // line.
            String rowStr = row.toString().replace('\n', ' ');
            sb.append(rowStr).append('\n');
        }
        // Files whose job never got built produce a placeholder row with the same nine fields, so
        // the reader can parse both kinds alike.
        for (Map.Entry<String, File> entry : this.jobConfigFiles.entrySet()) {
            if (!this.serverJobs.containsKey(entry.getKey())) {
                sb.append(entry.getKey()).append('\u25ba').append('?').append('\u25ba').append("false").
                        append('\u25ba').append("not initialized").append('\u25ba').append('?').append('\u25ba').
                        append('?').append('\u25ba').append('?').append('\u25ba').append('?').
                        append('\u25ba').append("Initialization error").append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Runs the job at once on the virtual thread pool, outside the scheduler, without changing its
     * queued task; unknown jobs or jobs with init errors throw.
     */
    public void runJobOnce(String name) throws Exception {
        ServerJob job = serverJobs.get(name);
        if (job == null || job.m_initError != null) {
            throw new RuntimeException("Job configuration or initialization failed"); //TODO: make it translatable.
        } else {
            ServerVirtualThreadPool.getInstance().submit(job);
        }
    }

    /**
     * Does nothing for unknown jobs, jobs with init errors, or when the requested state already
     * matches; the value returned by job.setActive decides whether the task is added or removed.
     */
    public void setActive(String jobname, boolean isActive) {
        ServerJob job = serverJobs.get(jobname);
        if (job != null && job.m_initError == null) {
            if (job.getJobConfig().getActive().booleanValue() != isActive) {
                isActive = job.setActive(isActive);
                if (isActive) {
                    scheduler.addTask(job,0);
                } else {
                    scheduler.removeTask(job.getName());
                }
                // The new state is written back only when a config file is known for the job.
                File f = this.jobConfigFiles.get(jobname);
                if (f != null) {
                    job.getJobConfig().storeXML(f);
                }
            }
        }
    }

    public void storeConfig(JobConfig jc) {
        String jobName = jc.getJobName();
        File f = this.jobConfigFiles.get(jobName);
        if (f == null) {
            // For example, job name X becomes mainDir/srv/jobs/ + FileUtils.getValidFileName("X")
            // + ".job.xml".
            f = new File(ServerEngine.getInstance().getMainDir(), DIR + File.separator + FileUtils.getValidFileName(jobName) + MASK);
            this.jobConfigFiles.put(jobName, f);
        }
        jc.storeXML(f);
    }

    public static final String STOREXML = "STOREXML";
    /**
     * Parses an edited config, saves it unless its STOREXML check attribute is false, then either
     * updates the live job or builds a new one.
     */
    public void setConfig(String configXML) throws Exception {
        JobConfig jcfg = new JobConfig();
        // getBytes uses the platform default charset to turn the XML text into bytes.
        jcfg.loadXML(new ByteArrayInputStream(configXML.getBytes()));
        //The result is only for display porpuses, not for setting
        jcfg.getJobGroup().removeAttribute(LAST_RESULT_ATTR);
        ServerJob job = serverJobs.get(jcfg.getJobName());
        if (job != null) {
            //currently, the active property is only changed with the setActive method.
            jcfg.setActive(job.getJobConfig().getActive());
        }
        File f = null;
        CheckAttribute storeAttr = (CheckAttribute)jcfg.getJobGroup().getAttribute(STOREXML);
        if (storeAttr == null || storeAttr.getValue()) {
            f = this.jobConfigFiles.get(jcfg.getJobName());
            if (f == null) {
                f = new File(ServerEngine.getInstance().getMainDir(), DIR + File.separator + FileUtils.getValidFileName(jcfg.getJobName()) + MASK);
                this.jobConfigFiles.put(jcfg.getJobName(), f);
            }
            jcfg.storeXML(f); //stored anyway, it will be loaded later even with errors to be able to review it
        }
        // An existing job gets the new config and is rescheduled from scratch; its init error is
        // cleared, and onInit is not run again on this path.
        if (job != null) {
            job.m_initError = null;
            job.setJobConfig(jcfg);
            scheduler.removeTask(job.getName());
            if(job.getJobConfig().getActive()) {
                scheduler.addTask(job,0);
            }
        } else {
            try {
                createServerJob(jcfg);
            } catch (Exception e) {
                String fileOrJobName = jcfg.getJobName();
                if (f != null) {
                    fileOrJobName = f.getName();
                }
                RTLogger.print(1, "Init of Server Job configuration "+fileOrJobName+" failed", e);
                throw e;
            }
        }
    }

    /**
     * Returns the job's config as XML with a read-only LastResult attribute added for display.
     */
    public String getConfig(String name) throws Exception {
        JobConfig jc = null;
        ServerJob sj = serverJobs.get(name);
        if (sj != null) {
            // The live config is copied through a storeXML and loadXML round trip, so adding the
            // display attribute leaves the running job's config untouched.
            jc = new JobConfig();
            ByteArrayOutputStream cfg = new ByteArrayOutputStream();
            sj.getJobConfig().storeXML(cfg);
            jc.loadXML(new ByteArrayInputStream(cfg.toByteArray()));
            TextAttribute lastresult = new TextAttribute(LAST_RESULT_ATTR, sj.getLastRunResult(), "Last Result"); //TODO internationalize
            lastresult.setHeight(200);
            lastresult.setEditable(false);
            jc.getJobGroup().addAttribute(lastresult);
        } else {
            // Without a live job, the config is read from its recorded file and the result shows
            // '-'.
            File cfgfile = this.jobConfigFiles.get(name);
            jc = new JobConfig();
            jc.loadXML(cfgfile);
            TextAttribute lastresult = new TextAttribute(LAST_RESULT_ATTR, "-", "Last Result"); //TODO internationalize
            lastresult.setEditable(false);
            jc.getJobGroup().addAttribute(lastresult);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        jc.storeXML(bos);
        return bos.toString();
    }

    /**
     * Unlike reInit, the jobs and file maps are kept, so getStatus still lists jobs after the
     * scheduler stops.
     */
    public void stopScheduler() {
        scheduler.stopScheduler();
        scheduler.clean();
    }
}
